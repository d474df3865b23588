; c128_chargen.asm - Z64K stand-in for the C128 character ROM (assets/c128/characters.390059-01.bin, 8K;
; the emulator uses its first 4K, at $D000). The original ROM can't be had; this one is written
; for this project. All four of its 2K sets are the stand-ins' one font (font.asm).

!source "font.asm"

        * = $0000
        +charset
        +charset
        +charset
        +charset
