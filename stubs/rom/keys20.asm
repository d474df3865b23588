; keys20.asm - Z64K stand-in ROMs: KEYTAB for the VIC-20 keyboard matrix (see editor.asm).
;
; Part of the stand-ins for the Commodore ROMs, written for this project. One row per column
; (VIA2 port B bit 0-7), one entry per port A bit 0-7: the PETSCII code the stand-in editor
; handles, 0 for the keys it leaves alone (cursor, F-keys, shift, CTRL, C=, RUN/STOP, HOME).

KEYTAB  !text "13579+"
        !byte $5c, $14                                  ; pound DEL
        !byte $5f                                       ; left-arrow
        !text "WRYIP*"
        !byte $0d                                       ; RETURN
        !byte 0                                         ; CTRL
        !text "ADGJL;"
        !byte 0                                         ; CRSR
        !byte 0, 0                                      ; STOP left-shift
        !text "XVN,/"
        !byte 0                                         ; CRSR
        !text " ZCBM."
        !byte 0, 0                                      ; right-shift F1
        !byte 0                                         ; C=
        !text "SFHK:="
        !byte 0                                         ; F3
        !text "QETUO@"
        !byte $5e, 0                                    ; up-arrow F5
        !text "24680-"
        !byte 0, 0                                      ; HOME F7
        !byte 0                                         ; no key
