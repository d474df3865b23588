; 1571.asm - Z64K stand-in for the 1571 drive ROM (device/drive/cbm1571/1571-rom.310654-05.bin,
; 32K at $8000). The original can't be had; see drive.asm for what it does and doesn't do.

        * = $8000
!source "drive.asm"
