; cia_vic.asm - Z64K stand-in ROMs: the cold start of the CIAs and the VIC-II, shared by the C64
; and the C128 (see editor.asm).
;
; Part of the stand-ins for the Commodore ROMs, written for this project. +cia_vic_init border,
; background: CIA1 drives the keyboard columns and interrupts 60 times a second from timer A,
; CIA2 selects VIC bank 0 with the serial lines released, the VIC-II shows text at $0400 with
; the characters from ROM; COLOR takes the border colour.

!macro cia_vic_init .border, .background {
        lda #$7f        ; CIAs: no interrupts but CIA1 timer A, 60 per second
        sta $dc0d
        sta $dd0d
        lda #$ff
        sta $dc02
        sta $dc00
        lda #0
        sta $dc03
        lda #$25
        sta $dc04
        lda #$40
        sta $dc05
        lda #$81
        sta $dc0d
        lda #$11
        sta $dc0e
        lda #$3f        ; CIA2: VIC bank 0, serial lines released
        sta $dd02
        lda #$03
        sta $dd00
        lda #$1b        ; VIC-II: text, screen $0400, characters from ROM
        sta $d011
        lda #$08
        sta $d016
        lda #$14
        sta $d018
        lda #0
        sta $d015
        sta $d01a
        lda #.border
        sta $d020
        sta COLOR
        lda #.background
        sta $d021
}
