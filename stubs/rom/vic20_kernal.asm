; vic20_kernal.asm - Z64K stand-in for the VIC-20 KERNAL ROM (8K at $E000), PAL or NTSC:
; acme -DPAL=1 gives assets/vic20/kernal.rom, -DPAL=0 assets/vic20/kernalNTSC.bin.
;
; The original ROM can't be had; this one is written for this project (no Commodore code).
; It does: reset, a cold start that clears pages 0, 2 and 3, sets up the VIAs (VIA2 timer 1
; interrupts 60 times a second, keyboard on VIA2 ports B/A) and the VIC (22x23 text, screen
; $1E00, colour RAM $9600, characters from ROM $8000, the origin of the PAL or NTSC screen),
; an empty BASIC program at $1001, prints its banner and READY.; the screen editor and keyboard
; of editor.asm, the key buffer at $0277 counted by $C6 ($CA, which the emulator watches while
; it types, stays 0), idling at $E5EF while it waits for a key; IRQ ($FFFE) pushes A/X/Y and goes
; through ($0314), default $EABF (cursor, keyboard scan) which leaves through $EB15 (timer
; acknowledged) and $EB18; NMI goes through ($0318).
; It does not: BASIC beyond RUN of a first line SYS <address>, the KERNAL jump table, the tape,
; the serial bus (disk LOAD), RS-232, the clock, STOP/RESTORE, cartridges, expanded memory maps.

SCREEN    = $1e00
COLRAM    = $9600
COLS      = 22
ROWS      = 23
KBD_OUT   = $9120       ; VIA2 port B: keyboard columns
KBD_IN    = $9121       ; VIA2 port A: keyboard rows
NDX       = $c6
KEYD      = $0277
KEYD_SIZE = 10
TXTTAB    = $2b
BASIC     = $1001
PNT       = $d1
USER      = $f3
PNTR      = $d3
TBLX      = $d6
COLOR     = $0286
LSTX      = $c5
ED_KEY    = $cb
ED_COL    = $f5
ED_T      = $d7
BLNSW     = $cc
BLNCT     = $cd
BLNON     = $cf
ED_SRC    = $22
ED_PTR    = $7a
LINNUM    = $14

CINV      = $0314       ; IRQ vector
NMINV     = $0318       ; NMI vector

!if PAL {
ORIGIN_X  = $0c
ORIGIN_Y  = $26
TIMER     = 1108405 / 60
} else {
ORIGIN_X  = $05
ORIGIN_Y  = $19
TIMER     = 1022727 / 60
}

        * = $e000
!source "editor.asm"
!source "keys20.asm"

!zone reset
reset   sei
        cld
        ldx #$ff
        txs
        lda #0          ; clear pages 0, 2 and 3
        tax
-       sta $00,x
        sta $0200,x
        sta $0300,x
        inx
        bne -
        lda #$7f        ; VIAs: no interrupts but VIA2 timer 1
        sta $911e
        sta $912e
        sta $912d
        lda #$ff        ; VIA2: port B drives the keyboard columns, port A reads its rows
        sta $9122
        sta $9120
        lda #0
        sta $9123
        lda #$40        ; timer 1 free running
        sta $912b
        lda #<TIMER
        sta $9124
        lda #>TIMER
        sta $9125
        lda #$c0
        sta $912e
        ldx #15         ; VIC: text 22x23, screen $1E00, characters $8000
-       lda vic_init,x
        sta $9000,x
        dex
        bpl -
        lda #6
        sta COLOR
        lda #<irq_default
        sta CINV
        lda #>irq_default
        sta CINV+1
        lda #<nmi_default
        sta NMINV
        lda #>nmi_default
        sta NMINV+1
        lda #0          ; BASIC RAM up to the screen
        sta $37
        lda #$1e
        sta $38
        jsr ed_start
        jmp wait

vic_init !byte ORIGIN_X, ORIGIN_Y, $96, $2e, 0, $f0, 0, 0, 0, 0, 0, 0, 0, 0, 0, $1b

banner  !text "Z64K STAND-IN VIC-20", 13
!if PAL {
        !text "ROM, PAL", 13, 13
} else {
        !text "ROM, NTSC", 13, 13
}
banner_end

        !fill $e5ea - *, 0
wait    lda NDX         ; $E5EA: wait for a key, the cursor blinking
        sta BLNSW
        cli
        beq wait        ; $E5EF, the idle address
        jsr ed_key
        jmp wait

        !fill $eabf - *, 0
irq_default             ; $EABF
        jsr ed_blink
        jsr kbd_scan
        jmp irq_ack

        !fill $eb15 - *, 0
irq_ack lda $9124       ; $EB15
irq_exit                ; $EB18
        pla
        tay
        pla
        tax
        pla
nmi_default
        rti

irq     pha
        txa
        pha
        tya
        pha
        jmp (CINV)

nmi     jmp (NMINV)

        !fill $fffa - *, 0
        !word nmi, reset, irq
