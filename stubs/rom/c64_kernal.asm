; c64_kernal.asm - Z64K stand-in for the C64 KERNAL ROM (assets/c64/kernal.rom, 8K at $E000).
;
; The original ROM can't be had; this one is written for this project (no Commodore code).
; It does: reset (an 8K/16K cartridge with CBM80 at $8004 is started through ($8000)), a cold
; start that sets up the CPU port, CIA1/CIA2, the VIC-II and colour RAM, prints its banner and
; READY.; the screen editor and keyboard of editor.asm, the key buffer at $0277 counted by $C6,
; idling at $E5D4 while it waits for a key; IRQ ($FFFE) pushes A/X/Y and goes through ($0314),
; default $EA31 (cursor, keyboard scan) which leaves through $EA81; NMI goes through ($0318).
; It does not: BASIC beyond RUN of a first line SYS <address>, the KERNAL jump table, the tape,
; the serial bus (disk LOAD), RS-232, the clock, STOP/RESTORE.

SCREEN    = $0400
COLRAM    = $d800
COLS      = 40
ROWS      = 25
KBD_OUT   = $dc00
KBD_IN    = $dc01
NDX       = $c6
KEYD      = $0277
KEYD_SIZE = 10
TXTTAB    = $2b
BASIC     = $0801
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

!source "cia_vic.asm"

        * = $e000
!source "editor.asm"
!source "keys64.asm"

!zone reset
reset   sei
        cld
        ldx #$ff
        txs
        ldx #4          ; a cartridge announces itself with C3 C2 CD 38 30 at $8004
-       lda $8004,x
        cmp .cbm80,x
        bne cold
        dex
        bpl -
        jmp ($8000)
.cbm80  !byte $c3, $c2, $cd, $38, $30

cold    lda #$2f        ; CPU port: BASIC, KERNAL and I/O in
        sta $00
        lda #$37
        sta $01
        +cia_vic_init 14, 6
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

banner  !text "**** Z64K STAND-IN C64 ROM ****", 13, 13
banner_end

        !fill $e5cf - *, 0
wait    lda NDX         ; $E5CF: wait for a key, the cursor blinking
        sta BLNSW
        cli
        beq wait        ; $E5D4, the idle address
        jsr ed_key
        jmp wait

        !fill $ea31 - *, 0
irq_default             ; $EA31
        jsr ed_blink
        jsr kbd_scan
        lda $dc0d
        jmp irq_exit

        !fill $ea81 - *, 0
irq_exit                ; $EA81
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
