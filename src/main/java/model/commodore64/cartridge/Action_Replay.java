/*
 * Emulates a freezer cartridge with four ROM banks and 8K of RAM, driven by a control register
 * written through IO1. Writes to IO1 pick the bank, map the RAM, set EXROM and GAME and can lock
 * the register. Freezing clears this cartridge's states on the CPU's IRQ and NMI inputs, then
 * waits for the CPU to take the interrupt and switches to ULTIMAX on bank 0.
 */
package model.commodore64.cartridge;

import common.pin.Input;

import model.commodore64.C64memory;

public class Action_Replay extends Freezer_Cartridge {
	private boolean RAMenabled;
	private boolean enabled;
	private final int[] ram;
	private final Input IRQ;
	private final Input NMI;
	private final int IRQnumber;
	private final int NMInumber;
	
	public Action_Replay(C64memory m) {
		super(m);
		IRQ = m.maincpu.IRQ;
		NMI = m.maincpu.NMI;
		IRQnumber = IRQ.getStateNumber();
		NMInumber = NMI.getStateNumber();
		System.out.println("Numbers=" + IRQnumber +","+NMInumber);
		ram = new int[0x2000];
		// Mirrors each bank's 0x8000-0x9FFF image at +0x2000 and +0x6000, so reads through high
		// addresses such as 0xE000 or 0xF000 find the same bytes.
		for (int bank = 0; bank < 4; bank++) {
			CARTROM = m.crt.get_bank(bank);
			for (int adr = 0x8000; adr < 0xA000; adr++) {
				CARTROM[adr + 0x6000] = CARTROM[adr + 0x2000] = CARTROM[adr];
			}
		}
	}

	@Override
	public int CRTLO() {
		return RAMenabled ? ram[memory.cpu.AB & 0x1FFF] : CARTROM[memory.cpu.AB];
	}

	@Override
	public void writeIO2() {
		if (RAMenabled && enabled) {
			ram[memory.cpu.AB & 0x1FFF] = memory.data;
		}
	}

	@Override
	public void CRTwrite() {
		if (RAMenabled && enabled) {
			ram[memory.cpu.AB & 0x1FFF] = memory.data;
		}
		else memory.updateRAM();
	}

	@Override
	public void CRTwriteULTIMAX() {
		if (RAMenabled && enabled) {
			ram[memory.cpu.AB & 0x1FFF] = memory.data;
		}
	}

	@Override
	public void writeIO1() {
		if (enabled) {
			if ((memory.data & 0x40) == 0x40) {
				IRQ.setstate(IRQnumber);
				NMI.setstate(NMInumber);
			}

			// Bit 5 maps RAM, bits 4-3 pick the bank: for example 0x18 selects bank 3.
			RAMenabled = (memory.data & 0x20) == 0x20;
			switch_bank((memory.data & 0x18) >> 3);
			// Once bit 2 is set, later IO1 writes are ignored until reset or a freeze sets enabled
			// again.
			enabled = (memory.data & 0x4) == 0;
			EXROM = (memory.data & 2) == 0x2;
			GAME = (memory.data & 1) == 0;
			memory.bank.changeMemConfig();
		}
	}

	@Override
	public void readIO2() {
		if (enabled) {
			// With AB 0xDE05, AB | 0xF000 gives 0xFE05, which the constructor filled from 0x9E05.
			memory.data = RAMenabled ? ram[memory.cpu.AB & 0x1FFF]
				: CARTROM[memory.cpu.AB | 0xF000];
		}
	}

	@Override
	protected void initfreeze() {
		NMI.clearstate(NMInumber);
		IRQ.clearstate(IRQnumber);
	}

	@Override
	protected void execfreeze() {
		if (memory.cpu.irqtriggered()) {
			freeze = false;
			enabled = true;
			switch_bank(0);
			ULTIMAX();
		}
	}

	@Override
	protected void reset_freeze() {
		IRQ.setstate(IRQnumber);
		NMI.setstate(NMInumber);
	}
	
	@Override
	public void hardreset() {
		for (int i = 0; i < ram.length; i++)
			ram[i] = 0;
	}

	@Override
	public void reset() {
		current_bank = 0;
		CARTROM = memory.crt.get_bank(0);
		freeze = false;
		RAMenabled = false;
		enabled = true;
		NMI.setstate(NMInumber);
		IRQ.setstate(IRQnumber);
	}

	@Override
	public void eject() {
		IRQ.disconnect(IRQnumber);
		NMI.disconnect(NMInumber);
	}

	@Override
	public void snapshot() {
		snapshot(ram);
	}
}
