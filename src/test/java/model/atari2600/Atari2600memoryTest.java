package model.atari2600;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import common.pin.Clock_signal;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Atari2600memoryTest {
	@TempDir
	Path dir;

	/* a 4K cartridge starting at $F000 with the code given, loaded and run for the cycles given */
	private Atari2600memory run(int multiplier, int cycles, int... code) throws Exception {
		byte[] rom = new byte[0x1000];
		for (int i = 0; i < code.length; i++) rom[i] = (byte) code[i];
		// The reset vector at $FFFC-$FFFD gives $F000, its low byte being 0.
		rom[0xffd] = (byte) 0xf0;
		File file = dir.resolve("test.bin").toFile();
		Files.write(file.toPath(), rom);
		Atari2600memory memory = new Atari2600memory(new Clock_signal());
		memory.cpu.reset();
		memory.atari2600_cartridge.file_loader.check_suffix(file);
		memory.atari2600_cartridge.file_loader.load(true);
		memory.clock_signal.multiplier = multiplier;
		// Each execute is one master clock cycle.
		for (int i = 0; i < cycles; i++) memory.clock_signal.master_clock.cycle.execute();
		return memory;
	}

	private void key(Atari2600memory memory, int code, int location, boolean pressed) {
		KeyEvent event = new KeyEvent(new JPanel(), pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED, location);
		if (pressed) memory.keyboard.keyPressed(event);
		else memory.keyboard.keyReleased(event);
	}

	@Test
	void the_keypad_joystick_and_the_console_switches_reach_swcha_swchb_and_inpt4() throws Exception {
		// LDA SWCHA STA $80 LDA SWCHB STA $81 LDA INPT4 STA $82 JMP $F000
		int[] code = {0xad, 0x80, 0x02, 0x85, 0x80, 0xad, 0x82, 0x02, 0x85, 0x81, 0xa5, 0x0c, 0x85, 0x82, 0x4c, 0x00, 0xf0};
		Atari2600memory memory = run(1, 100, code);
		// With nothing pressed SWCHA reads $FF, SWCHB has bits 0, 1 and 3 high, and INPT4 bit 7 is
		// set.
		assertEquals(0xff, memory.bank.getByte(0x80));
		assertEquals(0x0b, memory.bank.getByte(0x81));
		assertEquals(0x80, memory.bank.getByte(0x82) & 0x80);

		int pad = KeyEvent.KEY_LOCATION_NUMPAD;
		key(memory, KeyEvent.VK_NUMPAD9, pad, true);	// up and right
		// Right Ctrl is fire, clearing INPT4 bit 7.
		key(memory, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, true);
		// With all five keys down SWCHB reads $C0; releasing F7 and F8 sets bits 0 and 1 again,
		// giving $C3.
		for (int f : new int[] {KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8})
			key(memory, f, KeyEvent.KEY_LOCATION_STANDARD, true);
		for (int i = 0; i < 2; i++) {	// PageUp, the C64's restore, does nothing here
			key(memory, KeyEvent.VK_PAGE_UP, KeyEvent.KEY_LOCATION_STANDARD, true);
			key(memory, KeyEvent.VK_PAGE_UP, KeyEvent.KEY_LOCATION_STANDARD, false);
		}
		// 100 cycles let the loop read the ports again.
		for (int i = 0; i < 100; i++) memory.clock_signal.master_clock.cycle.execute();
		// $6F: bits 7 and 4, right and up, are low.
		assertEquals(0x6f, memory.bank.getByte(0x80));
		assertEquals(0xc0, memory.bank.getByte(0x81));
		assertEquals(0, memory.bank.getByte(0x82) & 0x80);

		key(memory, KeyEvent.VK_F7, KeyEvent.KEY_LOCATION_STANDARD, false);
		key(memory, KeyEvent.VK_F8, KeyEvent.KEY_LOCATION_STANDARD, false);
		for (int i = 0; i < 100; i++) memory.clock_signal.master_clock.cycle.execute();
		assertEquals(0xc3, memory.bank.getByte(0x81));
	}

	@Test
	void the_cpu_speed_multiplies_the_cycles_the_program_runs() throws Exception {
		int[] code = {0xe6, 0x80, 0x4c, 0x00, 0xf0};	// INC $80 JMP $F000: 8 cycles
		// At 8 cycles a pass, 800 cycles give about 100 increments; doubled, about 200, within 2.
		int normal = run(1, 800, code).bank.getByte(0x80);
		int doubled = run(2, 800, code).bank.getByte(0x80);
		assertEquals(2 * normal, doubled, 2);
	}

	@Test
	void a_program_writing_the_audio_registers_drives_the_voice() throws Exception {
		// LDA #$0F STA AUDC0 STA AUDV0 LDA #1 STA AUDF0 JMP *
		int[] code = {0xa9, 0x0f, 0x85, 0x15, 0x85, 0x19, 0xa9, 0x01, 0x85, 0x17, 0x4c, 0x0a, 0xf0};
		// With no cycles run the voice is still silent.
		assertEquals(0, run(1, 0, code).tia.audio.voice[0].amp);
		// A scanline is 76 cycles; four lines are enough for the writes.
		assertNotEquals(0, run(1, 76 * 4, code).tia.audio.voice[0].amp);
	}

	@Test
	void the_ball_with_vertical_delay_shows_once_player_1_is_written() throws Exception {
		// PF0-PF2 all set, VDELBL on, ENABL on, CXCLR, then CXBLPF (ball-playfield) to $80 in a loop
		int[] code = {0xa9, 0xff, 0x85, 0x0d, 0x85, 0x0e, 0x85, 0x0f, 0xa9, 0x01, 0x85, 0x27, 0xa9, 0x02, 0x85, 0x1f,
				0x85, 0x2c, 0xa5, 0x06, 0x85, 0x80, 0x4c, 0x12, 0xf0};
		assertEquals(0, run(1, 76 * 12, code).bank.getByte(0x80) & 0x80);	// the old enable, still off, is shown
		code[17] = 0x1c;	// STA GRP1 in place of CXCLR copies the new enable to the one shown
		assertEquals(0x80, run(1, 76 * 12, code).bank.getByte(0x80) & 0x80);
	}

	@Test
	void the_colours_start_as_the_clock_does_and_pal_and_ntsc_come_before_the_custom_palette() throws Exception {
		Atari2600memory memory = run(1, 0);
		String[] labels = memory.tia.get_palette_labels();
		// The palette chosen at start follows the clock's PAL setting.
		assertEquals(memory.clock_signal.PAL ? "PAL" : "NTSC", labels[memory.tia.current_palette]);
		assertEquals("Custom", labels[labels.length - 1]);
	}
}
