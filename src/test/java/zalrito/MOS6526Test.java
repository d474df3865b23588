/*
 * Checks CIA timer A in CNT-counting mode: it loads the latch, holds while CNT stays low, drops by
 * one on each rising CNT edge and sets the underflow flag in register 13.
 */
package zalrito;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.pin.Input;
import common.pin.Master_Clock;

import org.junit.jupiter.api.Test;

class MOS6526Test {

	private final MOS6526 cia = new MOS6526(new Input(), new Master_Clock(), "cia");

	@Test
	void timer_a_counting_cnt_counts_each_rising_edge_and_underflows() {
		cia.setByte(4, 3);
		cia.setByte(5, 0);
		cia.setByte(14, 0x31);	// start, count CNT, load the latch
		// With no CNT edge, the loaded count of 3 is unchanged after four cycles.
		for (int c = 0; c < 4; c++) cia.clock_cycle.execute();
		assertEquals(3, cia.getByte(4));
		for (int edge = 0; edge < 3; edge++) {
			cia.CNT.input(true);
			cia.clock_cycle.execute();
			cia.CNT.input(false);
			cia.clock_cycle.execute();
			if (edge == 0) assertEquals(2, cia.getByte(4));
		}
		assertEquals(1, cia.getByte(13) & 1);
	}
}
