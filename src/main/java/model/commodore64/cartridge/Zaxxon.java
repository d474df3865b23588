/*
 * CRTLO reads pick a bank from cpu.AB, and reset copies bank 0's 0x2000 entries at 0x8000 into
 * bank 1.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Zaxxon extends Cartridge {

    public Zaxxon(C64memory main) {
        super(main);
    }

    @Override
    public void reset() {
        int[] bank0 = memory.crt.get_bank(0);
        int[] bank1 = memory.crt.get_bank(1);
        System.arraycopy(bank0, 0x8000, bank1, 0x8000, 0x2000);
    }

    @Override
    public int CRTLO() {
        // For example, 0x8123 masks to 0x8000 and picks bank 0, while 0x9123 masks to 0x9000 and
        // picks bank 1.
        switch_bank((memory.cpu.AB & 0x9000) == 0x8000 ? 0 : 1); // A12 selects the bank
        return CARTROM[memory.cpu.AB];
    }
}
