/*
 * Starts a C64 with command-line arguments and drives it from the test thread, frame by frame,
 * with no clock thread. Each test builds a file in a temporary folder as a byte array: a BASIC
 * program, a .d64 disk, a .t64 tape or a .crt cartridge. It opens that file as a user would, or
 * passes it as an argument, then runs frames until the code inside writes its value to $C000.
 * Frames left open are disposed after each test.
 */
package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.VDU;

class StartC64Test {

	@TempDir
	Path dir;

	/**
	 * Each test builds its own machine, and tests that build several call close() in between.
	 */
	private C64 c64;

	/* the C64 as StartC64 joins it, its clock run here frame by frame, without sound, not in real time */
	static class C64 extends StartC64 {
		C64(String... args) {
			super(args);
			mem.sid_chip.start(false);
		}

		/**
		 * Left empty, so the machine moves only when run_until executes a clock cycle on the test
		 * thread.
		 */
		@Override
		protected void start_clock() {
		}

		/* runs frames until the condition holds and no keys are being typed, at most max frames */
		boolean run_until(BooleanSupplier condition, int max) {
			// The loop goes on while autoinput is true even after the condition holds, so typed
			// text is finished before returning. The result reflects only the condition, so false
			// means max frames passed without it.
			for (int f = 0; f < max && !(condition.getAsBoolean() && !mem.keyboard.autoinput); f++) {
				clock_signal.running = true;
				clock_signal.clock_cycle.execute();
			}
			return condition.getAsBoolean();
		}

		/**
		 * Both shows and marked allow at most 100 frames.
		 */
		boolean shows(String text) {
			return run_until(() -> screen().contains(text), 100);
		}

		boolean marked(int value) {
			return run_until(() -> mem.ram[0xc000] == value, 100);
		}

