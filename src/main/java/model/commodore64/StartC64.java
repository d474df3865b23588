/*
 * Builds and runs a Commodore 64 on top of Motherboard. set_chips creates the C64memory, settings,
 * PSID player, file loaders, the clipboard-paste mouse action and the save-on-close handler. The
 * constructors then attach the drives, hard-reset memory, give the keyboard its matrix and the
 * CPU's NMI, and hand the monitor to the CP/M Z80 as its breakpoint before the clock starts.
 * Snapshots cover memory, the main CPU and the VIC-II, and post_snapshot rebuilds banking after a
 * restore.
 */
package model.commodore64;

import common.Motherboard;
import common.Support_Cycle;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.drive.disk.PRG;

import input.Mouse;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import output.VDU;

import tools.psidplayer.PSID_player;

public class StartC64 extends Motherboard {
	public C64memory mem;

	/**
	 * Eight rows of eight key characters, handed to the keyboard together with the main CPU's NMI
	 * line in both constructors.
	 */
	private final char[][] matrixC64 = {
			{ 'X', 'q', 'V', ' ', '2', 'C', '`', '1' },
			{ '/', 'U', '|', 'T', 'H', '\'', ']', 'L' },
			{ ',', '[', ';', '.', '=', 'l', 'p', '-' },
			{ 'n', 'o', 'k', 'm', '0', 'j', 'i', '9' },
			{ 'v', 'u', 'h', 'b', '8', 'g', 'y', '7' },
			{ 'x', 't', 'f', 'c', '6', 'd', 'r', '5' }, 
			{ 'S', 'e', 's', 'z', '4', 'a', 'w', '3' },
			{ 'D', 'O', 'N', 'M', 'P', 'R', 'E', 'B' } };

	public StartC64() {
		super(true);
		// mem is used straight after super(true), and in this class it is only assigned in
		// set_chips, so that method must already have run.
		mem.init_drives();
		memory.hard_reset();
		mem.keyboard.initialise(matrixC64, mem.maincpu.NMI);
		mem.c64_cartridge.cpm.cpu.e_breakpoint = mem.monitor;
		start_clock();
	}

	public StartC64(String[] args) {
		super(true);
		mem.init_drives();
		memory.hard_reset();
		mem.keyboard.initialise(matrixC64, mem.maincpu.NMI);
		mem.c64_cartridge.cpm.cpu.e_breakpoint = mem.monitor;
		// With command-line arguments the clock starts only if configure accepts them; otherwise
		// the settings status is printed and the process exits with code 1.
		if (settings_menu.configure(args))
			start_clock();
		else {
			System.out.println(settings_menu.status);
			System.exit(1);
		}
	}

	protected void start_clock() {
		clock_signal.start();
	}


	@Override
	public String getName() {
		return "c64";
	}

