/*
 * End-to-end tests of a whole C128 as StartC128 assembles it. They cover the Z80-to-8502 boot,
 * typing, PRG, D71 and function-ROM loading, GO64, monitor commands, Alt-key toggles, the CP/M
 * cartridge and snapshots. One machine is created once, shared by every test, hard reset and run
 * to READY before each one, and its frames are disposed at the end. The test thread drives the
 * clock itself, one tick or one frame at a time. Results are read from screen RAM at $0400, from
 * the $0C00 byte that the test programs write, and from monitor output.
 */
package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Microprocessor;
import common.ROM;

import device.drive.cbm1571.CBM1571;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.VDU;

class StartC128Test {

	@TempDir
	Path dir;

	/**
	 * Static and shared, so a test that changes a setting must leave it as it found it for the
	 * tests after it.
	 */
	private static C128 c128;
	private static C128memory m;

	/* the C128 as StartC128 joins and starts it; its clock is then stopped and run here, without sound */
	static class C128 extends StartC128 {
		@Override
		protected void start_clock() {
			super.start_clock();
			// The latch only reaches zero when the clock runs the support cycle, so a zero count
			// proves the clock took the stop; after 60 one-second tries the assertion fails.
			CountDownLatch stopped = new CountDownLatch(1);
			try { // asked again while other requests to the clock take the place of this one
				for (int i = 0; i < 60 && stopped.getCount() > 0; i++) {
					clock_signal.stop_and_execute(new common.Support_Cycle() {
						@Override
						public void execute() {
							stopped.countDown();
						}
					}, false);
					stopped.await(1, TimeUnit.SECONDS);
				}
				assertEquals(0, stopped.getCount());
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			mem.sid_chip.start(false);
		}

		/* runs clock ticks until the condition holds, at most max */
		boolean tick_until(BooleanSupplier condition, int max) {
			for (int t = 0; t < max && !condition.getAsBoolean(); t++) {
				// The running flag is set before every execute: false here for single ticks, true
				// in run_until for whole frames.
				clock_signal.running = false;
				clock_signal.clock_cycle.execute();
			}
			return condition.getAsBoolean();
		}

		/* runs frames until the condition holds and no keys are being typed, at most max frames */
		boolean run_until(BooleanSupplier condition, int max) {
			// The loop also waits until autoinput has finished typing, but the returned value
			// checks only the condition.
			for (int f = 0; f < max && !(condition.getAsBoolean() && !mem.keyboard.autoinput); f++) {
				clock_signal.running = true;
				clock_signal.clock_cycle.execute();
			}
			return condition.getAsBoolean();
		}

		boolean shows(String text) {
			return run_until(() -> screen().contains(text), 150);
		}

		boolean marked(int value) {
			// $0C00 is where the code built by program() stores its value.
			return run_until(() -> mem.ram[0x0c00] == value, 150);
		}

		/* the 40-column screen as text */
		String screen() {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 1000; i++) {
				// Bit 7, the reverse-video bit, is dropped. Screen codes below $20 get $40 added,
				// so code 1 prints as 'A', and $20 to $3F already match ASCII. A newline follows
				// every 40th character, giving 25 rows.
				int c = mem.ram[0x400 + i] & 0x7f;
				s.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 40 == 39 ? "\n" : "");
			}
			return s.toString();
		}

		/* 64 bytes of the VDC's RAM from address as the monitor's vdcmem command shows them */
		String vdc(int address) {
			// The monitor leaves its text in the output field, which is read straight after the
			// command.
			c128_memory.command(new String[] {"vdcmem", Integer.toHexString(address)});
			return c128_memory.output;
		}

		void key(int code, int location, boolean press) {
			// The key location is kept, so numpad keys differ from the main keys.
			KeyEvent e = new KeyEvent(((VDU) vdu).frame, press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code,
					KeyEvent.CHAR_UNDEFINED, location);
			if (press) mem.keyboard.keyPressed(e);
			else mem.keyboard.keyReleased(e);
			// The condition never holds, so exactly four frames run and the keyboard scan sees the
			// change.
			run_until(() -> false, 4);
		}

		void alt(int code) {
			KeyEvent e = new KeyEvent(((VDU) vdu).frame, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_ALT,
					KeyEvent.CHAR_UNDEFINED);
			mem.keyboard.keyPressed(e);
			mem.keyboard.keyPressed(new KeyEvent(((VDU) vdu).frame, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, code,
					KeyEvent.CHAR_UNDEFINED));
		}