		/**
		 * Reads the 1000 screen codes at $0400 as 25 lines of 40. Masking with 0x7f drops bit 7,
		 * and codes below 0x20 are raised by 0x40, so screen code 1 reads as 'A' while 0x20 stays
		 * a space.
		 */
		String screen() {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 1000; i++) {
				int c = mem.ram[0x400 + i] & 0x7f;
				s.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 40 == 39 ? "\n" : "");
			}
			return s.toString();
		}

		void key(int code, int modifiers) {
			// The event comes from the emulator window's frame and goes straight to keyPressed; no
			// release follows.
			KeyEvent e = new KeyEvent(((VDU) vdu).frame, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
			mem.keyboard.keyPressed(e);
		}

		void alt(int code) {
			// ALT is pressed alone first, then the key with ALT_DOWN_MASK set.
			key(KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK);
			key(code, KeyEvent.ALT_DOWN_MASK);
		}
	}

	@AfterEach
	void close() {
		for (Frame frame : Frame.getFrames()) frame.dispose();
	}

	/* a program whose BASIC line is 10 SYS2061: it writes value to $C000 and the border */
	private static int[] program(int load_address, int value) {
		// The load address comes first, low byte first, then the BASIC line. Code starts at file
		// index 14, which at load address $0801 lands at $0801 + 12 = $080D = 2061. The value byte
		// at index 15 lands at $080E.
		return new int[] { load_address & 0xff, load_address >> 8, 0x0b, 0x08, 0x0a, 0x00, 0x9e, '2', '0', '6', '1', 0, 0, 0,
				0xa9, value, 0x8d, 0x00, 0xc0, 0x8d, 0x20, 0xd0, 0x60 };
	}

	private File write(String name, int[] data) throws IOException {
		byte[] bytes = new byte[data.length];
		// The cast keeps the low 8 bits, so values above 0x7f become negative bytes with the same
		// bits.
		for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
		return Files.write(dir.resolve(name), bytes).toFile();
	}

	private void open(File file) {
		c64.open_file.check_suffix(file);
		c64.open_file.load(true);
	}

	@Test
	void starts_with_the_banner_and_READY_echoes_typed_keys_and_answers_an_unknown_line_with_an_error() {
		c64 = new C64();
		assertTrue(c64.shows("READY."));
		assertTrue(c64.screen().startsWith("**** Z64K STAND-IN C64 ROM ****"));
		c64.mem.keyboard.initautoinput("hello;E");
		assertTrue(c64.shows("?SYNTAX ERROR"), c64.screen());
		assertTrue(c64.screen().contains("HELLO:"));
	}

	@Test
	void a_prg_opened_or_given_as_argument_loads_and_runs_and_load_prg_only_loads() throws IOException {
		File prg = write("one.prg", program(0x0801, 1));
		c64 = new C64(prg.getPath());
		assertTrue(c64.marked(1));
		assertTrue(c64.screen().contains("RUN:"));
		// Cleared so that the next marked(2) can only pass through the second program.
		c64.mem.ram[0xc000] = 0;
		open(write("two.prg", program(0x0801, 2)));
		assertTrue(c64.marked(2));
		// loaders[0] only loads: $C000 keeps 2 through 30 frames, while $080E shows that the first
		// file landed.
		c64.loaders[0].check_suffix(prg);
		c64.loaders[0].load(true);
		assertFalse(c64.run_until(() -> c64.mem.ram[0xc000] != 2, 30));
		assertEquals(1, c64.mem.ram[0x080e]);
	}

	/* byte offset of a sector in a 35 track .d64 image */
	private static int offset(int track, int sector) {
		int blocks = 0;
		// Tracks 1–17 have 21 sectors, 18–24 have 19, 25–30 have 18, and 31–35 have 17. For
		// example, offset(18, 0) = 17 × 21 = 357 blocks × 256 = 91392.
		for (int t = 1; t < track; t++) blocks += t < 18 ? 21 : t < 25 ? 19 : t < 31 ? 18 : 17;
		return (blocks + sector) * 256;
	}

	private static Component focusable(Container container) {
		for (Component c : container.getComponents()) {
			if (c.getKeyListeners().length > 0) return c;
			// A container whose subtree has a listener is searched a second time to return the
			// match.
			if (c instanceof Container && focusable((Container) c) != null) return focusable((Container) c);
		}
		return null;
	}

	private static void press(Component component, int... keys) {
		for (int key : keys) {
			// Only the first key listener gets each press, and no releases are sent.
			component.getKeyListeners()[0].keyPressed(new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		}
	}

	@Test
	void a_d64_opened_runs_its_first_file_and_its_directory_loads_with_enter_and_space() throws IOException {
		// 174848 = 683 × 256, and 357 + 7 × 19 + 6 × 18 + 5 × 17 = 683 sectors over 35 tracks.
		int[] image = new int[174848];
		int bam = offset(18, 0), entries = offset(18, 1);
		image[bam] = 18; image[bam + 1] = 1; image[bam + 2] = 0x41;
		image[entries + 1] = 0xff;
		int[][] files = { program(0x0801, 1), program(0x1001, 2) };
		for (int f = 0; f < files.length; f++) {
			// Entries lie 32 bytes apart, and entry f points to track f + 1, sector 0, where its
			// data is copied.
			int entry = entries + f * 32, sector = offset(f + 1, 0);
			image[entry + 2] = 0x82; image[entry + 3] = f + 1;
			for (int i = 0; i < 16; i++) image[entry + 5 + i] = i == 0 ? 'A' + f : 0xa0;
			image[entry + 30] = 1;
			// Byte 0 stays 0, so byte 1 is the last used index: data starts at index 2, so a
			// 23-byte program gives 24.
			image[sector + 1] = 1 + files[f].length;
			System.arraycopy(files[f], 0, image, sector + 2, files[f].length);
		}
		c64 = new C64();
		open(write("disk.d64", image));
		assertTrue(c64.marked(1));

		Frame directory = null;
		// Finds the directory window by title among visible frames; ALT+8 hides it, then shows it
		// again.
		for (Frame frame : Frame.getFrames()) if (frame.isVisible() && frame.getTitle().startsWith("DRIVE 8")) directory = frame;
		c64.alt(KeyEvent.VK_8);
		assertFalse(directory.isVisible());
		c64.alt(KeyEvent.VK_8);
		assertTrue(directory.isVisible());

		Component canvas = focusable(directory); // no file is selected at first
		press(canvas, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_SPACE);
		assertTrue(c64.marked(2)); // loaded at the BASIC start, not at its own $1001
		press(canvas, KeyEvent.VK_UP, KeyEvent.VK_ENTER);
		assertTrue(c64.marked(1));
	}

	@Test
	void a_t64_opened_runs_its_first_file() throws IOException {
		int[] file = program(0x0801, 3);
		// The header and directory take 0x60 bytes; the program follows without its two
		// load-address bytes, which gives 0x60 + 21 bytes.
		int[] tape = new int[0x60 + file.length - 2];
		String signature = "C64 tape image file";
		for (int i = 0; i < signature.length(); i++) tape[i] = signature.charAt(i);
		tape[0x21] = 1; tape[0x22] = 1; tape[0x24] = 1; // version 1.0, one entry, used
		// One past the last byte: $0801 + 21 = $0816.
		int end = 0x0801 + file.length - 2;
		tape[0x40] = 1; tape[0x41] = 0x82; tape[0x42] = 0x01; tape[0x43] = 0x08;
		tape[0x44] = end & 0xff; tape[0x45] = end >> 8; tape[0x48] = 0x60;
		System.arraycopy(file, 2, tape, 0x60, file.length - 2);
		c64 = new C64();
		open(write("tape.t64", tape));
		assertTrue(c64.marked(3));
	}

	private File cartridge() throws IOException {
		int[] crt = new int[0x50 + 0x2000];
		String signature = "C64 CARTRIDGE   ";
		for (int i = 0; i < 16; i++) crt[i] = signature.charAt(i);
		// Header length 0x40, version 1, EXROM 0 and GAME 1.
		crt[0x13] = 0x40; crt[0x14] = 1; crt[0x18] = 0; crt[0x19] = 1;
		crt[0x40] = 'C'; crt[0x41] = 'H'; crt[0x42] = 'I'; crt[0x43] = 'P';
		// Packet length 0x2010 big-endian, load address high byte 0x80 ($8000), and ROM size
		// 0x2000; ROM data starts at 0x50.
		crt[0x46] = 0x20; crt[0x47] = 0x10; crt[0x4c] = 0x80; crt[0x4e] = 0x20;
		int[] rom = { 0x09, 0x80, 0x09, 0x80, 0xc3, 0xc2, 0xcd, 0x38, 0x30,
				0xa9, 7, 0x8d, 0x00, 0xc0, 0x8d, 0x20, 0xd0, 0x4c, 0x11, 0x80 };
		System.arraycopy(rom, 0, crt, 0x50, rom.length);
		return write("cart.crt", crt);
	}

	@Test
	void a_crt_opened_or_given_with_cartcrt_starts_at_reset_and_default_ejects_it() throws IOException {
		File crt = cartridge();
		c64 = new C64();
		assertTrue(c64.shows("READY."));
		open(crt);
		assertTrue(c64.marked(7));
		close();
		c64 = new C64("-cartcrt", crt.getPath());
		assertTrue(c64.marked(7));
		close();
		// With -default the cartridge does not start, so READY shows and $C000 never gets 7.
		c64 = new C64("-cartcrt", crt.getPath(), "-default");
		assertTrue(c64.shows("READY."));
		assertNotEquals(7, c64.mem.ram[0xc000]);
	}

	@Test
	void hard_and_soft_reset_and_alt_r_restart_the_machine_and_only_hard_clears_ram() throws IOException {
		c64 = new C64(write("one.prg", program(0x0801, 1)).getPath());
		assertTrue(c64.marked(1));
		// A soft reset keeps RAM, so $C000 still holds 1 once READY returns.
		c64.mem.soft_reset.execute();
		assertTrue(c64.run_until(() -> !c64.screen().contains("RUN:"), 10));
		assertTrue(c64.shows("READY."));
		assertEquals(1, c64.mem.ram[0xc000]);
		c64.mem.keyboard.initautoinput("x;E");
		assertTrue(c64.shows("X:"));
		c64.alt(KeyEvent.VK_R);
		assertTrue(c64.run_until(() -> !c64.screen().contains("X:"), 10));
		assertTrue(c64.shows("READY."));
		// Only the hard reset clears RAM, so $C000 loses the 1.
		c64.mem.reset.execute();
		assertNotEquals(1, c64.mem.ram[0xc000]);
		assertTrue(c64.shows("READY."));
	}
}
