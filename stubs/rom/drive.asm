; drive.asm - Z64K stand-in drive ROMs: the code shared by the 1541 and 1571 stand-ins.
;
; Part of the stand-ins for the Commodore drive ROMs, which can't be had here; written for this
; project. On reset it releases the serial bus lines (VIA1 port B: DATA and CLK out, ATN
; acknowledge as outputs, all low) and then loops for ever. It does not: the DOS, the
; serial bus protocol, the disk controller (the emulator's Java side reads disk images itself).
; The including file sets * (the ROM's start) and may define IDLE, the loop's address.

reset   sei
        cld
        ldx #$ff
        txs
        lda #$7f        ; no VIA interrupts
        sta $180e
        sta $1c0e
        lda #$1a
        sta $1802
        lda #0
        sta $1800
        jmp idle

irq     rti

!ifdef IDLE {
        !fill IDLE - *, 0
}
idle    jmp idle

        !fill $fffa - *, 0
        !word irq, reset, irq