		void click(String item) {
			// Only a menu item whose text matches exactly is clicked; an unknown name does
			// nothing.
			for (Component c : mem.c64_cartridge.menu.getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) ((JMenuItem) c).doClick();
		}
	}

	@BeforeAll
	static void start() {
		c128 = new C128();
		m = c128.c128_memory;
	}

	@AfterAll
	static void close() {
		for (Frame frame : Frame.getFrames()) frame.dispose();
	}

	@BeforeEach
	void boot() {
		m.hard_reset();
		// The screen text is the failure message, so a failed boot shows what was displayed.
		assertTrue(c128.shows("READY."), c128.screen());
	}

	/* a program whose BASIC line is 10 SYS <its code>: it writes value to $0C00 and the border */
	private static int[] program(int load_address, int value) {
		int code = load_address + 12;
		return new int[] {load_address & 0xff, load_address >> 8, (load_address + 10) & 0xff, (load_address + 10) >> 8, 0x0a, 0x00, 0x9e,
				'0' + code / 1000, '0' + code / 100 % 10, '0' + code / 10 % 10, '0' + code % 10, 0, 0, 0,
				0xa9, value, 0x8d, 0x00, 0x0c, 0x8d, 0x20, 0xd0, 0x60};
	}

	private File write(String name, int[] data) throws IOException {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
		return Files.write(dir.resolve(name), bytes).toFile();
	}

	private void open(File file) {
		c128.open_file.check_suffix(file);
		c128.open_file.load(true);
	}

	@Test
	void the_z80_starts_and_hands_the_bus_to_the_8502_which_shows_the_banner_and_READY_on_40_and_80_columns() {
		// A second hard reset, so the first ticks counted are the Z80's.
		m.hard_reset();
		Microprocessor z80 = m.cpu;
		assertEquals("Z80", z80.get_name());
		// The bus belongs to the 8502 once cpu is the same object as maincpu.
		assertTrue(c128.tick_until(() -> m.cpu == m.maincpu, 1000));
		assertEquals(7, z80.PC); // LD BC,$D505; LD A,$B1; OUT (C),A
		assertTrue(c128.tick_until(() -> m.maincpu.PC == 0xc282, 2000000));
		assertTrue(c128.screen().startsWith("**** Z64K STAND-IN C128 ROM ****"), c128.screen());
		assertTrue(c128.screen().contains("\nREADY."));
		// the VDC's character set at $2000 holds the character ROM's, 16 bytes a character; its screen mirrors the text
		int[] chargen = ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c128/characters.390059-01.bin"));
		// The VDC keeps 16 bytes a character and the ROM keeps 8, so VDC $2010 is character 1 and
		// must begin with ROM bytes 8 to 15.
		StringBuilder a = new StringBuilder("\n2010:");
		for (int i = 8; i < 16; i++) a.append(String.format("%02x ", chargen[i]));
		assertTrue(c128.vdc(0x2010).startsWith(a.toString()), c128.vdc(0x2010));
		assertTrue(c128.run_until(() -> c128.vdc(0xa0).startsWith("\n00a0:12 05 01 04 19 2e 20"), 50), c128.vdc(0xa0));
	}

	@Test
	void typed_keys_appear_the_keypad_of_the_extra_key_lines_too_and_an_unknown_line_gets_an_error() {
		// H, numpad 7, numpad + and numpad Enter, each pressed and then released; "H7+" is no
		// BASIC command, so Enter gives the error.
		int[][] keys = {{KeyEvent.VK_H, KeyEvent.KEY_LOCATION_STANDARD}, {KeyEvent.VK_NUMPAD7, KeyEvent.KEY_LOCATION_NUMPAD},
				{KeyEvent.VK_ADD, KeyEvent.KEY_LOCATION_NUMPAD}, {KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_NUMPAD}};
		for (int[] key : keys) {
			c128.key(key[0], key[1], true);
			c128.key(key[0], key[1], false);
		}
		assertTrue(c128.shows("?SYNTAX ERROR"), c128.screen());
		assertTrue(c128.screen().contains("\nH7+ "));
	}

	@Test
	void a_prg_opened_loads_at_1c01_and_runs_its_sys_line() throws IOException {
		open(write("one.prg", program(0x1c01, 1)));
		assertTrue(c128.marked(1), c128.screen());
		assertTrue(c128.screen().contains("RUN:"));
		// $0B is the low byte of the line link $1C0B, proving the file's first two bytes were
		// taken as the load address.
		assertEquals(0x0b, m.ram[0x1c01]);
	}

	/* byte offset of a sector in a .d71 image, side 2 after side 1's 35 tracks */
	private static int offset(int track, int sector) {
		// Tracks 1 to 17 hold 21 sectors each, so track 18 begins at block 357, byte 91392. Side 1
		// holds 683 blocks, and 2 × 683 × 256 = 349696, the image size used below.
		int blocks = 0;
		for (int t = 1; t < track; t++) {
			int s = (t - 1) % 35 + 1;
			blocks += s < 18 ? 21 : s < 25 ? 19 : s < 31 ? 18 : 17;
		}
		return (blocks + sector) * 256;
	}

	@Test
	void a_d71_opened_shows_its_directory_on_drive_8_a_1571_and_runs_its_first_file() throws IOException {
		int[] image = new int[349696], file = program(0x1c01, 2);
		int bam = offset(18, 0), entry = offset(18, 1), sector = offset(1, 0);
		// The first two bytes link to the directory at track 18, sector 1.
		image[bam] = 18; image[bam + 1] = 1; image[bam + 2] = 0x41; image[bam + 3] = 0x80;
		// Track 0 with sector $FF marks the last directory sector. Type $82 is a closed PRG whose
		// first block is track 1, sector 0, and byte 30 gives its one-block size.
		image[entry + 1] = 0xff; image[entry + 2] = 0x82; image[entry + 3] = 1; image[entry + 30] = 1;
		// The name is padded to 16 characters with $A0.
		for (int i = 0; i < 16; i++) image[entry + 5 + i] = i < 3 ? "ONE".charAt(i) : 0xa0;
		// A zero link track marks the last block, and the next byte is the index of its last used
		// byte; the file sits at 2 to 1 + length.
		image[sector + 1] = 1 + file.length;
		System.arraycopy(file, 0, image, sector + 2, file.length);
		open(write("disk.d71", image));
		assertTrue(c128.marked(2));
		assertTrue(m.fd_drive[0].current_drive_model instanceof CBM1571);
		assertEquals("ONE", m.fd_drive[0].cbm_dos.files[0].name);
	}

	@Test
	void go64_makes_it_a_c64_on_the_c64_stand_ins_where_a_prg_loads_and_runs() throws IOException {
		m.keyboard.initautoinput("go64\n");
		assertTrue(c128.shows("**** Z64K STAND-IN C64 ROM ****"), c128.screen());
		assertTrue(m.c64_mode);
		assertTrue(c128.shows("READY."));
		c128.loaders[0].check_suffix(write("two.prg", program(0x0801, 3))); // File > Load prg
		c128.loaders[0].load(true);
		m.keyboard.initautoinput("run\n");
		assertTrue(c128.marked(3), c128.screen());
	}

	@Test
	void a_function_rom_of_8_16_or_32k_loaded_is_mapped_by_the_mmu_other_sizes_are_refused() throws IOException {
		int[] rom = new int[0x4000];
		rom[0] = 0x11; rom[0x3fff] = 0x22;
		m.external_rom_loader.check_suffix(write("external.bin", rom));
		m.external_rom_loader.load(true);
		// A 4K ROM is not 8, 16 or 32K, so it is refused and the internal ROM stays unselected.
		m.internal_rom_loader.check_suffix(write("internal.bin", new int[0x1000]));
		m.internal_rom_loader.load(true);
		assertTrue(m.settings.external_function_rom.isSelected());
		assertFalse(m.settings.internal_function_rom.isSelected());
		m.bank.setByte(0xff00, 0x28); // $8000-$FFFF: the external function ROM
		int[] seen = {m.bank.getByte(0x8000), m.bank.getByte(0xbfff), m.bank.getByte(0xc000)};
		// The MMU is set back to 0 before any assertion, so the mapping is restored even when one
		// fails.
		m.bank.setByte(0xff00, 0);
		assertEquals(0x11, seen[0]);
		assertEquals(0x22, seen[1]);
		// $C000 is $8000 plus 16K, so it reads offset 0 again.
		assertEquals(0x11, seen[2]); // 16K mirrored
	}

	@Test
	void alt_O_shows_the_vdc_alt_2_the_second_display_and_alt_C_the_keyboard_status() {
		c128.alt(KeyEvent.VK_O);
		assertTrue(m.settings.show_VDC.isSelected());
		assertSame(c128.vdu, m.vdc.video_out);
		c128.alt(KeyEvent.VK_2);
		assertSame(m.second_screen, m.vicii.video_out);
		// Each Alt key toggles, so a second press turns the VDC and the second display off again.
		c128.alt(KeyEvent.VK_O);
		c128.alt(KeyEvent.VK_2);
		assertFalse(m.settings.show_VDC.isSelected() || m.settings.second_display.isSelected());
		assertSame(c128.vdu, m.vicii.video_out);
		boolean shown = m.settings.show_keyboard_status.isSelected();
		c128.alt(KeyEvent.VK_C);
		assertEquals(!shown, m.settings.show_keyboard_status.isSelected());
		// Pressed again to restore the status display on the shared machine.
		c128.alt(KeyEvent.VK_C);
	}

	@Test
	void the_monitor_hands_the_bus_to_the_z80_and_back_and_lists_the_z80_s_prefixed_opcodes() {
		assertEquals(2, m.command(new String[] {"z80"}));
		assertEquals("Z80", m.cpu.get_name());
		assertTrue(c128.tick_until(() -> m.cpu == m.maincpu, 1000)); // its ROM hands the bus back
		assertEquals(2, m.command(new String[] {"6502"}));
		assertSame(m.maincpu, m.cpu);
		m.keyboard.initautoinput("ok\n");
		// A typed line still reaches BASIC, so the 8502 runs again after the hand back.
		assertTrue(c128.shows("?SYNTAX ERROR"));
		assertTrue(c128.screen().contains("\nOK "));
		String[][] tables = {{"cbxx", "SET"}, {"ddxx", "IX"}, {"edxx", "LDIR"}, {"fdxx", "IY"}, {"ddcb", "(IX+"}, {"fdcb", "(IY+"}};
		for (String[] table : tables) {
			assertEquals(4, m.command(new String[] {table[0]}));
			assertTrue(m.output.contains(table[1]), table[0]);
		}
	}

	@Test
	void insert_cpm_hands_the_bus_to_the_cartridge_s_z80_on_a_write_of_0_to_de00_in_c64_mode() throws IOException {
		c128.click("Insert CPM");
		assertTrue(m.c64_cartridge.cpm_inserted);
		assertTrue(c128.shows("READY."));
		m.keyboard.initautoinput("go64\n");
		assertTrue(c128.shows("STAND-IN C64 ROM"));
		assertTrue(c128.shows("READY."));
		// Keeps the 14-byte SYS 2061 header and makes room for 22 bytes of 6502 code plus 12 Z80
		// bytes.
		int[] prg = java.util.Arrays.copyOf(program(0x0801, 0), 14 + 22 + 12);
		int[] code = {0xa2, 0x0b, 0xbd, 0x23, 0x08, 0x9d, 0x00, 0x10, 0xca, 0x10, 0xf7, // the Z80's code to $1000, its $0000
				0xa9, 0x00, 0x8d, 0x00, 0xde, 0xa9, 0x06, 0x8d, 0x01, 0x0c, 0x60,      // 0 to $DE00; back: 6 to $0C01
				0x3e, 0x05, 0x32, 0x00, 0xfc, 0x3e, 0x01, 0x32, 0x00, 0xce, 0x18, 0xfe}; // LD A,5; LD ($FC00),A; LD A,1; LD ($CE00),A
		// The 6502 part copies the 12 bytes at $0823, file offset 36, to $1000 with X counting
		// down from 11.
		System.arraycopy(code, 0, prg, 14, code.length);
		c128.loaders[0].check_suffix(write("cpm.prg", prg));
		c128.loaders[0].load(true);
		m.keyboard.initautoinput("run\n");
		assertTrue(c128.run_until(() -> m.ram[0x0c01] == 6, 150), c128.screen());
		assertEquals(5, m.ram[0x0c00]); // the Z80's $FC00
		m.hard_reset(); // back in C128 mode, where the cartridge menu takes the idle address from
		c128.click("Eject CPM");
		assertFalse(m.c64_cartridge.cpm_inserted);
	}

	@Test
	void a_snapshot_saved_and_loaded_brings_back_the_machine_which_runs_on() throws IOException {
		// Without a return, "saved" only sits on the screen line when the snapshot is taken.
		m.keyboard.initautoinput("saved");
		assertTrue(c128.shows("SAVED"));
		File snapshot = dir.resolve("one.zsf").toFile();
		c128.snapshot.file_loader.check_suffix(snapshot);
		c128.snapshot.file_loader.save(false);
		m.hard_reset();
		assertTrue(c128.shows("READY."));
		assertFalse(c128.screen().contains("SAVED"));
		c128.snapshot.load_snapshot(snapshot.getPath());
		m.keyboard.initautoinput("\n");
		assertTrue(c128.shows("?SYNTAX ERROR"), c128.screen());
		// After the snapshot is loaded, Return enters the restored line, so BASIC reports an error
		// on "SAVED".
		assertTrue(c128.screen().contains("\nSAVED "));
	}
}
