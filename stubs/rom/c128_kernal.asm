; c128_kernal.asm - Z64K stand-in for the C128 KERNAL ROM (assets/c128/kernal.318020-05.bin, 16K:
; offset $0000 at $C000-$CFFF, $1000 the Z80's $0000-$0FFF, $2000 at $E000-$FFFF).
;
; The original ROM can't be had; this one is written for this project (no Commodore code).
; It does: the Z80 boot (the Z80 starts first and hands the bus to the 8502, which starts at
; ($FFFC)); a cold start that sets up the MMU, the CPU port (character ROM for the VIC-IIe),
; CIA1/CIA2, the VIC-IIe (40 columns) and the VDC (80 columns: its registers, the character set
; copied into its RAM), prints its banner and READY.; the screen editor and keyboard of editor.asm
; with the C128's extra keys, the key buffer at $034A counted by $D0, idling at $C282 while it
; waits for a key; BASIC at $1C01 (start in $2B/$2C); IRQ ($FFFE) pushes A/X/Y and goes through
; ($0314): cursor, keyboard scan, and three lines of the 40-column screen mirrored to the VDC's;
; NMI goes through ($0318); GO64, and a reset with a C64 cartridge in (GAME or EXROM low), switch
; to C64 mode and start the C64 KERNAL through ($FFFC).
; It does not: BASIC beyond RUN of a first line SYS <address> and GO64, the KERNAL jump table,
; the tape, the serial bus (disk LOAD), RS-232, the clock, STOP/RESTORE, CP/M.

SCREEN    = $0400
COLRAM    = $d800
COLS      = 40
ROWS      = 25
KBD_OUT   = $dc00
KBD_IN    = $dc01
KBD_EXTRA = $d02f
KBD_EXTRA_ROWS = 3
NDX       = $d0
KEYD      = $034a
KEYD_SIZE = 10
TXTTAB    = $2b
BASIC     = $1c01
PNT       = $e0
USER      = $e2
PNTR      = $ec
TBLX      = $eb
COLOR     = $f1
LSTX      = $d5
ED_KEY    = $d4
ED_COL    = $d9
ED_T      = $da
BLNSW     = $0a27
BLNCT     = $0a28
BLNON     = $0a29
ED_SRC    = $24
ED_PTR    = $3d
LINNUM    = $16

MROW      = $0a2a       ; the next screen line to mirror to the VDC
MDST      = $0a2b       ; its address in the VDC's RAM (two bytes)
MSRC      = $fb         ; its address in the 40-column screen (two bytes)
GO64_RAM  = $0380       ; where GO64 runs from while the memory map changes

CINV      = $0314       ; IRQ vector
NMINV     = $0318       ; NMI vector
MMU_CR    = $ff00
VDC       = $d600       ; VDC address/status register, VDC+1 its data

!source "cia_vic.asm"

        * = $c000
!zone reset
reset   sei
        cld
        ldx #$ff
        txs
        lda #0          ; MMU: bank 15 (ROMs, I/O, RAM 0), zero page at $0000, stack at $0100
        sta MMU_CR
        sta $d50a
        sta $d508
        sta $d507
        lda #1
        sta $d509
        lda $d505       ; a C64 cartridge (GAME or EXROM low) starts in C64 mode
        and #$30
        cmp #$30
        beq +
        jmp go64_now
+       lda #$2f        ; CPU port: character ROM for the VIC-IIe, colour RAM bank 0
        sta $00
        lda #$20
        sta $01
        +cia_vic_init 13, 11
        lda #$ff
        sta KBD_EXTRA
        lda #0
        sta $d030       ; 1 MHz
        jsr vdc_init
        lda #<irq_default
        sta CINV
        lda #>irq_default
        sta CINV+1
        lda #<nmi_default
        sta NMINV
        lda #>nmi_default
        sta NMINV+1
        jsr ed_start
        jmp wait

banner  !text "**** Z64K STAND-IN C128 ROM ****", 13, 13
banner_end

!zone vdc               ; the VDC: 80x25 text at $0000, the character set at $2000
vdc_init
        ldx #0
-       ldy .regs,x
        lda .regs+1,x
        jsr vdc_put
        inx
        inx
        cpx #.regs_end-.regs
        bne -
        ldx #8          ; fill the screen with spaces: one written, then 8 x 256 by the VDC
-       ldy #30
        lda #0
        jsr vdc_put
        dex
        bne -
        ldy #18         ; the character set: 8 lines of each of the 256, then 8 empty
        lda #$20
        jsr vdc_put
        iny
        lda #0
        jsr vdc_put
        lda #<$d000
        sta MSRC
        lda #>$d000
        sta MSRC+1
        lda #31
        sta VDC
.char   ldy #0
-       lda #1          ; the character ROM is at $D000 while the I/O is out
        sta MMU_CR
        lda (MSRC),y
        ldx #0
        stx MMU_CR
        sta VDC+1
        iny
        cpy #8
        bne -
        lda #0
-       sta VDC+1
        dey
        bne -
        lda MSRC
        clc
        adc #8
        sta MSRC
        bcc .char
        inc MSRC+1
        lda MSRC+1
        cmp #>$d800
        bne .char
                        ; mirror from the first line
vdc_home
        lda #0
        sta MROW
        sta MDST
        sta MDST+1
        lda #<SCREEN
        sta MSRC
        lda #>SCREEN
        sta MSRC+1
        rts

vdc_put                 ; VDC register Y = A, once the VDC is ready
        sty VDC
-       bit VDC
        bpl -
        sta VDC+1
        rts

        ; register, value: PAL 80x25 text, no attributes, light cyan on black, no cursor
.regs   !byte 0, $7e, 1, $50, 2, $66, 3, $49, 4, $27, 5, $00, 6, $19, 7, $20, 8, $fc, 9, $e7
        !byte 10, $20, 11, $e7, 12, 0, 13, 0, 20, $08, 21, 0, 22, $78, 23, $e8, 25, $07
        !byte 24, $20, 26, $70, 27, 0, 28, $20, 29, $e7, 34, $7d, 35, $64, 36, $f5
        !byte 18, 0, 19, 0, 31, $20
.regs_end

vdc_mirror              ; from the IRQ: the next three lines of the screen to the VDC
        ldx #3
.line   ldy #18
        lda MDST+1
        jsr vdc_put
        iny
        lda MDST
        jsr vdc_put
        ldy #31
        sty VDC
        ldy #0
-       lda (MSRC),y
        sta VDC+1
        iny
        cpy #COLS
        bne -
        lda MSRC
        clc
        adc #COLS
        sta MSRC
        bcc +
        inc MSRC+1
+       lda MDST
        clc
        adc #80
        sta MDST
        bcc +
        inc MDST+1
+       inc MROW
        lda MROW
        cmp #ROWS
        bne +
        jsr vdc_home
+       dex
        bne .line
        rts

!zone go64              ; ED_OTHER: GO64 switches to C64 mode
go64    ldy #3
-       lda (PNT),y
        cmp .go64,y
        bne +
        dey
        bpl -
go64_now
        sei
        ldx #.ram_end-.ram-1
-       lda .ram,x
        sta GO64_RAM,x
        dex
        bpl -
        lda #$2f        ; CPU port as the C64 KERNAL needs it: BASIC, KERNAL and I/O in
        sta $00
        lda #$37
        sta $01
        jmp GO64_RAM
+       rts
.go64   !byte $07, $0f, $36, $34        ; GO64 in screen codes
.ram    lda #$f1        ; MMU: C64 mode, 8502 on
        sta $d505
        jmp ($fffc)     ; read from the C64 KERNAL
.ram_end
ED_OTHER = go64

        !fill $c27c - *, 0
wait    lda NDX         ; $C27C: wait for a key, the cursor blinking
        sta BLNSW
        cli
idle    beq wait        ; $C282, the idle address
!if idle != $c282 { !error "the idle loop must be at $C282" }
        jsr ed_key
        jmp wait

irq_default
        jsr ed_blink
        jsr kbd_scan
        jsr vdc_mirror
        lda $dc0d
irq_exit
        pla
        tay
        pla
        tax
        pla
nmi_default
        rti

        !fill $d000 - *, 0

!pseudopc $0000 {       ; the Z80's ROM: hand the bus to the 8502, and again whenever back here
z80     !byte $01, $05, $d5     ; LD BC,$D505
        !byte $3e, $b1          ; LD A,$B1    (MMU configuration register: 8502 on)
        !byte $ed, $79          ; OUT (C),A
        !byte $c3, <z80, >z80   ; JP z80
        !fill $1000 - *, 0
}

!source "editor.asm"
!source "keys64.asm"

irq     pha
        txa
        pha
        tya
        pha
        jmp (CINV)

nmi     jmp (NMINV)

        !fill $fffa - *, 0
        !word nmi, reset, irq
