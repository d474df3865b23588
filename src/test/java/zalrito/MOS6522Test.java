/*
 * Checks the VIA's CA2 output modes by writing its registers, touching port A and pulling CA1,
 * then reading CA2's trigger line.
 */
package zalrito;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.pin.Input;

import org.junit.jupiter.api.Test;

class MOS6522Test {

	private final MOS6522 via = new MOS6522(new Input());

	@Test
	void ca2_in_handshake_output_goes_low_on_each_access_of_port_a_and_high_on_ca1_and_in_pulse_output_for_one_cycle() {
		via.setByte(12, 0x08);	// CA2 handshake output, CA1 active on its falling edge
		assertTrue(via.CA2.trigger);
		via.setByte(1, 0x55);
		assertFalse(via.CA2.trigger);
		// Pulling CA1 low is the active edge set by 0x08; it ends the handshake and sets CA2 high
		// again.
		via.CA1.set_state(false);
		assertTrue(via.CA2.trigger);
		via.getByte(1);
		assertFalse(via.CA2.trigger);

		via.setByte(12, 0x0a);	// CA2 pulse output
		via.setByte(1, 0xaa);
		// In pulse mode, CA2 is still low after the first cycle that follows the port A write and
		// is high after the second.
		via.clockcycle();
		assertFalse(via.CA2.trigger);
		via.clockcycle();
		assertTrue(via.CA2.trigger);
	}
}
