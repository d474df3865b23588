; keys64.asm - Z64K stand-in ROMs: KEYTAB for the C64/C128 keyboard matrix (see editor.asm).
;
; Part of the stand-ins for the Commodore ROMs, written for this project. One row per column
; (CIA1 port A bit 0-7), one entry per port B bit 0-7: the PETSCII code the stand-in editor
; handles, 0 for the keys it leaves alone (cursor, F-keys, shift, CTRL, C=, RUN/STOP, HOME).

KEYTAB  !byte $14, $0d, 0, 0, 0, 0, 0, 0                ; DEL RETURN CRSR F7 F1 F3 F5 CRSR
        !text "3WA4ZSE"
        !byte 0                                         ; left shift
        !text "5RD6CFTX"
        !text "7YG8BHUV"
        !text "9IJ0MKON"
        !text "+PL-.:@,"
        !byte $5c, $2a, $3b, 0, 0, $3d, $5e, $2f        ; pound * ; HOME right-shift = up-arrow /
        !byte $31, $5f, 0, $32, $20, 0, $51, 0          ; 1 left-arrow CTRL 2 SPACE C= Q STOP
!ifdef KBD_EXTRA {                                      ; the C128's extra key lines K0-K2:
        !byte 0, $38, $35, 0, $32, $34, $37, $31        ; HELP 8 5 TAB 2 4 7 1 (keypad)
        !byte 0, $2b, $2d, 0, $0d, $36, $39, $33        ; ESC + - LINE-FEED ENTER 6 9 3
        !byte 0, $30, $2e, 0, 0, 0, 0, 0                ; ALT 0 . cursor keys NO-SCROLL
}
        !byte 0                                         ; no key
