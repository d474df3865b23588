/*
 * Models a bank-switched cartridge with 256 bytes of RAM seen through IO2 and a writable ROM
 * image. IO1 writes either set the GAME/EXROM flags or pick one of up to 64 banks. Reset starts in
 * bank 0 in ULTIMAX.
 */
package model.commodore64.cartridge;

import model.commodore64.C64memory;

public class EasyFlash extends Cartridge
{
	private final int[] ram = new int[256];

	public EasyFlash(C64memory m)
	{
		super(m);
		for (int l = 0; l < 256; l++)
			ram[l] = 0xFF;
	}

	public void writeIO2()
	{
		// Only the address's low byte is used, so $DF00-$DFFF map onto the 256 cells.
		ram[memory.cpu.AB & 0xFF] = memory.data;
	}

	public void CRTwriteULTIMAX()
	{
		CARTROM[memory.cpu.AB] = memory.data;
		// For example, $E123 masked with $BFFF gives $A123.
		if ((memory.cpu.AB & 0xE000) == 0xE000)// mirror writes in the $E000 range to $A000
			CARTROM[memory.cpu.AB & 0xBFFF] = memory.data;
	}

	/**
	 * Address bit 1 picks the control register. Each flag is true when its data bit is clear, so
	 * data $00 sets both GAME and EXROM.
	 */
	public void writeIO1()
	{

		//S0=1  S1=2
		if ((memory.cpu.AB & 0x02) == 0x02)
		{
			//S2=4
			GAME = (memory.data & 0x01) == 0x00;
			EXROM = (memory.data & 0x02) == 0x00;
			if ((memory.data & 0x04) == 0)
				System.out.println("GAME=" + GAME);
			memory.bank.changeMemConfig();
		}
		else
		{
			//Bank select
			switch_bank(memory.data & 0x3F);
		}
	}

	public void readIO2()
	{
		memory.data = ram[memory.cpu.AB & 0xFF];
	}
	public int readIO2(int address)
	{
		return ram[address & 0xFF];
	}

	public void hardreset()
	{
		for (int i = 0; i < ram.length; i++)
			ram[i] = 0;
	}

	public void reset()
	{
		switch_bank(0);
		ULTIMAX();
	}

	public void snapshot()
	{
		super.snapshot(ram);
	}
}
