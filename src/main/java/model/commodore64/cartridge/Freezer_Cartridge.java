package model.commodore64.cartridge;

import common.Support_Cycle;
import common.pin.Master_Clock;

import javax.swing.JMenuItem;

import model.commodore64.C64memory;

/**
 * Base class for a freezer cartridge.  A specific freezer may define:-
 * 
 * protected void initfreeze() -  trigger the freeze switch
 * 
 * execfreeze() - determine any variation execution of freeze, for example freezing after an IRQ has triggered
 * reset_freeze() - reset freezers that maintain an NMI line as a result of the freeze button
 */
public class Freezer_Cartridge extends Cartridge
{
	private int freezecount;
	boolean freeze;

	Freezer_Cartridge(C64memory memory)
	{
		super(memory);
	}

	@Override
	public JMenuItem[] custom_menu()
	{
		JMenuItem[] menuitems = new JMenuItem[1];
		menuitems[0] = menu_item("Freeze", execute_freeze, true);
		return menuitems;
	}

	protected void initfreeze()
	{
	}

	void execfreeze()
	{
	}

	void reset_freeze()
	{
	}

	/**
	 * Initiate a freeze by scheduling the freezer cycle on the slow clock.
	 */
	final Support_Cycle execute_freeze = new Support_Cycle()
	{
		public void execute()
		{
			freeze = true;
			freezecount = 0;
			memory.slow_clock.schedule_cycle(freezer);
		}
	};

	private final Master_Clock.Support_Cycle_update freezer = memory.slow_clock.register_support_cycle(new Support_Cycle()
	{
		public void execute()
		{
			if (process())
				memory.slow_clock.schedule_cycle(freezer);
		}
	});

	/**
	 * Phase 1 . . . trigger the freeze switch
	 * Phase 2 . . . repeat execfreeze until the freeze completes, giving up after 20000 cycles
	 */
	private boolean process()
	{
		if (freezecount == 0)
		{
			initfreeze();
		}

		if (freezecount < 20000)
			execfreeze();

		else
		{
			System.out.println("FREEZE FAILED:" + freezecount);
			freeze = false;
			reset_freeze();
		}
		freezecount++;
		return freeze;
	}
}
