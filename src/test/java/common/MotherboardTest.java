package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import model.commodore64.C64_machine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.VDU;

class MotherboardTest {

	@TempDir
	static Path dir;

	private static C64_machine c64;

	@BeforeAll
	static void start() {
		c64 = new C64_machine();
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	@AfterAll
	static void close() {
		c64.close();
	}

	private static void key(int code, int modifiers, boolean pressed) {
		KeyEvent e = new KeyEvent(c64.vdu.frame, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, modifiers, code,
				KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
		C64_machine.on_swing(() -> {
			if (pressed) c64.mem.keyboard.keyPressed(e); else c64.mem.keyboard.keyReleased(e);
		});
	}

	private static void alt(int code) {
		key(KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK, true);
		key(code, KeyEvent.ALT_DOWN_MASK, true);
		key(code, KeyEvent.ALT_DOWN_MASK, false);
		// Alt's release carries no modifier, as Alt is no longer down.
		key(KeyEvent.VK_ALT, 0, false);
	}

	private static int tick_after(int ms) {
		C64_machine.sleep(ms);
		return c64.tick();
	}

	/* the files, dropped on the screen as a file manager drops them */
	private static void drop(File... files) {
		DropTarget target = c64.vdu.dimg_label.getDropTarget();
		C64_machine.on_swing(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(100, 100),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			// Replaced so the drop needs no real drag in progress; only the file list flavor is
			// offered.
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return flavor.equals(DataFlavor.javaFileListFlavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(files);
					}
				};
			}
		}));
	}

	/* byte offset of a sector in a 35 track .d64 image */
	private static int offset(int track, int sector) {
		int blocks = 0;
		for (int t = 1; t < track; t++) blocks += t < 18 ? 21 : t < 25 ? 19 : t < 31 ? 18 : 17;
		return (blocks + sector) * 256;
	}

	@Test
	void a_dropped_prg_d64_or_crt_does_what_the_same_argument_does() throws IOException {
		File prg = C64_machine.write(dir.resolve("one.prg").toFile(), C64_machine.program(0xa9, 0x01, 0x8d, 0x00, 0xc0, 0x60));
		// Cleared first, so only the dropped program can make it 1.
		c64.mem.ram[0xc000] = 0;
		drop(prg);
		assertTrue(c64.run_until(() -> c64.mem.ram[0xc000] == 1, 100));

		// The whole 35 tracks: 357 + 7 × 19 + 6 × 18 + 5 × 17 = 683 blocks of 256 bytes.
		int[] image = new int[174848];
		int bam = offset(18, 0), entry = offset(18, 1);
		image[bam] = 18; image[bam + 1] = 1; image[bam + 2] = 0x41;
		image[entry + 1] = 0xff; image[entry + 2] = 0x82; image[entry + 3] = 1;
		for (int i = 0; i < 16; i++) image[entry + 5 + i] = i < 4 ? "DISK".charAt(i) : 0xa0;
		image[entry + 30] = 1;
		image[offset(1, 0) + 1] = 3;
		drop(C64_machine.write(dir.resolve("disk.d64").toFile(), image));
		assertTrue(c64.mem.fd_drive[0].directory.get_load_string(0).startsWith("load\"disk\",8"));
		assertTrue(c64.run_until(() -> c64.screen().contains("LOAD"), 200)); // typed as -8 types it

		// The ROM is copied from $50, after the CHIP header at $40.
		int[] crt = new int[0x50 + 0x2000];
		String signature = "C64 CARTRIDGE   ";
		for (int i = 0; i < 16; i++) crt[i] = signature.charAt(i);
		crt[0x13] = 0x40; crt[0x14] = 1; crt[0x19] = 1;
		crt[0x40] = 'C'; crt[0x41] = 'H'; crt[0x42] = 'I'; crt[0x43] = 'P';
		crt[0x46] = 0x20; crt[0x47] = 0x10; crt[0x4c] = 0x80; crt[0x4e] = 0x20;
		int[] rom = { 0x09, 0x80, 0x09, 0x80, 0xc3, 0xc2, 0xcd, 0x38, 0x30, 0xa9, 2, 0x8d, 0x00, 0xc0, 0x4c, 0x0e, 0x80 };
		System.arraycopy(rom, 0, crt, 0x50, rom.length);
		drop(C64_machine.write(dir.resolve("cart.crt").toFile(), crt));
		assertTrue(c64.run_until(() -> c64.mem.ram[0xc000] == 2, 100));
		// Ejected so the machine is back at READY for the tests after.
		c64.mem.c64_cartridge.eject.execute();
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	@Test
	void alt_keys_switch_full_screen_warp_pause_and_the_joystick_ports_right_click_types_and_page_up_is_restore() {
		c64.mem.ram[0xc000] = 0; // the first press since the start is taken too
		int[] nmi = { 0xee, 0x00, 0xc0, 0x40 }; // INC $C000, RTI
		for (int i = 0; i < nmi.length; i++) c64.mem.ram[0xc100 + i] = nmi[i];
		assertTrue(c64.run(100, 0xa9, 0x00, 0x8d, 0x18, 0x03, 0xa9, 0xc1, 0x8d, 0x19, 0x03)); // the NMI vector to $C100
		// Pressed twice, so the second NMI must count too, not only the first since the start.
		for (int restore = 1; restore <= 2; restore++) {
			key(KeyEvent.VK_PAGE_UP, 0, true);
			key(KeyEvent.VK_PAGE_UP, 0, false);
			final int count = restore;
			assertTrue(c64.run_until(() -> c64.mem.ram[0xc000] == count, 10));
		}

		// Kept so the second Alt+Enter is checked to give back whatever was full screen before.
		Window full_screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
		alt(KeyEvent.VK_ENTER);
		assertSame(c64.vdu.frame, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
		alt(KeyEvent.VK_ENTER);
		assertSame(full_screen, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());

		alt(KeyEvent.VK_W);
		assertFalse(c64.mem.clock_signal.limit_speed);
		alt(KeyEvent.VK_W);
		assertTrue(c64.mem.clock_signal.limit_speed);

		alt(KeyEvent.VK_PAUSE); // the clock runs
		int running = c64.tick();
		assertTrue(tick_after(200) > running);
		alt(KeyEvent.VK_PAUSE);
		// The first wait lets the clock come to rest; 200 ms more must then show no tick.
		int paused = tick_after(200);
		assertEquals(paused, tick_after(200));

		assertSame(c64.mem.keyboard.joystick, c64.mem.cia1.PA.device[1]); // numpad joystick in port 2
		alt(KeyEvent.VK_J);
		assertSame(c64.mem.keyboard.joystick, c64.mem.cia1.PB.device[1]); // now in port 1
		assertTrue(c64.mem.control_port_devices[0][1].isSelected());
		alt(KeyEvent.VK_J);
		assertSame(c64.mem.keyboard.joystick, c64.mem.cia1.PA.device[1]);

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("pasted\n"), null);
		Container screen = c64.vdu.frame.getContentPane();
		C64_machine.on_swing(() -> screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON3)));
		assertTrue(c64.run_until(() -> c64.screen().contains("PASTED"), 100));
	}

	private static int keys_down() {
		int down = 0;
		// A held key is a 0 bit in its row, so a row of $FD counts one.
		for (int row : c64.mem.keyboard.PA) down += Integer.bitCount(~row & 0xff);
		return down;
	}

	@Test
	void auto_typing_types_a_new_text_from_its_start_skips_a_character_without_a_key_and_leaves_the_commodore_key_up() {
		c64.mem.keyboard.initautoinput("zzzzzzzz"); // cut short by the next text, as Z is held down
		// Waits up to 500 frames, until ZZ shows and a key is still held, so the next text comes
		// mid-typing.
		for (int f = 0; f < 500 && (!c64.screen().contains("ZZ") || keys_down() == 0); f++) c64.frames(1);
		c64.mem.keyboard.initautoinput("a~b;\u00a3"); // no key types ~; the last character is typed with C=
		assertTrue(c64.run_until(() -> c64.screen().contains("AB:"), 100));
		key(KeyEvent.VK_A, 0, true);
		// Read while A is held: a count above one is a key the auto typing left down.
		int down = keys_down();
		key(KeyEvent.VK_A, 0, false);
		assertEquals(1, down); // A alone
		c64.mem.keyboard.initautoinput("E"); // RETURN ends the line for the tests after
		assertTrue(c64.run_until(() -> c64.screen().contains("?SYNTAX"), 100));
	}

	@Test
	void the_language_menu_relabels_the_menus_and_help_shows_about() {
		ResourceBundle english = VDU.messages;
		String[] locales = { "fr", "de", "it", "es", "sk", "tr", "en" };
		try {
			for (int l = 0; l < locales.length; l++) {
				JMenu language = (JMenu) c64.vdu.menuBar.getComponent(5);
				int item = l + 1 == locales.length ? 0 : l + 1; // English comes first in the menu
				C64_machine.on_swing(() -> language.getItem(item).doClick());
				// ResourceBundle doesn't override equals, so this holds only if VDU keeps the very
				// bundle that getBundle caches for this name.
				ResourceBundle messages = ResourceBundle.getBundle("Messages_" + locales[l]);
				assertEquals(messages, VDU.messages);
				String[] keys = { "menu.file", "menu.tools", "menu.settings", "language", "help" };
				int[] menus = { 0, 3, 4, 5, 6 };
				for (int k = 0; k < keys.length; k++)
					assertEquals(messages.getString(keys[k]), ((JMenu) c64.vdu.menuBar.getComponent(menus[k])).getText());
				JMenu settings = (JMenu) c64.vdu.menuBar.getComponent(4);
				assertEquals(messages.getString("limitspeed"), settings.getItem(0).getText());
				assertEquals(messages.getString("pause"), settings.getItem(1).getText());
				assertEquals(messages.getString("menu.settings.chipset"), settings.getItem(3).getText());
				JTabbedPane tabs = C64_machine.find(c64.settings_menu.frame, JTabbedPane.class);
				assertEquals(messages.getString("menu.settings.setup"), tabs.getTitleAt(4));
			}
		} finally {
			VDU.messages = english;
		}

		JMenu help = (JMenu) c64.vdu.menuBar.getComponent(6);
		// Uses invokeLater, not on_swing, so this thread isn't held while the dialog is up and can
		// look for it.
		SwingUtilities.invokeLater(() -> help.getItem(0).doClick());
		JOptionPane about = null;
		// Up to 500 polls of 10 ms, about 5 s.
		for (int i = 0; i < 500 && about == null; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()) about = C64_machine.find((JDialog) window, JOptionPane.class);
			C64_machine.sleep(10);
		}
		assertTrue(((String) about.getMessage()).contains("Copyright"));
		JOptionPane shown = about;
		C64_machine.on_swing(() -> SwingUtilities.getWindowAncestor(shown).dispose());
	}
}
