/*
 * IO2 writes at 0xdf00 pick one of four banks, and a set bit 3 blocks later writes until reset.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Super_Games extends Cartridge {

    private boolean latch;

    public Super_Games(C64memory main) {
        super(main);
    }

    @Override
    public void writeIO2() {
        if (!latch && memory.cpu.AB==0xdf00) {
            switch_bank(memory.data&3);
            // Bit 2 sets EXROM and GAME together; for example, data 0x0D gives bank 1, both flags
            // true, and the latch set.
            EXROM  = GAME = (memory.data&4)==4;
            latch  = (memory.data&8)==8;
            memory.bank.changeMemConfig();
        }
    }

    @Override
    public void reset() {
        latch = false;
        switch_bank(0);
    }
}
