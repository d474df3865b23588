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
			if((memory.data&0x80)==0x80)
				System.out.println("magic desk bit 8 set");
			switch_bank(memory.data & 0x003F);
		}
	}

}
