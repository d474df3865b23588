package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Game_System extends Cartridge
{

	public Game_System(C64memory memory)
	{
		super(memory);
		//Mirror $8000-$9FFF of every bank to $A000 and $E000
		for (int bankloop = 0; bankloop < 64; bankloop++)
		{
			CARTROM = memory.crt.get_bank(bankloop);
			for (int adlo = 0x8000; adlo < 0xA000; adlo++)
			{
				CARTROM[adlo + 0x6000] = CARTROM[adlo + 0x2000] = CARTROM[adlo];
			}
		}
	}

	public void readIO1()
	{
		switch_bank(0);
	}

	public void writeIO1()
	{
		//Need to check if bit 8 needs to be set!
		switch_bank(memory.cpu.AB & 0x003F);
	}
}
