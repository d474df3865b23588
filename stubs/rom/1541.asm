; 1541.asm - Z64K stand-in for the 1541-II drive ROM (device/drive/cbm1541/1541-II.251968-03.bin,
; 16K at $C000). The original can't be had; see drive.asm for what it does and doesn't do. It
; idles at $EC9B, where the emulator (CBM1541.java) lets the drive sleep.

IDLE    = $ec9b

        * = $c000
!source "drive.asm"
