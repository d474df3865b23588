/*
 * Checks that a version 0 TAP file reads a zero byte as one pulse of 256 units of 8 cycles.
 */
package device.drive.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TAPTest {

	@Test
	void a_zero_byte_of_a_version_0_tape_is_one_long_pulse() {
		int[] file = { 'C', '6', '4', '-', 'T', 'A', 'P', 'E', '-', 'R', 'A', 'W', 0, 0, 0, 0, 5, 0, 0, 0,
				0x30, 0x00, 0x30, 0x30, 0x30 };
		TAP tap = new TAP();
		tap.read(file);

		// Four 0x30 pulses of 384 cycles each, plus the 2048 cycle pulse of the zero byte.
		assertEquals(4 * 0x30 * 8 + 256 * 8, tap.total_time);
		assertEquals(0x30 * 8, tap.get_next_pulse());
		assertEquals(256 * 8, tap.get_next_pulse());
		assertEquals(0x30 * 8, tap.get_next_pulse());
	}
}
