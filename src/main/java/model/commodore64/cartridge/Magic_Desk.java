/*
 * Bank-switching cartridge. A write to exactly $DE00 picks one of 64 banks from the low six data
 * bits and sets EXROM from data bit 7.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Magic_Desk extends Cartridge
{

	public Magic_Desk(C64memory memory)
	{
		super(memory);
	}

	public void writeIO1()
	{
		if (memory.cpu.AB == 0xDE00)
		{		
			EXROM = (memory.data & 0x80) == 0x80; // bit 7 switches the cartridge off
			memory.bank.changeMemConfig();
			switch_bank(memory.data & 0x003F);
		}
	}

}
