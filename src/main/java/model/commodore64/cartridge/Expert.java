/*
 * Models a cartridge with RAM mirrored at $8000 and $E000. Its visibility depends on a mode chosen
 * from its menu (PRG, OFF, ON), a game latch and the CPU's NMI line. Reset places expertmap in
 * front of the current memory bank, so CPU reads and writes first re-evaluate GAME and rebuild the
 * configuration before being passed on. In ON mode the ESM item triggers the NMI, which later lets
 * setGAME set the latch, and any IO1 access while enabled clears it.
 */
package model.commodore64.cartridge;

import common.Memory_Bank;
import common.Support_Cycle;
import common.pin.Input;

import javax.swing.JMenuItem;

import model.commodore64.C64memory;

public class Expert extends Cartridge
{

	private final Input NMI;
	/**
	 * This cartridge's state number on the NMI input, passed to setstate and disconnect.
	 */
	private final int NMInumber;
	private boolean enabled;
	private Memory_Bank c64bank;
	/**
	 * Delegates to the bank that was current at reset; c64bank stays null until reset installs
	 * this wrapper.
	 */
	private final Memory_Bank expertmap = new Memory_Bank()
	{

		public void getGFXByte()
		{
			c64bank.getGFXByte();
		}

		public void getByte()
		{
			setGAME();
			c64bank.getByte();
		}

		public void setByte()
		{
			setGAME();
			c64bank.setByte();
		}

		public int getByte(int address)
		{
			setGAME();
			return c64bank.getByte(address);
		}

		public void setByte(int address, int data)
		{
			c64bank.setByte(address, data);
		}

		public void changeMemConfig()
		{
			c64bank.changeMemConfig();
			c64bank = memory.bank;
			memory.bank = expertmap;
		}

		private void setGAME()
		{
			if (NMIlogicON && NMI.trigger && memory.cpu.irqtriggered())
				NMItriggered();
			// GAME is true whenever the latch is off. With the latch on, it is false for
			// $8000-$9FFF, and also for $E000-$FFFF when mode is ON.
			GAME = !(gamelatchON) || !((mode == ON) && ((memory.cpu.AB & 0xE000) == 0xE000) || ((memory.cpu.AB & 0xE000) == 0x8000));
			changeMemConfig();
		}

		private void NMItriggered()
		{
			//freeze button has been pressed
			gamelatchON = true;
			enabled = true;
		}
	};
	private final int PRG = 0, OFF = 1, ON = 2;
	private boolean gamelatchON, NMIlogicON;
	private int mode = OFF;

	public Expert(C64memory memory)
	{
		super(memory);
		NMI = memory.maincpu.NMI;
		NMInumber = NMI.getStateNumber();
		CARTROM = memory.crt.get_bank(0);
		// Offsets $2000 and $6000 reach $A000 and $E000; for example, $8123 is copied to $A123 and
		// $E123.
		for (int adlo = 0x8000; adlo < 0xA000; adlo++)
		{
			//mirror $8000-$9FFF to $A000 and $E000
			CARTROM[adlo + 0x6000] = CARTROM[adlo + 0x2000] = CARTROM[adlo];
		}
	}

	@Override
	public JMenuItem[] custom_menu()
	{
		JMenuItem[] menuitems = new JMenuItem[5];
		menuitems[0] = menu_item("Reset", reset_expert, true);
		menuitems[1] = menu_item("PRG", modePRG, true);
		menuitems[2] = menu_item("OFF", modeOFF, true);
		menuitems[3] = menu_item("ON", modeON, true);
		menuitems[4] = menu_item("ESM", trigger_NMI, true);

		return menuitems;
	}

	private final Support_Cycle reset_expert = new Support_Cycle()
	{
		public void execute()
		{
			resetexpert();
		}
	};
	private final Support_Cycle modePRG = new Support_Cycle()
	{
		public void execute()
		{
			mode = PRG;
			gamelatchON = true;
			enabled = false;
			NMIlogicON = false;
		}
	};
	private final Support_Cycle modeON = new Support_Cycle()
	{
		public void execute()
		{
			mode = ON;
			gamelatchON = false;
			enabled = false;
			NMIlogicON = true;
		}
	};
	private final Support_Cycle modeOFF = new Support_Cycle()
	{
		public void execute()
		{
			mode = OFF;
			gamelatchON = false;
			enabled = false;
			NMIlogicON = false;
		}
	};
	private final Support_Cycle trigger_NMI = new Support_Cycle()
	{
		public void execute()
		{
			if (mode == ON)
				NMI.trigger();
		}
	};

	protected void reset_freeze()
	{
		NMI.setstate(NMInumber);
	}

	public void writeIO1()
	{
		if (enabled)
			gamelatchON = false;
	}

	public void readIO1()
	{
		if (enabled)
			gamelatchON = false;
		//Expert treats DE00 as Open Bus when Reading!
		memory.data = 0x00;
	}

	public void CRTwrite()
	{
		writecartram();
	}

	public void CRTwriteULTIMAX()
	{
		if ((memory.cpu.AB & 0xE000) == 0x8000)
			writecartram();
	}

	/**
	 * Masking with $9FFF folds $E123 to $8123, and adding $6000 gives $E123 back, so both copies
	 * receive the byte.
	 */
	private void writecartram()
	{
		//Write to both RAM areas
		CARTROM[memory.cpu.AB & 0x9FFF] = CARTROM[(memory.cpu.AB & 0x9FFF) + 0x6000] = memory.data;
	}

	/**
	 * ON also resets the CPU, PRG only enables, and OFF clears both enabled and the latch; the
	 * configuration is rebuilt in every case.
	 */
	private void resetexpert()
	{
		if (mode == ON)
		{
			enabled = true;
			gamelatchON = true;//Expert Simulation Mode
			memory.cpu.reset();
		}
		else if (mode == PRG)
		{
			enabled = true;
		}
		else
		{
			enabled = false;
			gamelatchON = false;
		}
		memory.bank.changeMemConfig();
	}

	public void reset()
	{
		c64bank = memory.bank;
		memory.bank = expertmap;
	}

	public void eject()
	{
		NMI.disconnect(NMInumber);
	}
}
