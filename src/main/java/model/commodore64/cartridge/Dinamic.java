/*
 * Reading IO1 selects the bank from the address's low four bits; for example, $DE05 gives bank 5.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class Dinamic extends Cartridge
{

	public Dinamic(C64memory m)
	{
		super(m);
	}
	
	public void readIO1()
	{
		switch_bank(memory.cpu.AB & 0x000F);
	}

}