	@Override
	protected void set_chips() {
		snapshot.reset();
		// memory and mem are the same object: memory is the superclass-typed reference, and mem
		// reaches the C64-specific parts.
		memory = mem = new C64memory(clock_signal, true, vdu);
		C64_settings settings = new C64_settings(this);
		settings_menu = settings;
		mem.player = new PSID_player(mem, settings);
		prg = new PRG(memory);
		// This general loader accepts every supported image kind and loads automatically, while
		// loaders[0] below offers only PRG and SID.
		open_file = new File_loader(new File_format[] { prg, mem.player.sid, mem.fd_drive[0].d64,
		mem.fd_drive[0].directory.g64, mem.fd_drive[0].d71, mem.c1530.t64, mem.crt }, "", new File(""));
		open_file.auto_load = true;
		loaders = new File_loader[1];
		loaders[0] = new File_loader(new File_format[] { prg, mem.player.sid }, "prg", new File(""));
		mem.maincpu.reset();
		Mouse m = new Mouse(((VDU)vdu).frame);
		// A right click types the clipboard text into the machine through initautoinput; non-text
		// clipboard content raises UnsupportedFlavorException, which is only printed.
		m.action_on_right_click = new Support_Cycle() {
			@Override
			public void execute() {
				try {
					String data = (String) Toolkit
						.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
					mem.keyboard.initautoinput(data);
				}
				catch (UnsupportedFlavorException | IOException e) {
					e.printStackTrace();
				}
			}
		};
		mem.connect_mouse(m);
		init_snapshot();
		// The first drive's directory browser starts in the folder held in settings.directory[1].
		mem.fd_drive[0].directory.file_loader.directory = new File(settings.directory[1]);
		((VDU)vdu).frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The shutdown work is passed to clock_signal.execute_now instead of running in
				// the listener. It saves the configuration if that option is ticked, captures the
				// screen, creates the settings folder if missing, writes default.zsf and
				// default.png there, then disposes the window and exits with 0.
				Support_Cycle close = new Support_Cycle() {
					@Override
					public void execute() {
						if (settings.save_on_exit.isSelected())
							settings.save_configuration.actionPerformed(null);
						vdu.capture();
						File theDir = new File("." + File.separator + settings.dir());
						if (!theDir.exists()) {
							theDir.mkdir();
						}
						// Sets up the snapshot loader with the default.zsf path before
						// action_on_save writes it.
						snapshot.file_loader.check_suffix(new File(theDir + File.separator + "default.zsf"));
						snapshot.action_on_save.execute();
						VDU.writefile(new File(theDir + File.separator + "default.png"), vdu.screenshot);
						e.getWindow().dispose();
						System.exit(0);
					}
				};
				clock_signal.execute_now(close);
			}
		});
		((VDU)vdu).frame.setIconImage(vdu.get_icon("c64.png").getImage());
	}


	@Override
	protected int get_close_option() {
		return 0;
	}

	protected void init_snapshot() {
		snapshot.register("C64MEM", memory);
		snapshot.register("MAINCPU", mem.maincpu);
		snapshot.register("VIC-II", memory.video_chip);
		mem.register_snapshot(snapshot);
	}

	
	@Override
	protected void custom_menu() {
		vdu.addMenu(mem.c1530.menu());
		vdu.addMenu(mem.c64_cartridge.menu);
		vdu.addMenu(tools());
		settings_menu.init();
		vdu.addMenu(settings());
	}


	protected JMenu tools() {
		JMenu menu = new JMenu(VDU.messages.getString("menu.tools"));
		// Stores the monitor in mem so that other parts, such as the constructor's Z80 breakpoint,
		// reach it through mem.monitor.
		mem.monitor = monitor;
		menu.add(menu_item("Monitor", monitor, false));
		menu.add(menu_item("Assembler", new Support_Cycle() {
			@Override
			public void execute() {
				mem.assembler.setVisible(true);
			}
		}, true));
		menu.add(menu_item("SID panel", new Support_Cycle() {
			@Override
			public void execute() {
				mem.sid_chip.output.setsidpanel(true);
			}
		}, true));
		menu.add(menu_item("Testbench", testbench.enable, true));
		menu.add(menu_item("PSID player", mem.player.enable, true));
		return menu;
	}

	@Override
	protected void post_snapshot() {
		// After a restore, the VIC-II bank and the memory configuration are recomputed from the
		// restored state.
		mem.set_VICII_bank();
		mem.bank.changeMemConfig();
	}

	public static void main(final String[] args) {
		// Construction runs on the Swing event thread because it builds the frame and menus.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (args.length > 0)
					new StartC64(args);
				else
					new StartC64();
			}
		});
	}


	@Override
	public int get_clock_frequency() {
		return mem.vicii.model.get_frequency();
	}


	@Override
	public int get_accelerated_clock_frequency() {
		// With the CP/M cartridge in, the rate is tripled: a base frequency f gives 3f. This
		// matches CPM's cycle routine, which spends two of every three ticks on the Z80 and one on
		// the normal machine cycle.
		return mem.video_chip.model.get_frequency()
			* ((mem.c64_cartridge.cpm_inserted) ? 3 : 1);
	}


	@Override
	protected void custom_shortcuts() {
		mem.alt_key();
	}
}
