/*
 * Freezer cartridge with two switchable ROM banks. A freeze pulls NMI, and once the CPU reports an
 * interrupt taken it maps a separate 64K image and enters ultimax mode. An IO1 read selects bank 1
 * with both lines low, and an IO2 read sets both lines high. Both reads return 0 as data. A custom
 * Reset menu entry flips the bank and resets the CPU.
 */
package model.commodore64.cartridge;

import common.Support_Cycle;
import common.pin.Input;

import javax.swing.JMenuItem;

import model.commodore64.C64memory;

public class Freeze_Machine extends Freezer_Cartridge
{
	private final Input NMI;
	private final int NMInumber;
	private int number_of_banks;
	private int[] ultimax_rom;

	public Freeze_Machine(C64memory memory)
	{
		super(memory);
		NMI = memory.maincpu.NMI;
		NMInumber = NMI.getStateNumber();
		post_init();
	}

	protected void initfreeze()
	{
		NMI.trigger();
	}

	protected void execfreeze()
	{
		if (memory.cpu.irqtriggered())
		{
			freeze = false;
			// The freeze maps ultimax_rom and not the current bank, so bank 0 code appears at
			// $E000 whatever bank was selected.
			CARTROM = ultimax_rom;
			ULTIMAX();
		}
	}

	public void readIO1()
	{
		switch_bank(1);
		EXROM = false;
		GAME = false;
		memory.bank.changeMemConfig();
		System.out.println("READIO1 " + memory.cpu.AB);
		memory.data = 0;
	}

	public void readIO2()
	{
		GAME = true;
		EXROM = true;
		memory.bank.changeMemConfig();
		System.out.println("READIO2 " + memory.cpu.AB);
		memory.data = 0;
	}

	public void eject()
	{
		NMI.disconnect(NMInumber);
	}

	public void reset()
	{
		switch_bank(0);
		freeze = false;
	}

	protected void reset_freeze()
	{
		NMI.setstate(NMInumber);
	}

	void initChip()
	{
	}

	protected void post_init()
	{
		// The data is copied once, from bank 0 at construction, so later bank switches leave this
		// image unchanged.
		ultimax_rom = new int[65536];
		int[] rom = memory.crt.get_bank(0);
		for (int adr = 0x8000; adr < 0xA000; adr++)
			ultimax_rom[adr + 0x6000] = ultimax_rom[adr] = rom[adr]; // bank 0 at $8000 and $E000
		System.out.println("Number of banks=" + number_of_banks);
	}

	@Override
	public JMenuItem[] custom_menu()
	{
		JMenuItem[] menuitems = new JMenuItem[2];
		menuitems[0] = menu_item("Freeze", execute_freeze, true);
		menuitems[1] = menu_item("Reset", reset_fm, true);
		return menuitems;

	}

	private final Support_Cycle reset_fm = new Support_Cycle()
	{
		public void execute()
		{
			reset_fm();
		}
	};

	private void reset_fm()
	{
		EXROM = false;
		GAME = true;
		// XOR with 1 toggles between banks 0 and 1; for example, bank 1 becomes bank 0.
		switch_bank(current_bank ^ 1);
		memory.bank.changeMemConfig();
		memory.cpu.reset();
	}
}
