package device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import model.commodore64.C64_machine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CBM1530Test {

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

	/* a .tap file of pulses of the given lengths in units of 8 cycles */
	private static int[] tap(int pulses, int length) {
		int[] tap = new int[20 + pulses];
		String signature = "C64-TAPE-RAW";
		for (int i = 0; i < signature.length(); i++) tap[i] = signature.charAt(i);
		tap[12] = 1;
		for (int i = 0; i < 4; i++) tap[16 + i] = pulses >> 8 * i & 0xff;
		for (int i = 0; i < pulses; i++) tap[20 + i] = length;
		return tap;
	}

	/* with the motor on ($01 bit 5 low), counts the FLAG edges of CIA1 in $C000/$C001 until $C001 is hi */
	private static boolean count_pulses(int hi) {
		return c64.run(300, 0x78, 0xa9, 0x17, 0x85, 0x01, 0xad, 0x0d, 0xdc, // SEI, LDA #$17, STA $01, LDA $DC0D
				0xad, 0x0d, 0xdc, 0x29, 0x10, 0xf0, 0xf9, // loop: LDA $DC0D, AND #$10, BEQ loop
				0xee, 0x00, 0xc0, 0xd0, 0xf4, 0xee, 0x01, 0xc0, // INC $C000, BNE loop, INC $C001
				0xad, 0x01, 0xc0, 0xc9, hi, 0xd0, 0xea, // LDA $C001, CMP #hi, BNE loop
				0xa9, 0x37, 0x85, 0x01, 0x58); // LDA #$37, STA $01, CLI
	}

	private static String counter() {
		for (Window window : Window.getWindows()) {
			// The first showing window with a progress bar; its counter is the label beside the
			// bar.
			JProgressBar bar = window.isShowing() ? C64_machine.find(window, JProgressBar.class) : null;
			if (bar != null) return C64_machine.find(bar.getParent(), JLabel.class).getText();
		}
		return null;
	}

	@Test
	void a_played_tap_sends_its_pulses_to_cia1_s_flag_and_a_recorded_tape_saves_and_plays_back() throws IOException {
		c64.click("Datasette", "Load tape", C64_machine.write(dir.resolve("pulses.tap").toFile(), tap(2000, 128)));
		c64.click("Datasette", "Tape Player");
		c64.click("Datasette", "Play");
		c64.mem.ram[0xc000] = c64.mem.ram[0xc001] = 0;
		assertTrue(count_pulses(4)); // 1024 pulses of 1024 cycles
		assertEquals(0, c64.mem.maincpu.ioport.read() & 0x10); // the play key is down
		// 1024 pulses of 1024 cycles are about 1 s played; 2000 pulses are about 2 s in all.
		assertEquals("0:01 / 0:02", counter());
		c64.click("Datasette", "Stop");
		c64.run_until(() -> !c64.mem.c1530.motorON, 5); // the motor runs on for a while
		c64.click("Datasette", "Rewind");
		assertEquals("0:00 / 0:02", counter());

		c64.click("Datasette", "New tape");
		c64.click("Datasette", "Record");
		assertTrue(c64.run(300, 0x78, 0xa2, 100, 0xa9, 0x17, 0x85, 0x01, // SEI, LDX #100, motor on
				0xa0, 40, 0x88, 0xd0, 0xfd, 0xa9, 0x1f, 0x85, 0x01, // loop: LDY #40, DEY, BNE, LDA #$1F, STA $01 (CDO up)
				0xa0, 40, 0x88, 0xd0, 0xfd, 0xa9, 0x17, 0x85, 0x01, // LDY #40, DEY, BNE, LDA #$17, STA $01 (CDO down)
				0xca, 0xd0, 0xeb, 0xa9, 0x37, 0x85, 0x01, 0x58)); // DEX, BNE loop, motor off, CLI
		c64.click("Datasette", "Stop");
		c64.run_until(() -> !c64.mem.c1530.motorON, 5); // as the motor stops the tape takes what was recorded
		File recorded = dir.resolve("recorded.tap").toFile();
		c64.click("Datasette", "Save tape", recorded);
		byte[] saved = Files.readAllBytes(recorded.toPath());
		assertEquals("C64-TAPE-RAW", new String(saved, 0, 12));
		assertEquals(100, saved[16]); // a pulse for each rise of CDO
		// Data begins at byte 20; the second pulse is compared with the forty-first.
		assertEquals(saved[21], saved[60]); // of the loop's length

		c64.click("Datasette", "Load tape", recorded);
		c64.click("Datasette", "Play");
		// The count starts 100 short of wrap-around: $10000 - $FF9C is 100, and count_pulses stops
		// when $C001 is 0.
		c64.mem.ram[0xc000] = 0x9c;
		c64.mem.ram[0xc001] = 0xff;
		assertTrue(count_pulses(0)); // 100 pulses bring $FF9C to $0000
		c64.click("Datasette", "Stop");
	}

	@Test
	void a_t64_loaded_as_a_tape_puts_its_first_file_in_memory_without_running_it() throws IOException {
		int[] file = C64_machine.program(0xa9, 0x07, 0x8d, 0x00, 0xc0, 0x60); // LDA #7, STA $C000
		c64.mem.ram[0xc000] = 0;
		// $60 bytes come before the data; the program goes in without its 2-byte load address,
		// which the entry gives as $0801.
		int[] tape = new int[0x60 + file.length - 2];
		String signature = "C64 tape image file";
		for (int i = 0; i < signature.length(); i++) tape[i] = signature.charAt(i);
		tape[0x21] = 1; tape[0x22] = 1; tape[0x24] = 1;
		int end = 0x0801 + file.length - 2;
		tape[0x40] = 1; tape[0x41] = 0x82; tape[0x42] = 0x01; tape[0x43] = 0x08;
		// The end address is little-endian, and $48 holds the offset $60 where the data is copied.
		tape[0x44] = end & 0xff; tape[0x45] = end >> 8; tape[0x48] = 0x60;
		System.arraycopy(file, 2, tape, 0x60, file.length - 2);
		c64.click("Datasette", "Load tape", C64_machine.write(dir.resolve("one.t64").toFile(), tape));
		assertEquals(0x9e, c64.mem.ram[0x0805]);
		assertEquals(0xa9, c64.mem.ram[0x080d]);
		// Never true, so this only lets 10 pass; $C000 must stay 0, as the program is loaded but
		// not run.
		c64.run_until(() -> false, 10);
		assertEquals(0, c64.mem.ram[0xc000]);
	}
}
