/*
 * Freezer_Cartridge subclass with a control register at $DFFF. The register sets GAME, EXROM, the
 * NMI state and one of four banks until its disable bit locks it. IO1 and IO2 reads return the
 * last page of the $8000 image. A freeze re-enables the register, selects bank 3 and enters
 * ULTIMAX.
 */
package model.commodore64.cartridge;

import common.pin.Input;

import model.commodore64.C64memory;

public class Final_Cartridge_III extends Freezer_Cartridge
{

	private final Input NMI;
	private final int NMInumber;
	private boolean enabled;

	public Final_Cartridge_III(C64memory memory)
	{
		super(memory);
		NMI = memory.maincpu.NMI;
		NMInumber = NMI.getStateNumber();
	}

	protected void initfreeze()
	{
		NMI.clearstate(NMInumber);
	}

	protected void execfreeze()
	{
		if (memory.cpu.irqtriggered())
		{
			enabled = true;
			freeze = false;
			switch_bank(3);
			ULTIMAX();
			System.out.println("FREEZE");
		}

	}

	protected void reset_freeze()
	{
		NMI.setstate(NMInumber);
	}

	public void readIO2()
	{
		memory.data = CARTROM[memory.cpu.AB &0x9FFF];
	}

	public void readIO1()
	{
		memory.data =CARTROM[memory.cpu.AB&0x9FFF];
		
	}

	public void writeIO2()
	{
		//final iii only
		//$DFFF register 1
		if (enabled && memory.cpu.AB == 0xDFFF)
		{
			// For example, data $40 sets the NMI state, clears GAME and EXROM, selects bank 0 and
			// leaves the register enabled. A value with bit 7 set applies its other bits once,
			// then locks the register until reset or a freeze.
			if ((memory.data & 0x80) == 0x80)
				enabled = false;

			if ((memory.data & 0x40) == 0x00)
				NMI.clearstate(NMInumber);
			else
				NMI.setstate(NMInumber);

			GAME = (memory.data & 0x20) == 0x20;

			EXROM = (memory.data & 0x10) == 0x10;
			memory.bank.changeMemConfig();
			switch_bank(memory.data & 0x03);
		}
		else
		{
			System.out.println("writeIO2");
		}
	}

	public void reset()
	{
		switch_bank(0);
		EXROM = false;
		GAME = false;
		enabled = true;
		NMI.setstate(NMInumber);
	}

	
	public void eject()
	{
		NMI.disconnect(NMInumber);
	}
	
}
