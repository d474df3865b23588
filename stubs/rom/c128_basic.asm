; c128_basic.asm - Z64K stand-in for the C128 BASIC ROM (assets/c128/basic.318022-02.bin, 32K at $4000).
;
; The original ROM can't be had; this one is written for this project. It holds no BASIC: the
; stand-in KERNAL (c128_kernal.asm, editor.asm) itself runs a program whose first line is
; SYS <address> on RUN and switches to C64 mode on GO64; the rest of this ROM is left empty.

        * = $4000
        !text "Z64K STAND-IN BASIC ROM: EMPTY, RUN, SYS AND GO64 ARE IN THE STAND-IN KERNAL"
        !fill $c000 - *, 0
