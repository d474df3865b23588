/*
 * Manages the C64 cartridge slot, which holds a CRT image, the REU, the CP/M cartridge or nothing,
 * and rebuilds the Cartridge menu on every change. Loading a CRT runs init_cart and then a hard
 * reset; get_cart picks a Cartridge subclass by the CRT type code. The REU and CP/M toggles go
 * through insert, which first ejects whatever is present, so only one cartridge is active at a
 * time. Menu actions run with the clock stopped through stop_and_execute.
 */
package model.commodore64.cartridge;

import common.Integrated_Circuit;
import common.Support_Cycle;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import model.commodore64.C64memory;

public class C64_Cartridge extends Integrated_Circuit {
	private final File_loader file_loader;
	/**
	 * A single plain Cartridge, reused whenever the slot is empty.
	 */
	private final Cartridge no_cartridge;
	private Cartridge cartridge;
	public boolean reu_inserted;
	public boolean cpm_inserted;
	/**
	 * insert_reu and insert_cpm are one-shot requests that insert reads and clears.
	 */
	private boolean insert_reu;
	private boolean insert_cpm;
	/**
	 * True only while a CRT image of a recognised type is plugged in.
	 */
	private boolean inserted;
	private final C64memory memory;
	public final JMenu menu;
	private final Cartridge reu_cart;
	public final CPM cpm;

	public C64_Cartridge(C64memory m) {
		memory = m;
		reu_cart = new REU_cartridge(m);
		cpm = new CPM(m);
		menu = new JMenu("Cartridge");
		cartridge = no_cartridge = new Cartridge(m);
		m.crt.action_on_load = new Support_Cycle() {
			@Override
			public void execute() {
				init_cart.execute();
				m.hard_reset();
			}

		};
		// Starts with an empty CRT: type -1, and both EXROM and GAME true.
		m.crt.eject();
		file_loader = new File_loader(new File_format[] { m.crt }, "", new File("./cartridge"));
	}

	public final Support_Cycle init_cart = new Support_Cycle() {
		@Override
		public void execute() {
			get_cart();
			cartridge.EXROM = memory.crt.EXROM;
			cartridge.GAME = memory.crt.GAME;
		}
	};
	
	private void get_cart() {
		reu_inserted = false;
		cpm_inserted = false;
		// The old cartridge is ejected before it is replaced; for CP/M this restores the main CPU
		// and the normal machine cycle.
		cartridge.eject();
		inserted = true;
		// Type codes not listed, such as 0x07 or -1 from an ejected image, fall to the default
		// branch. That branch also clears the CRT data, so the slot ends up empty.
		switch (memory.crt.type) {
		case 0x00:
			cartridge = new Cartridge(memory);
			break;
		case 0x01:
			cartridge = new Action_Replay(memory);
		 	break;
		case 0x02:
			cartridge = new KCS_Power_Cartridge(memory);
			break;
		case 0x03:
			cartridge = new Final_Cartridge_III(memory);
			break;
		case 0x04:
			cartridge = new Simons_Basic(memory);
			break;
		case 0x05:
			cartridge = new Ocean_Type_1(memory);
			break;
		case 0x06:
			cartridge = new Expert(memory);
			break;
		case 0x08:
			cartridge = new Super_Games(memory);
			break;
		case 0x0A:
			cartridge = new Epyx_FastLoad(memory);
			break;
		case 0x0D:
			cartridge = new Final_Cartridge_I(memory);
			break;
		case 0x0F:
			cartridge =	new Game_System(memory);
			break;
		case 0x11:
			cartridge =	new Dinamic(memory);
			break;
		case 0x12:
			cartridge =	new Zaxxon(memory);
			break;
		case 0x13:
			cartridge =	new Magic_Desk(memory);
			break;
		case 0x20:
			cartridge =	new EasyFlash(memory);
			break;
		case 0x2D:
			cartridge = new Freeze_Frame(memory);
			break;
		case 0x2E:
			cartridge = new Freeze_Machine(memory);
			break;
		default:
			inserted = false;
			cartridge = no_cartridge;
			memory.crt.eject();
		}
		memory.cartridge = cartridge;
		cartmenu();
	}

