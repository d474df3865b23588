; psid.asm - the driver of the PSID player (tools.psidplayer.PSID_player)
;
; Assembled by tools.Assembler when the C64 or C128 starts, into a whole .crt file:
; the CRT header at $7FB0, the CHIP packet at $7FF0 and an 8K cartridge at $8000-$9FFF,
; $2050 bytes in all. PSID_player pokes the tune's parameters into the block at $9FF0
; (file offset $2040), inserts the cartridge, resets the machine and loads the tune.
; The KERNAL's reset finds CBM80 at $8004 and starts the driver through ($8000).

ddr		= $00			; 6510 data direction register
port		= $01			; 6510 port: memory configuration
irqvector	= $0314			; KERNAL IRQ vector
irqexit		= $ea81			; KERNAL: pull Y, X, A and RTI
sidregs		= $d400			; SID, 25 registers
rasterctrl	= $d011			; VIC-II control 1, bit 7 = raster line bit 8
rasterline	= $d012			; VIC-II raster compare
vicirq		= $d019			; VIC-II interrupt latch
vicmask		= $d01a			; VIC-II interrupt enable
timeralo	= $dc04			; CIA1 timer A
timerahi	= $dc05
cia1icr		= $dc0d			; CIA1 interrupt control
cia1cra		= $dc0e			; CIA1 control A
cia2icr		= $dd0d			; CIA2 interrupt control (NMI)

; ------------------------------------------------------------------ CRT header
		*=$7fb0
		.byte "C64 CARTRIDGE   "	; signature
		.byte $00,$00,$00,$40		; header length
		.byte $01,$00			; version 1.0
		.byte $00,$00			; hardware type 0: normal cartridge
		.byte $00			; EXROM line 0
		.byte $01			; GAME line 1: 8K at $8000
		.byte $00,$00,$00,$00,$00,$00	; reserved
		.byte "PSID PLAYER"		; name (32 bytes, padded with zeros)

; ------------------------------------------------------------------ CHIP packet
		*=$7ff0
		.byte "CHIP"
		.byte $00,$00,$20,$10		; packet length
		.byte $00,$00			; chip type 0: ROM
		.byte $00,$00			; bank 0
		.byte $80,$00			; load address $8000
		.byte $20,$00			; image size $2000

; ------------------------------------------------------------------ cartridge
		*=$8000
		.byte <start,>start		; cold start
		.byte <start,>start		; warm start (RESTORE): start again
		.byte $c3,$c2,$cd,$38,$30	; CBM80

start		sei
		cld
		ldx #$ff			; stack
		txs
		lda #$2f
		sta ddr
		lda #$37			; BASIC, I/O and KERNAL
		sta port
		lda #$00			; silence the SID
		ldx #$18
silence		sta sidregs,x
		dex
		bpl silence
		lda #$7f			; mask interrupts: CIA1, CIA2, VIC-II
		sta cia1icr
		sta cia2icr
		sta vicirq
		lda #$00
		sta vicmask
		lda cia1icr
		lda cia2icr
		ldx pal				; CIA1 timer A for 60 Hz of the NTSC or PAL clock,
		lda timerlo,x			; set before init, which may set its own
		sta timeralo
		lda timerhi,x
		sta timerahi
		lda song
		jsr callinit
		lda irqon			; no play routine: init has set its own interrupt
		beq idle
		lda #<irq
		sta irqvector
		lda #>irq
		sta irqvector+1
		lda speed
		beq raster
		lda irqon			; $81: CIA1 timer A interrupt on
		sta cia1icr
		lda #$11			; start timer A, continuous, load the latch
		sta cia1cra
		jmp idle
raster		lda rasterctrl			; raster IRQ at line 0
		and #$7f
		sta rasterctrl
		lda #$00
		sta rasterline
		lda irqon			; $81: bit 0, raster interrupt on
		sta vicmask
idle		cli
forever		jmp forever

; ------------------------------------------------------------------ IRQ: play, acknowledge, leave through the KERNAL
irq		jsr callplay
		lda speed
		beq ackraster
		lda cia1icr			; acknowledge CIA1
		jmp irqexit
ackraster	lda #$01			; acknowledge the raster interrupt
		sta vicirq
		jmp irqexit

callinit	ldx init			; init address 0: the tune starts at its load address
		bne jmpinit
		ldx init+1
		bne jmpinit
		jmp (load)
jmpinit		jmp (init)
callplay	jmp (play)

timerlo		.byte <17045,<16421		; NTSC: 1022727 Hz / 60, PAL: 985248 Hz / 60 (PSID: CIA 60 Hz)
timerhi		.byte >17045,>16421

; ------------------------------------------------------------------ parameters, poked by PSID_player
		*=$9ff0
song		.byte $00			; $9FF0 song, 0-based
init		.byte $00,$00			; $9FF1 init address
play		.byte $00,$00			; $9FF3 play address
speed		.byte $00			; $9FF5 0: VIC-II raster, 1: CIA1 timer A
irqon		.byte $00			; $9FF6 0: no play routine, else $81
pal		.byte $00			; $9FF7 0: NTSC only, else 1 (PAL)
load		.byte $00,$00			; $9FF8 load address
		.byte $00,$00,$00,$00,$00,$00
