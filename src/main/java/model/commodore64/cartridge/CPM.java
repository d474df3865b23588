/*
 * Emulates the CP/M cartridge: a Z80 that shares the C64's memory. A write to IO1 with bit 0 clear
 * makes the Z80 the active CPU and installs cpm_map, which shifts every Z80 address up by 0x1000.
 * Bit 0 set hands control back to the main CPU. reset installs a three-tick cycle routine on the
 * master clock, and eject restores the saved one.
 */
package model.commodore64.cartridge;

import common.Memory_Bank;
import common.Microprocessor;
import common.Support_Cycle;

import model.commodore128.Z80;
import model.commodore64.C64memory;

public class CPM extends Cartridge {
	private boolean inserted;
	public boolean enabled;
	public final Microprocessor cpu;
	private Memory_Bank c64bank;
	private Support_Cycle default_machine_cycles;

	private final Memory_Bank cpm_map = new Memory_Bank() {
		@Override
		public void getGFXByte() {
			c64bank.getGFXByte();
		}

		@Override
		public void getByte() {
			// Z80 address 0x0000 reaches C64 0x1000, and 0xF000 wraps to 0x0000. AB is shifted
			// back afterwards so the Z80 still sees its own address.
			cpu.AB = (cpu.AB + 0x1000) & 0xffff;
			c64bank.getByte();
			cpu.AB = (cpu.AB - 0x1000) & 0xffff;
		}

		@Override
		public void setByte() {
			cpu.AB = (cpu.AB + 0x1000) & 0xffff;
			c64bank.setByte();
			cpu.AB = (cpu.AB - 0x1000) & 0xffff;
		}

		@Override
		public void iogetByte() {
			cpu.AB = (cpu.AB + 0x1000) & 0xffff;
			super.iogetByte();
			cpu.AB = (cpu.AB - 0x1000) & 0xffff;
		}

		@Override
		public void iosetByte() {
			cpu.AB = (cpu.AB + 0x1000) & 0xffff;
			super.iosetByte();
			cpu.AB = (cpu.AB - 0x1000) & 0xffff;
		}

		@Override
		public int getByte(int address) {
			address = (address + 0x1000) & 0xFFFF;
			return c64bank.getByte(address);
		}

		@Override
		public void setByte(int address, int d) {
			address = (address + 0x1000) & 0xFFFF;
			c64bank.setByte(address, d);
		}

		@Override
		public void changeMemConfig() {
			// The C64 bank recomputes first; the bank now in memory.bank is then captured and
			// cpm_map is put back on top of it.
			c64bank.changeMemConfig();
			c64bank = memory.bank;
			memory.bank = cpm_map;
		}
	};

	public CPM(C64memory m) {
		super(m);
		cpu = new Z80(m, null, null);
	}

	@Override
	public void writeIO1() {
		// Acts only on a change: with enabled false, writing 0x00 switches to the Z80, while
		// writing 0x01 does nothing.
		if (enabled ^ ((memory.data & 1) == 0)) {
			enabled = (memory.data & 1) == 0;
			if (enabled) {
				memory.cpu = cpu;
				c64bank = memory.bank;
				memory.bank = cpm_map;
				memory.master_clock.adjust(1.0);
			}
			else {
				memory.cpu = memory.maincpu;
				c64bank.changeMemConfig();
				memory.master_clock.adjust(1.0/3);
			}
		}
	}

	@Override
	public void eject() {
		memory.master_clock.cycle = default_machine_cycles;
		inserted = false;
		memory.cpu = memory.maincpu;
		memory.master_clock.adjust(1.0);
		memory.clock_signal.stop_and_execute(memory.clock_signal.adjust_clocks, true);
	}

	@Override
	public void reset() {
		cpu.reset();
		enabled = false;
		memory.master_clock.adjust(1.0/3);
		if (!inserted) {
			inserted = true;
			// The normal cycle routine is saved only on the first reset after insertion, so later
			// resets never save cpm_cycles over it.
			default_machine_cycles = memory.master_clock.cycle;
			memory.master_clock.cycle = (memory.get_name().equals("c128")) ? 
				memory.get_machine_cycles(false) : cpm_cycles;
			memory.clock_signal.stop_and_execute(memory.clock_signal.adjust_clocks, true);
		}
	}

	private final Support_Cycle cpm_cycles = new Support_Cycle() {
		private int count;
		@Override
		public void execute() {
			// Counts 1, 2, 3: the third tick runs the normal machine cycle and resets the count,
			// and the other two run the Z80 while it is enabled.
			if (++count == 3) {
				count = 0;
				default_machine_cycles.execute();
			}
			else if (enabled)
				cpu.clock_cycle.execute();
		}
	};
}
