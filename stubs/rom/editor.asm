; editor.asm - Z64K stand-in ROMs: the screen editor, keyboard scan and RUN/SYS, shared by the machines.
;
; Part of the stand-ins for the Commodore ROMs, which can't be had here. Written for this project
; (no Commodore code), assembled with acme. It does only what the emulator's Java code relies on:
; a text screen with a cursor, keys scanned through the matrix into a key buffer and echoed,
; DEL, and RETURN: a line starting RUN runs the program whose first BASIC line is SYS <address>
; (JSR to the address, then READY.); a blank line does nothing; any other line gets an error line.
; No BASIC beyond that, no tape, no disk LOAD, no shift/cursor/colour keys.
;
; A machine's top-level file defines, then !source's this file (and a key table):
;   SCREEN, COLRAM   screen and colour RAM (same low byte), COLS (<= 128), ROWS (< 128)
;   KBD_OUT, KBD_IN  matrix ports: a 0 bit written to KBD_OUT selects a column, KBD_IN reads its keys
;   KBD_EXTRA, KBD_EXTRA_ROWS   optional: a port whose 0 bits select that many more key lines (C128)
;   KEYTAB           KEYS+1 bytes: the code for column*8+bit (0 = not a key of its own), then 0;
;                    KEYS is 64, or 64+8*KBD_EXTRA_ROWS (the extra lines follow the columns)
;   NDX, KEYD, KEYD_SIZE   key buffer count, key buffer, its size
;   TXTTAB           two bytes holding the start of the BASIC program (link, line number, text)
;   PNT, USER        two bytes each: current screen line, its colour line
;   PNTR, TBLX       cursor column, row;  COLOR  text colour
;   LSTX             last key index (KEYS = none); ED_KEY, ED_COL, ED_T  scratch bytes
;   BLNSW, BLNCT, BLNON   cursor blink: enabled when 0, countdown, shown
;   ED_SRC, ED_PTR, LINNUM   two bytes each (zero page)
;   BASIC            the start of the BASIC program; banner, banner_end  the machine's banner text
;   ED_OTHER         optional, defined before this file: called with a line that isn't RUN; it
;                    returns if the line isn't one of the machine's own commands
; Then it calls ed_start (or ed_init) once set up; its idle loop stores NDX in BLNSW while NDX is 0 and then
; calls ed_key; its timer IRQ calls kbd_scan and ed_blink. ed_chrout/ed_newline keep X.

!if <SCREEN != <COLRAM { !error "SCREEN and COLRAM must have the same low byte" }
!ifdef KBD_EXTRA { KEYS = 64 + 8 * KBD_EXTRA_ROWS } else { KEYS = 64 }

!zone ed_init
ed_init lda #0
        sta NDX
        sta BLNON
        lda #KEYS
        sta LSTX
        lda #1
        sta BLNCT
        sta BLNSW
                        ; clear the screen, cursor home
ed_clear
        lda #ROWS-1
        sta TBLX
-       jsr ed_setpnt
        jsr ed_clrline
        dec TBLX
        bpl -
        lda #0
        sta TBLX
        sta PNTR
                        ; PNT, USER = line TBLX
ed_setpnt
        lda #<SCREEN
        sta PNT
        lda #>SCREEN
        sta PNT+1
        ldy TBLX
        beq +
-       lda PNT
        clc
        adc #COLS
        sta PNT
        bcc ++
        inc PNT+1
++      dey
        bne -
+       lda PNT
        sta USER
        lda PNT+1
        clc
        adc #>(COLRAM-SCREEN)
        sta USER+1
        rts

ed_clrline
        ldy #COLS-1
-       lda #$20
        sta (PNT),y
        lda COLOR
        sta (USER),y
        dey
        bpl -
        rts

!zone ed_chrout         ; A = PETSCII code to print at the cursor
ed_chrout
        cmp #$0d
        beq ed_newline
        cmp #$40
        bcc +
        and #$3f        ; letters to screen codes
+       ldy PNTR
        sta (PNT),y
        lda COLOR
        sta (USER),y
        iny
        sty PNTR
        cpy #COLS
        bcs ed_newline
        rts

ed_newline
        lda #0
        sta PNTR
        inc TBLX
        lda TBLX
        cmp #ROWS
        bcc ed_setpnt
                        ; scroll up a line: TBLX goes from 0 to ROWS-1
        lda #0
        sta TBLX
.row    jsr ed_setpnt
        lda PNT
        clc
        adc #COLS
        sta ED_SRC
        lda PNT+1
        adc #0
        sta ED_SRC+1
        ldy #COLS-1
-       lda (ED_SRC),y
        sta (PNT),y
        dey
        bpl -
        lda ED_SRC+1
        clc
        adc #>(COLRAM-SCREEN)
        sta ED_SRC+1
        ldy #COLS-1
-       lda (ED_SRC),y
        sta (USER),y
        dey
        bpl -
        inc TBLX
        lda TBLX
        cmp #ROWS-1
        bne .row
        jsr ed_setpnt
        jmp ed_clrline

