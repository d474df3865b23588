/*
 * Freezer_Cartridge subclass whose banking follows I/O reads. Touching IO1 sets EXROM and GAME,
 * while touching IO2 clears both. Either read returns ROM from the last page of the $8000 image,
 * so $DE10 reads $9E10. A freeze enters ULTIMAX once memory.cpu.irqtriggered() is true.
 */
package model.commodore64.cartridge;

import common.pin.Input;

import model.commodore64.C64memory;

public class Final_Cartridge_I extends Freezer_Cartridge
{

	private final Input NMI;
	private final int NMInumber;
	private boolean enabled;

	public Final_Cartridge_I(C64memory memory)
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
			freeze = false;
			ULTIMAX();
			NMI.setstate(NMInumber);
		}

	}

	protected void reset_freeze()
	{
		NMI.setstate(NMInumber);
	}

	public void readIO2()
	{
		EXROM = false;
		GAME = false;
		memory.bank.changeMemConfig();
		memory.data = CARTROM[memory.cpu.AB & 0x9FFF];
	}

	public void readIO1()
	{
		EXROM = true;
		GAME = true;
		memory.bank.changeMemConfig();
		memory.data = CARTROM[memory.cpu.AB & 0x9FFF];
	}
	

	public void reset()
	{
		NMI.setstate(NMInumber);
	}

	public void eject()
	{
		NMI.disconnect(NMInumber);
	}

}
