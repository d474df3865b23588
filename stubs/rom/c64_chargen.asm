; c64_chargen.asm - Z64K stand-in for the C64 character ROM (assets/c64/chargen.rom, 4K).
;
; The original ROM can't be had; this one is written for this project. Both of its 2K sets are
; the stand-ins' one font (font.asm): there is no second, lower case set and no graphics.

!source "font.asm"

        * = $d000
        +charset
        +charset
