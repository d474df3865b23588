; vic20_chargen.asm - Z64K stand-in for the VIC-20 character ROM (assets/vic20/chargen.rom, 4K at $8000).
;
; The original ROM can't be had; this one is written for this project. Both of its 2K sets are
; the stand-ins' one font (font.asm), the same as the C64's: no lower case set, no graphics.

!source "font.asm"

        * = $8000
        +charset
        +charset
