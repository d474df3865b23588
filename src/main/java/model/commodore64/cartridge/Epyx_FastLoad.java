/*
 * Keeps the low ROM visible only while it is in use. Each ROM-low read and each IO1 write restarts
 * a 512-tick window on the master clock, and a read after the window lapses switches the ROM out.
 */
package model.commodore64.cartridge;

import common.pin.Master_Clock;

import model.commodore64.C64memory;

public class Epyx_FastLoad extends Cartridge
{
	private int lastclocktick;
	private final Master_Clock master_clock;

	public Epyx_FastLoad(C64memory memory)
	{
		super(memory);
		master_clock = memory.clock_signal.master_clock;
		lastclocktick = master_clock.tick;
	}

	public void writeIO1()
	{
		lastclocktick = master_clock.tick;
		if (EXROM)
		{
			EXROM = false;
			lastclocktick = master_clock.tick;
			memory.bank.changeMemConfig();
		}
	}

	public int CRTLO()
	{
		// For example, with the last access at tick 1000, a read at 1300 (gap 300) hits ROM, while
		// one at 1600 (gap 600) switches the ROM out and rereads the byte through the bank.
		if (master_clock.tick - lastclocktick < 512)
		{
			lastclocktick = master_clock.tick;
			return CARTROM[memory.cpu.AB];
		}
		else
		{
			EXROM = true;
			GAME = true;
			memory.bank.changeMemConfig();
			memory.bank.getByte();
			return memory.data;
		}
	}

	public void readIO2()
	{
		memory.data = CARTROM[memory.cpu.AB & 0x9FFF];
	}

	public void reset()
	{
		GAME = true;
		EXROM = false;
		lastclocktick = master_clock.tick;
	}
}
