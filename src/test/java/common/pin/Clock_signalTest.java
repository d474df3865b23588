package common.pin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Clock_signalTest {

	@Test
	void reset_and_sync_run_with_master_and_slave_at_one_frequency() {
		Clock_signal clock = new Clock_signal(); // its computer's clock is the Device's 1 MHz
		clock.adjust(true, 1000000);
		clock.reset();
		clock.sync_clocks();
		assertEquals(1, clock.get_next_power()); // the batch ends on the next tick
	}
}
