/*
 * Freezer cartridge that pulls the CPU's NMI line when a freeze starts, then leaves freeze and
 * enters ultimax mode once the CPU reports an interrupt taken. In ultimax mode the ROM copied from
 * $8000 to $E000 is mapped. IO1 reads select 8K mode and IO2 reads switch the cartridge off.
 */
package model.commodore64.cartridge;

import common.pin.Input;

import model.commodore64.C64memory;

public class Freeze_Frame extends Freezer_Cartridge
{

	private final Input NMI;
	private final int NMInumber;

	Freeze_Frame(C64memory memory)
	{
		super(memory);
		NMI = memory.maincpu.NMI;
		// The state number marks this cartridge's own hold on NMI, so reset_freeze and eject act
		// on that hold alone.
		NMInumber = NMI.getStateNumber();
		for (int adr = 0x8000; adr < 0xA000; adr++)
			CARTROM[adr + 0x6000] = CARTROM[adr]; // the ROM at $E000 too, in ultimax mode
	}

	protected void initfreeze()
	{
		NMI.trigger();
	}

	protected void execfreeze()
	{		
		if(memory.cpu.irqtriggered())
		{
			freeze=false;
			ULTIMAX();
		}
	}

	public void readIO1()
	{
		EXROM = false;
		GAME = true;
		memory.bank.changeMemConfig();
	}

	public void readIO2()
	{
		GAME = true;
		EXROM = true;
		memory.bank.changeMemConfig();	
	}
	public void eject()
	{
		NMI.disconnect(NMInumber);
	}
	public void reset()
	{
		freeze = false;
		readIO1();
	}

	protected void reset_freeze()
	{
		NMI.setstate(NMInumber);
	}
}
