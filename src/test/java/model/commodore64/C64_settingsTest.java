/*
 * Drives one C64_machine through its Settings menu and the tabs of its settings window the way a
 * user clicks them, then reads the chips, the screen image and the saved files back to check that
 * each choice took. The machine is started once for the whole class and runs frame by frame, not
 * in real time, so state that one test leaves carries into the next; the tests click the chips
 * back to PAL, the new CIA and one drive after they change them. A VIC-II model change only takes
 * effect at the end of a frame, so cycles_per_line runs two frames before it reads the model. The
 * command-line options are passed straight to configure, and the program's exits are caught with
 * exit_status.
 */
package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.drive.disk.PSID;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.VDU;

class C64_settingsTest {

	/**
	 * One temporary folder shared by every test in the class. It holds the palette file and the
	 * two HVSC folders, and JUnit deletes it after the last test.
	 */
	@TempDir
	static Path dir;

	/**
	 * The single machine that all the tests drive. Anything a test changes is still set when the
	 * next test starts.
	 */
	private static C64_machine c64;

	@BeforeAll
	static void start() {
		c64 = new C64_machine();
		// Waits up to 200 frames for BASIC's READY. so that the menus and chips have finished
		// booting before any test clicks them.
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	@AfterAll
	static void close() {
		c64.close();
	}

	private static String text(String key) {
		// Menu labels are the program's own messages from VDU's bundle. Items are therefore found
		// by the same text the menu shows.
		return VDU.messages.getString(key);
	}

	/* the settings window opened on the tab of the Settings menu item, as the user opens it */
	private static Container tab(String key) {
		// Clicking the item opens the settings window on that item's tab. The tab is then read
		// back from the window's JTabbedPane instead of being searched for by name.
		c64.click(text("menu.settings"), text(key));
		JTabbedPane tabs = C64_machine.find(c64.settings_menu.frame, JTabbedPane.class);
		assertTrue(c64.settings_menu.frame.isVisible());
		return (Container) tabs.getSelectedComponent();
	}

	private static void click(Container tab, String label) {
		// Takes the first button under the tab, searched depth first, whose text equals label. If
		// no button matches, button is null, and the click throws on the Swing thread; on_swing
		// turns that into an AssertionError.
		AbstractButton button = C64_machine.find(tab, AbstractButton.class, label);
		// Clicks on the Swing thread and waits until the button's listeners have returned.
		C64_machine.on_swing(() -> button.doClick());
	}

	private static int cycles_per_line() {
		// The condition never holds, so the run uses its whole budget of two frames, and its
		// result is ignored.
		c64.run_until(() -> false, 2); // the VIC-II changes its model at the end of a frame
		return c64.mem.vicii.model.cycles_per_line;
	}

	private static int tick_after(int ms) {
		// With the clock in real time, two readings taken 200 ms apart differ only if the clock
		// ran between them.
		C64_machine.sleep(ms);
		return c64.tick();
	}

	@Test
	void the_settings_menu_limits_speed_pauses_and_its_tabs_set_the_chips_the_screen_the_colours_and_the_devices() throws IOException {
		// The item toggles the limit, so two clicks leave it on, as it started. The real-time
		// check below then runs at normal speed.
		c64.click(text("menu.settings"), text("limitspeed"));
		assertFalse(c64.mem.clock_signal.limit_speed);
		c64.click(text("menu.settings"), text("limitspeed"));
		assertTrue(c64.mem.clock_signal.limit_speed);

		c64.mem.clock_signal.start(); // the clock in real time, paused and started from the menu
		int before = c64.tick();
		assertTrue(tick_after(200) > before);
		c64.click(text("menu.settings"), text("pause"));
		// The wait comes before the reference reading so that the pause has taken hold; a running
		// clock could otherwise still advance past it.
		int paused = tick_after(200);
		assertEquals(paused, tick_after(200));
		c64.click(text("menu.settings"), text("pause"));
		assertTrue(tick_after(200) > paused);
		// A third click leaves the clock paused, which is the state that run_until and frames
		// expect.
		c64.click(text("menu.settings"), text("pause"));
		tick_after(200);

		// The three VIC-II models are told apart by cycles per line: 65 for 6567R8, 64 for
		// 6567R56A and 63 for 6569R3.
		Container chips = tab("menu.settings.chipset");
		click(chips, "6567R8 (NTSC)");
		assertEquals(65, cycles_per_line());
		click(chips, "6567R56A (old NTSC)");
		assertEquals(64, cycles_per_line());
		click(chips, "6569R3 (PAL)");
		assertEquals(63, cycles_per_line());
		click(chips, "6526 (old)");
		assertFalse(c64.mem.cia1.newCIA);
		// With the old model chosen, the first CIA's flag goes false while the second one's stays
		// true.
		assertTrue(c64.mem.cia2.newCIA);
		click(chips, "6526A (new)");
		assertTrue(c64.mem.cia1.newCIA);
		click(chips, "8580");
		assertEquals(1, c64.mem.sid.type);
		// Sets the SID back to the 6581 for the later tests. The 8580 above reads as type 1.
		click(chips, "6581");
		click(chips, text("double"));
		assertEquals(2, c64.mem.clock_signal.multiplier);
		click(chips, text("normal"));
		assertEquals(1, c64.mem.clock_signal.multiplier);

		@SuppressWarnings("unchecked")
		JComboBox<String> second_sid = C64_machine.find(chips, JComboBox.class);
		C64_machine.on_swing(() -> second_sid.setSelectedItem("$DE00"));
		// POTX is set inside the second SID itself. Mapped at $DE00, its register at offset $19 is
		// read at $DE19 and stored to $C000. The first SID's POTX at $D419 goes to $C001, and run
		// adds the code that sets $C0FF when the reads are done.
		c64.mem.sid2.POTX = 0x42;
		assertTrue(c64.run(50, 0xad, 0x19, 0xde, 0x8d, 0x00, 0xc0, 0xad, 0x19, 0xd4, 0x8d, 0x01, 0xc0)); // LDA $DE19, LDA $D419
		assertEquals(0x42, c64.mem.ram[0xc000]); // the 2nd SID's POTX
		// The first SID's POTX, read into $C001, gives $FF here.
		assertEquals(0xff, c64.mem.ram[0xc001]);
		C64_machine.on_swing(() -> second_sid.setSelectedItem("Disabled"));
		// Choosing Disabled turns the second SID's enabled flag off.
		assertFalse(c64.mem.sid2.enabled);

		Container screen = tab("menu.settings.screen");
		click(screen, text("single"));
		assertEquals(1, VDU.expand);
		click(screen, text("double"));
		assertEquals(2, VDU.expand);
		click(screen, "Weaving"); // the woven frame, its two fields line by line, is shown whole
		assertTrue(c64.run(50, 0xa9, 0x02, 0x8d, 0x20, 0xd0)); // LDA #2, STA $D020: a red border
		// Two more frames on this thread, so that both fields drawn after the border change are in
		// the image shown.
		c64.frames(2);
		BufferedImage shown = (BufferedImage) ((ImageIcon) c64.vdu.dimg_label.getIcon()).getImage();
		// Both pixels lie in the middle column, two rows in from the top and from the bottom edge.
		// Both are border pixels and match only if both ends of the woven frame show the same
		// border.
		int x = shown.getWidth() / 2;
		assertEquals(shown.getRGB(x, 2), shown.getRGB(x, shown.getHeight() - 3)); // the border at the top and at the bottom
		click(screen, "None");
		// After weaving is turned off, $0E is written to $D020 to set the border again.
		assertTrue(c64.run(50, 0xa9, 0x0e, 0x8d, 0x20, 0xd0));

		Container colours = tab("menu.settings.colours");
		click(colours, "Pepto_PAL");
		assertEquals("Pepto_PAL", c64.mem.vicii.palettes[c64.mem.vicii.current_palette].name);
		// Colour 6 of Pepto_PAL is read as R, G, B and a fourth value of 0.
		assertArrayEquals(new int[] { 0x35, 0x28, 0x79, 0 }, c64.mem.vicii.palettes[c64.mem.vicii.current_palette].rgb[6]);
		String[] vpl = new String[17];
		vpl[0] = "# a palette of greys";
		// Colour c becomes the grey c*16 in hex on each of its three channels. Colour 6, for
		// example, gives the line "60 60 60 00", which is the value checked below.
		for (int c = 0; c < 16; c++) vpl[c + 1] = String.format("%02X %02X %02X 00", c * 16, c * 16, c * 16);
		File file = Files.write(dir.resolve("grey.vpl"), Arrays.asList(vpl)).toFile();
		AbstractButton load = C64_machine.find(colours, AbstractButton.class, "load custom");
		// Posted without waiting, so this thread stays free to find the file chooser that the
		// button opens and to approve the file in it.
		javax.swing.SwingUtilities.invokeLater(() -> load.doClick());
		C64_machine.choose(file);
		// The loaded palette is added as the last entry of palettes and becomes the current one.
		assertEquals(c64.mem.vicii.palettes.length - 1, c64.mem.vicii.current_palette);
		assertArrayEquals(new int[] { 0x60, 0x60, 0x60, 0 }, c64.mem.vicii.palettes[c64.mem.vicii.current_palette].rgb[6]);
		// Puts the default palette back for the later tests.
		click(colours, "Default");

		Container devices = tab("menu.settings.devices");
		click(devices, "2");
		assertEquals(2, c64.mem.number_of_drives);
		click(devices, "c1571");
		// The 1571 is entry 1 of the first drive's models, and choosing it makes that same object
		// the current model.
		assertSame(c64.mem.fd_drive[0].drive_model[1], c64.mem.fd_drive[0].current_drive_model);
		click(devices, "c1541");
		// Drive model and count go back to the 1541 and one drive, the setup the other tests
		// expect.
		click(devices, "1");
		assertEquals(1, c64.mem.number_of_drives);
		// After the device changes, BASIC's READY. must still be, or again be, on the screen
		// within 10 frames.
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 10));
	}

	@Test
	void the_first_frame_of_the_vic_ii_model_chosen_clears_the_rows_below_it() {
		Container chips = tab("menu.settings.chipset");
		click(chips, "6569R3 (PAL)");
		cycles_per_line();
		// Keeps the PAL model's pixel buffers, which hold the image shown while PAL was last
		// chosen.
		byte[][] pal = c64.mem.vicii.model.pixel_buffers;
		click(chips, "6567R8 (NTSC)");
		cycles_per_line();
		// Filling the old PAL buffers with 1 marks every pixel as left over from before the
		// switch.
		for (byte[] b : pal) Arrays.fill(b, (byte) 1); // the image shown before
		click(chips, "6569R3 (PAL)");
		// At 312 lines of 63 cycles, one PAL frame is 19656 cycles, so twice that runs the rest of
		// the NTSC frame and then a whole PAL frame.
		for (int c = 0; c < 2 * 312 * 63; c++) c64.mem.vicii.support_cycle.execute(); // the frame left, and PAL's first
		// 63 cycles at 8 pixels each make a PAL row 504 pixels wide.
		int line = 63 * 8;
		for (byte[] b : pal) {
			int left = 0;
			for (int i = b.length - line; i < b.length; i++) left += b[i] == 1 ? 1 : 0;
			// A count of 0 means the last row was redrawn and 504 means it was left whole.
			// Anything between would mean a partly stale row.
			assertTrue(left == 0 || left == line, left + " pixels left of the last row");
		}
	}

	@Test
	void setup_saves_the_configuration_that_the_next_start_reads_and_jinput_without_a_gamepad_keeps_the_keyboard_joystick() throws IOException {
		// A small HVSC tree with a Songlengths.txt of two entries, each an MD5 fingerprint and the
		// lengths of its songs.
		File hvsc = dir.resolve("HVSC").toFile(), documents = new File(hvsc, "DOCUMENTS");
		documents.mkdirs();
		Files.write(new File(documents, "Songlengths.txt").toPath(), Arrays.asList("[Database]", "; /A/One.sid",
				"0123456789abcdef0123456789abcdef=1:30 0:45", "; /B/Two.sid", "fedcba9876543210fedcba9876543210=2:10"));
		// The configuration file lives in C64/default.cfg under the working folder. Whether that
		// folder existed beforehand is recorded so that finally removes only what this test
		// created.
		File defaults = new File("C64"), cfg = new File(defaults, "default.cfg");
		boolean existed = defaults.exists();
		boolean[] libraries = new boolean[8];
		String[] names = { "jinput-dx8.dll", "jinput-dx8_64.dll", "jinput-raw.dll", "jinput-raw_64.dll", "jinput-wintab.dll",
				"libjinput-linux.so", "libjinput-linux64.so", "libjinput-osx.jnilib" };
		// Notes which JInput native libraries are already present, so that those the install
		// writes can be deleted afterwards and the others kept.
		for (int l = 0; l < names.length; l++) libraries[l] = new File(names[l]).exists();
		try {
			Container setup = tab("menu.settings.setup");
			AbstractButton folder = C64_machine.find(setup, AbstractButton.class, "HVSC directory");
			// Posted without waiting, so that choose can find the folder chooser and approve the
			// folder from this thread.
			javax.swing.SwingUtilities.invokeLater(() -> folder.doClick());
			C64_machine.choose(hvsc);
			assertTrue(PSID.HVSC_installed);
			// Choosing the folder reads its song lengths, which gives one fingerprint for each of
			// the two entries.
			assertEquals(2, PSID.fingerprints.size());

			Container chips = tab("menu.settings.chipset");
			click(chips, "6567R8 (NTSC)");
			click(chips, "6526 (old)");
			assertEquals(65, cycles_per_line());
			setup = tab("menu.settings.setup");
			// Switches Save on Exit on before saving, so the saved file records it as true.
			click(setup, "Save on Exit");
			click(setup, text("save"));
			String saved = new String(Files.readAllBytes(cfg.toPath()));
			// The saved lines must appear in this order: the VIC-II model, both CIAs, and then the
			// flag.
			assertTrue(saved.contains("VICII_model=ntsc\nCIA1=old\nCIA2=new\nSave_on_exit=true"), saved);
			assertTrue(saved.contains("HVSC=" + hvsc.getAbsolutePath()), saved);

			// Changes every saved setting away from the file and clears the fingerprints. The
			// config call below can only pass by reading the file back.
			click(chips, "6569R3 (PAL)");
			click(chips, "6526A (new)");
			click(setup, "Save on Exit");
			PSID.fingerprints.clear();
			assertEquals(63, cycles_per_line());
			c64.settings_menu.config(); // as the next start does
			assertEquals(65, cycles_per_line());
			assertFalse(c64.mem.cia1.newCIA);
			assertTrue(((C64_settings) c64.settings_menu).save_on_exit.isSelected());
			// Reading the HVSC path back from the file loads the two fingerprints again.
			assertEquals(2, PSID.fingerprints.size());
			click(chips, "6569R3 (PAL)");
			click(chips, "6526A (new)");

			File other = dir.resolve("HVSC2").toFile(); // another HVSC, whose STIL still names a file of the first
			new File(other, "DOCUMENTS").mkdirs();
			Files.write(new File(other, "DOCUMENTS/Songlengths.txt").toPath(), Arrays.asList("[Database]", "; /B/Two.sid",
					"fedcba9876543210fedcba9876543210=2:10"));
			Files.write(new File(other, "DOCUMENTS/STIL.txt").toPath(), Arrays.asList("/A/One.sid", "   COMMENT: gone", "",
					"/B/Two.sid", "   TITLE: Two"));
			javax.swing.SwingUtilities.invokeLater(() -> folder.doClick());
			C64_machine.choose(other);
			// Only Two.sid has a song length in the second tree, so only its fingerprint is kept.
			// Its STIL text is the entry's indented lines, each ending in a newline.
			assertEquals("   TITLE: Two\n", PSID.fingerprints.get("fedcba9876543210fedcba9876543210").stil);

			click(setup, "Install JInput");
			// Without a gamepad, JInput counts as installed but not enabled. The device's item in
			// the port menu is greyed out, and port 2 of CIA1 keeps the keyboard joystick.
			assertTrue(c64.mem.joystick.installed);
			assertFalse(c64.mem.joystick.enabled);
			assertFalse(c64.mem.control_port_devices[1][2].isEnabled());
			assertSame(c64.mem.keyboard.joystick, c64.mem.cia1.PA.device[1]);
			assertTrue(C64_machine.find(setup, AbstractButton.class, "Reinstall JInput") != null);
		} finally {
			// Removes the configuration file, and also the folder and libraries that did not exist
			// before, even when an assertion has failed.
			cfg.delete();
			if (!existed) defaults.delete();
			for (int l = 0; l < names.length; l++) if (!libraries[l]) new File(names[l]).delete();
		}
	}

	@Test
	void the_command_line_options_set_the_machine_up_and_wrong_ones_are_refused() {
		C64_settings settings = (C64_settings) c64.settings_menu;
		// configure returns true when it accepts every option. Here -warp turns the speed limit
		// off, -sidenginemodel 257 gives both SIDs type 1, and -reu with -reusize 512 inserts the
		// REU.
		assertTrue(settings.configure(new String[] { "-ntsc", "-ciamodel", "0", "-sidenginemodel", "257", "-warp", "-reu", "-reusize", "512" }));
		assertFalse(c64.mem.clock_signal.limit_speed);
		assertEquals(65, cycles_per_line());
		assertFalse(c64.mem.cia1.newCIA);
		assertFalse(c64.mem.cia2.newCIA);
		assertEquals(1, c64.mem.sid.type);
		assertEquals(1, c64.mem.sid2.type);
		assertTrue(c64.mem.c64_cartridge.reu_inserted);
		assertTrue(settings.configure(new String[] { "-ntscold" }));
		assertEquals(64, cycles_per_line());
		// Going back to PAL, ciamodel 1 makes the CIAs new and sidenginemodel 256 gives SID type
		// 0. The speed limit and the REU are not undone by these options, so they are set back by
		// hand below.
		assertTrue(settings.configure(new String[] { "-pal", "-ciamodel", "1", "-sidenginemodel", "256" }));
		assertEquals(63, cycles_per_line());
		assertTrue(c64.mem.cia1.newCIA);
		assertEquals(0, c64.mem.sid.type);
		c64.mem.clock_signal.limit_speed(true);
		// The REU action toggles, so running it once takes out the REU that -reu inserted.
		c64.mem.c64_cartridge.enable_reu.execute();
		assertFalse(c64.mem.c64_cartridge.reu_inserted);
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));

		assertTrue(settings.configure(new String[] { "-debugcart" })); // the program's exits are caught on this thread
		// Behind the BASIC stub, this code stores $2A to $D7FF, the address the debug cartridge
		// watches.
		c64.mem.loadfile(C64_machine.program(0xa9, 0x2a, 0x8d, 0xff, 0xd7, 0x60), true, 0, true); // LDA #$2A, STA $D7FF
		// The frames run on this thread, so the exit that $D7FF causes is caught here, with status
		// $2A, which is 42.
		assertEquals(0x2a, C64_machine.exit_status(() -> c64.frames(100)));
		// Turns the debug cartridge off so that only the cycle limit can end the next run.
		c64.mem.debugcart = false;
		// The limit is 100000 cycles ahead. Ten PAL frames of about 19656 cycles each run well
		// past it, so the exit must come from the limit, with status 1.
		int limit = c64.tick() + 100000;
		assertTrue(settings.configure(new String[] { "-limitcycles", String.valueOf(limit) }));
		assertEquals(1, C64_machine.exit_status(() -> c64.frames(10)));
		// The run stops within 100 cycles of the limit.
		assertTrue(Math.abs(limit - c64.tick()) < 100, limit + " " + c64.tick());

		String[][] wrong = { { "-ciamodel", "2" }, { "-sidenginemodel", "6581" }, { "-reu", "-reusize", "256" },
				{ "-limitcycles", "many" }, { "-snapshot" }, { "-cartcrt" }, { "-8" } };
		String[] status = { "invalid CIA model number", "invalid SID model number", "Unsupported REU size",
				"invalid argument for limitcycle", "missing snapshot filename", "missing cartridge", "missing filename" };
		for (int w = 0; w < wrong.length; w++) {
			assertFalse(settings.configure(wrong[w]));
			assertEquals(status[w], settings.status);
		}
	}
}
