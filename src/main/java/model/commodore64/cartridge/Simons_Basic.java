/*
 * Drives GAME from IO1: reads set it, and writes clear it only when cpu.AB equals 0xde00; each
 * change then calls changeMemConfig.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Simons_Basic extends Cartridge {

    public Simons_Basic(C64memory main) {
        super(main);
    }

    @Override
    public void readIO1() {
        GAME = true;
        memory.bank.changeMemConfig();
    }

    @Override
    public void writeIO1() {
        if (memory.cpu.AB == 0xde00) {
                GAME   = false;
                memory.bank.changeMemConfig();
        }
    }
}