!zone ed_start          ; an empty BASIC program, the screen cleared, the banner and READY.
ed_start
        lda #0
        sta BASIC-1
        sta BASIC
        sta BASIC+1
        lda #<BASIC
        sta TXTTAB
        lda #>BASIC
        sta TXTTAB+1
        jsr ed_init
        ldx #0
-       lda banner,x
        jsr ed_chrout
        inx
        cpx #banner_end-banner
        bne -
        jmp ed_ready

!zone ed_msg            ; print ed_text from offset X up to its 0
ed_msg
-       lda ed_text,x
        beq +
        jsr ed_chrout
        inx
        bne -
+       rts

!zone kbd_scan          ; from the timer IRQ: a newly pressed key goes into the key buffer
kbd_scan
        lda #KEYS
        sta ED_KEY
        ldx #0
        lda #$fe
        sta ED_COL
.col    lda ED_COL
        sta KBD_OUT
        jsr .line
        bcs .col
        lda #$ff
        sta KBD_OUT
!ifdef KBD_EXTRA {
        lda #$fe
        sta ED_COL
-       lda ED_COL
        sta KBD_EXTRA
        jsr .line
        lda ED_COL
        and #1 << KBD_EXTRA_ROWS
        bne -
        lda #$ff
        sta KBD_EXTRA
}
        lda ED_KEY
        cmp LSTX
        beq +
        sta LSTX
        tax
        lda KEYTAB,x
        beq +
        ldx NDX
        cpx #KEYD_SIZE
        bcs +
        sta KEYD,x
        inc NDX
+       rts

.line   lda KBD_IN      ; the keys of the selected line: X counts them, then the next line
        ldy #8
.bit    lsr
        bcs .next
        pha
        lda KEYTAB,x
        beq +
        stx ED_KEY
+       pla
.next   inx
        dey
        bne .bit
        sec
        rol ED_COL
        rts

!zone ed_blink          ; from the timer IRQ: blink the cursor while BLNSW is 0
ed_blink
        lda BLNSW
        bne +
        dec BLNCT
        bne +
        lda #20
        sta BLNCT
        lda BLNON
        eor #1
        sta BLNON
ed_flip ldy PNTR
        lda (PNT),y
        eor #$80
        sta (PNT),y
        lda COLOR
        sta (USER),y
+       rts

!zone ed_key            ; take a key from the buffer and act on it
ed_key  lda BLNON
        beq +
        lda #0
        sta BLNON
        jsr ed_flip
+       sei
        lda KEYD
        pha
        ldx #0
-       lda KEYD+1,x
        sta KEYD,x
        inx
        cpx NDX
        bne -
        dec NDX
        cli
        pla
        cmp #$0d
        beq ed_return
        cmp #$14
        beq +
        jmp ed_chrout
+       ldy PNTR        ; DEL
        beq +
        dey
        sty PNTR
        lda #$20
        sta (PNT),y
+       rts

!zone ed_return
ed_return
        ldy #2
-       lda (PNT),y
        cmp .run,y
        bne .other
        dey
        bpl -
        jsr ed_newline
                        ; RUN: the first line must be SYS <address>
        lda TXTTAB
        sta ED_PTR
        lda TXTTAB+1
        sta ED_PTR+1
        ldy #1
        lda (ED_PTR),y
        beq ed_ready    ; no program
        ldy #4
-       lda (ED_PTR),y
        iny
        cmp #$20
        beq -
        cmp #$9e        ; SYS token
        bne ed_error
        lda #0
        sta LINNUM
        sta LINNUM+1
.digit  lda (ED_PTR),y
        iny
        cmp #$20
        beq .digit
        sec
        sbc #$30
        cmp #10
        bcs .sys
        pha             ; LINNUM = LINNUM * 10 + digit
        lda LINNUM
        ldx LINNUM+1
        asl LINNUM
        rol LINNUM+1
        asl LINNUM
        rol LINNUM+1
        clc
        adc LINNUM
        sta LINNUM
        txa
        adc LINNUM+1
        sta LINNUM+1
        asl LINNUM
        rol LINNUM+1
        pla
        clc
        adc LINNUM
        sta LINNUM
        bcc .digit
        inc LINNUM+1
        jmp .digit
.sys    jsr +
        jmp ed_ready
+       jmp (LINNUM)

.other
!ifdef ED_OTHER {
        jsr ED_OTHER
}
        ldy #COLS-1     ; a blank line only moves the cursor
-       lda (PNT),y
        cmp #$20
        bne +
        dey
        bpl -
        jmp ed_newline
+       jsr ed_newline
ed_error
        ldx #ed_t_error-ed_text
        jsr ed_msg
ed_ready
        ldx #ed_t_ready-ed_text
        jmp ed_msg

.run    !byte $12, $15, $0e     ; RUN in screen codes

ed_text
ed_t_error      !text "?SYNTAX ERROR", 13, 0
ed_t_ready      !text "READY.", 13, 0
