/*
 * Base model of a cartridge port. It holds the current ROM bank taken from memory.crt, answers ROM
 * reads by indexing that bank with the CPU address bus, and keeps the EXROM and GAME flags that
 * memory.bank.changeMemConfig reads. Subclasses override the empty I/O and write hooks to switch
 * banks or flags.
 */
package model.commodore64.cartridge;

import common.Integrated_Circuit;
import common.Support_Cycle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import model.commodore64.C64memory;

public class Cartridge extends Integrated_Circuit
{
	final C64memory memory;
	/**
	 * Current bank image, indexed directly by the full CPU address; switch_bank replaces it.
	 */
	public int CARTROM[];
	public boolean EXROM, GAME;
	int current_bank;

	public Cartridge(C64memory m)
	{
		memory = m;
		CARTROM = memory.crt.get_bank(0);
	}


	// I/0 memory accessors. Convert AB and DB as required, set RAM and EXROM GAME and recalc memory

	public void readIO1()
	{

	}

	public void readIO2()
	{

	}
	/**
	 * Default single-address reads hand back whatever memory.data already holds.
	 */
	public int readIO1(int address)
	{
		return memory.data;
	}

	public int readIO2(int address)
	{
		return memory.data;
	}
	

	public void writeIO1()
	{

	}

	public void writeIO2()
	{

	}

	public int CRTLO()
	{
		return CARTROM[memory.cpu.AB];
	}

	public int CRTHI()
	{
		return CARTROM[memory.cpu.AB];
	}

	public void CRTwriteULTIMAX()
	{
	}

	public void CRTwrite()
	{
		memory.updateRAM();
	}

	/**
	 * Keeps current_bank and CARTROM in step, so reads after the call see the new bank.
	 */
	void switch_bank(int i)
	{
		current_bank = i;
		CARTROM=memory.crt.get_bank(i);
	}

	public void hardreset()
	{

	}

	public void reset()
	{
		switch_bank(0);
	}
	
	public JMenuItem[] custom_menu()
	{
		return new JMenuItem[0];
	}

	/**
	 * Sets EXROM true and GAME false, then rebuilds the memory configuration so the new flags take
	 * effect.
	 */
	void ULTIMAX()
	{
		EXROM=true;
		GAME=false;
		memory.bank.changeMemConfig();
	}

	public void eject()
	{
		
	}
	public int idle_address()
	{
		return memory.idle_address();
	}
	
	JMenuItem menu_item(String name,final Support_Cycle sc,final boolean reset)
	{
		JMenuItem m=new JMenuItem(name);
		m.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				memory.clock_signal.stop_and_execute(sc, reset);
			}
		});
		return m;
	}


}
