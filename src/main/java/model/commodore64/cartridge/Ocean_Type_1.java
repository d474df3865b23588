/*
 * Only IO1 writes to exactly $DE00 select a bank, taken from the data's low six bits.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Ocean_Type_1 extends Cartridge
{
	public Ocean_Type_1(C64memory memory)
	{
		super(memory);
	}

	public void writeIO1()
	{

		if (memory.cpu.AB == 0xDE00)
			switch_bank(memory.data & 0x003F);
	}
}
