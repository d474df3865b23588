package tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Memory;
import common.pin.Clock_signal;

import org.junit.jupiter.api.Test;

class Commodore_BASICTest {

	@Test
	void fix_basic_relinks_every_line_and_stops_at_the_end_of_the_program() {
		Memory memory = new Memory(new Clock_signal(), true);
		// 10 PRINT"HI"  20 SYS 49152  and the end marker, with links that point nowhere
		int[] program = {0x11, 0x11, 0x0a, 0x00, 0x99, 0x22, 0x48, 0x49, 0x22, 0x00,
				0x22, 0x22, 0x14, 0x00, 0x9e, 0x34, 0x39, 0x31, 0x35, 0x32, 0x00,
				0x00, 0x00};
		for (int i = 0; i < program.length; i++) memory.ram[0x0801 + i] = program[i];
		memory.ram[0x0801 + program.length] = 0x55;

		new Commodore_BASIC(memory).fix_basic(0x0801);

		assertEquals(0x080b, memory.ram[0x0801] | memory.ram[0x0802] << 8);
		assertEquals(0x0816, memory.ram[0x080b] | memory.ram[0x080c] << 8);
		assertEquals(0, memory.ram[0x0816] | memory.ram[0x0817] << 8);
		assertEquals(0x55, memory.ram[0x0818]);
	}
}
