/*
 * Freezer cartridge with 128 bytes of RAM in IO2 and mode control in IO1. Any IO1 access sets
 * EXROM from address bit 1 and then remaps memory. GAME is set high on reads and low on writes. A
 * freeze pulls NMI and enters ultimax mode once the CPU reports an interrupt taken. A hard reset
 * clears the RAM, and snapshots save it.
 */
package model.commodore64.cartridge;

import common.pin.Input;

import model.commodore64.C64memory;

public class KCS_Power_Cartridge extends Freezer_Cartridge
{
	private final int ram[];
	private final Input NMI;
	private final int NMInumber;

	public KCS_Power_Cartridge(C64memory memory)
	{
		super(memory);
		NMI = memory.maincpu.NMI;
		NMInumber = NMI.getStateNumber();

		ram = new int[0x80];
	}

	// Memory Configuration Hardware
	@Override
	public void readIO1()
	{
		// Masking with 0x9FFF maps $DE00-$DEFF onto $9E00-$9EFF, so IO1 reads return the last page
		// of the ROM at $8000.
		memory.data = CARTROM[memory.cpu.AB & 0x9FFF];
		// $DE02 sets EXROM high and $DE00 sets it low.
		EXROM = (memory.cpu.AB & 0x02) == 2;
		GAME = true;
		memory.bank.changeMemConfig();
	}

	@Override
	public void writeIO1()
	{
		EXROM = (memory.cpu.AB & 0x02) == 2;
		GAME = false;
		memory.bank.changeMemConfig();
	}

	// Register IO2
	@Override
	public void readIO2()
	{
		// Offsets below $80 reach the RAM. Higher offsets return a status byte with EXROM in bit 7
		// and GAME in bit 6, for example $C0 when both are high.
		memory.data = (memory.cpu.AB & 0xFF) < 0x80 ? ram[memory.cpu.AB & 0x7F] : (EXROM ? 0x80 : 0x00) | (GAME ? 0x40 : 0x00);
	}

	@Override
	public void writeIO2()
	{
		if ((memory.cpu.AB & 0xFF) < 0x80)
			ram[memory.cpu.AB & 0x7F] = memory.data;
	}
	@Override
	public int readIO1(int address)
	{
		return CARTROM[address&0x9FFF];
	}
	@Override
	public int readIO2(int address)
	{
		return (address & 0xFF) < 0x80 ? ram[address & 0x7F] : (EXROM ? 0x80 : 0x00) | (GAME ? 0x40 : 0x00);
	}


	// Freezer Hardware
	protected void initfreeze()
	{
		NMI.trigger();
	}

	@Override
	protected void execfreeze()
	{
		if (memory.cpu.irqtriggered())
		{
			freeze = false;
			ULTIMAX();
		}
	}

	@Override
	public void reset()
	{
		freeze = false;
	}

	@Override
	protected void reset_freeze()
	{
		NMI.setstate(NMInumber);
	}

	@Override
	public void eject()
	{
		NMI.disconnect(NMInumber);
	}

	@Override
	public void hardreset()
	{
		for (int i = 0; i < ram.length; i++)
			ram[i] = 0;
	}

	@Override
	public void snapshot()
	{
		super.snapshot(ram);
	}

	public boolean idle()
	{
		// The check is true only on an opcode fetch at $8044 while RAM location $CC holds 0.
		return memory.cpu.clock_cycle.is_fetch_cycle() && memory.cpu.AB == 0x8044 && memory.ram[0xCC] == 0;
	}
}