	public Cartridge init() {
		cartmenu();
		return cartridge;
	}

	/**
	 * Always clears the CRT and ejects the current cartridge, then fits the REU or CP/M if
	 * requested, or leaves the slot empty. For example, pressing the REU toggle while the REU is
	 * in sets insert_reu to false, so the slot ends up empty.
	 */
	private void insert() {
		memory.crt.eject();
		reu_inserted = false;
		cpm_inserted = false;
		cartridge.eject();
		if (insert_reu) {
			insert_reu = false;
			reu_inserted = true;
			cartridge = reu_cart;
		}
		else if (insert_cpm) {
			insert_cpm = false;
			cpm_inserted = true;
			cartridge = cpm;
			// The Z80 shares the main CPU's breakpoint handler.
			cpm.cpu.e_breakpoint = memory.cpu.e_breakpoint;
		}
		else {
			inserted = false;
			memory.cartridge = cartridge = no_cartridge;
		}
		cartmenu();
		cartridge.EXROM = memory.crt.EXROM;
		cartridge.GAME = memory.crt.GAME;
		memory.hard_reset();
		memory.cartridge = cartridge;
	}

	private void cartmenu() {
		menu.removeAll();
		menu.add(file_loader.load);
		menu.add(menu_item((reu_inserted ? "Eject" : "Insert") + " REU", enable_reu, true));
		menu.add(menu_item((cpm_inserted ? "Eject" : "Insert") + " CPM", enable_cpm, true));
		// Custom entries and the eject entry appear only for a CRT or the REU; CP/M is removed
		// through its own toggle.
		if (inserted || reu_inserted) {
			menu.addSeparator();
			JMenuItem[] custom = cartridge.custom_menu();
			for (JMenuItem m : custom)
				menu.add(m);
			menu.add(menu_item("Eject " + memory.crt.name, eject, true));
		}
		// idle_address is refreshed on every menu rebuild, so the main CPU follows the current
		// cartridge.
		memory.maincpu.idle_address = cartridge.idle_address();
	}

	public final Support_Cycle enable_reu = new Support_Cycle() {
		@Override
		public void execute() {
			insert_reu = !reu_inserted;
			inserted = false;
			insert();
		}
	};

	private final Support_Cycle enable_cpm = new Support_Cycle() {
		@Override
		public void execute() {
			insert_cpm = !cpm_inserted;
			inserted = false;
			insert();
		}
	};

	/**
	 * With no request pending, insert leaves the slot empty.
	 */
	public final Support_Cycle eject = new Support_Cycle() {
		@Override
		public void execute() {
			insert();
		}
	};

	public void hardreset() {
		cartridge.hardreset();
	}

	public void reset() {
		cartridge.EXROM = memory.crt.EXROM;
		cartridge.GAME = memory.crt.GAME;
		cartridge.reset();
	}

	@Override
	public void snapshot() {
		// EXROM and GAME are saved first because get_cart and crt.init reload them from the CRT
		// header; they are put back at the end.
		boolean EXROM = cartridge.EXROM;
		boolean GAME = cartridge.GAME;

		// The image size, a zero placeholder and the current bank are handled in this order, and
		// the returned values are used as the restored ones.
		int loadcartsize = snapshot(DWORD, memory.crt.buffer.length);
		snapshot(DWORD, 0);
		int current_bank = snapshot(BYTE, cartridge.current_bank);

		// The image buffer is reallocated only when the restored size differs from the current
		// one.
		if (loadcartsize != memory.crt.buffer.length) {
			memory.crt.buffer = new int[loadcartsize];
		}
		snapshot(memory.crt.buffer);
		memory.crt.init(memory.crt.buffer);
		get_cart();
		cartridge.switch_bank(current_bank);
		cartridge.snapshot();
		cartridge.EXROM = EXROM;
		cartridge.GAME = GAME;
		memory.bank.changeMemConfig();
	}

	private JMenuItem menu_item(String title, final Support_Cycle execute, final boolean restart) {
		JMenuItem item = new JMenuItem(title);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Each menu action runs with the clock stopped; restart says whether the clock
				// starts again afterwards.
				memory.clock_signal.stop_and_execute(execute, restart);
			}
		});
		return item;
	}
}
