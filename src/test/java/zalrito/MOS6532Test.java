/*
 * Checks that the RIOT reads port B and the timer at their mirrored addresses, and that the timer
 * flag reads 0x80 once 100 written at 0x14 has counted out.
 */
package zalrito;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.pin.Clock_signal;

import org.junit.jupiter.api.Test;

class MOS6532Test {

	@Test
	void the_port_b_and_timer_registers_read_the_same_at_their_mirrors() {
		MOS6532 riot = new MOS6532(new Clock_signal());
		riot.setByte(3, 0x0f);
		riot.setByte(2, 0x05);
		assertEquals(0x0f, riot.getByte(11));
		assertEquals(riot.getByte(2), riot.getByte(10));
		riot.setByte(0x14, 100);
		assertEquals(riot.getByte(4), riot.getByte(12));
		for (int c = 0; c < 101; c++) riot.cycle();
		assertEquals(0x80, riot.getByte(13));
	}
}
