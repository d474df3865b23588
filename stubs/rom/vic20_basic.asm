; vic20_basic.asm - Z64K stand-in for the VIC-20 BASIC ROM (assets/vic20/basic.rom, 8K at $C000).
;
; The original ROM can't be had; this one is written for this project. It holds no BASIC: the
; stand-in KERNAL (vic20_kernal.asm, editor.asm) itself runs a program whose first line is
; SYS <address> on RUN, which is all the emulator needs; the rest of this ROM is left empty.

        * = $c000
        !text "Z64K STAND-IN BASIC ROM: EMPTY, RUN AND SYS ARE IN THE STAND-IN KERNAL"
        !fill $e000 - *, 0
