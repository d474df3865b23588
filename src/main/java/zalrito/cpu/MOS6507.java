/*
 * Core6502 variant whose bus from getRDY_true masks every address to 13 bits before each memory
 * read or write, matching getmask.
 */
package zalrito.cpu;

import common.Memory;
import common.Microprocessor;
import common.pin.Clock_signal;

public class MOS6507 extends Core6502 {

	public MOS6507(Clock_signal clock_signal,Memory memory) {
		super(memory);
		this.clock_signal = clock_signal;
	}

	protected Microprocessor.Data_Bus getRDY_true() {
		return new Data_Bus_6502(true) {
			@Override
			public void read() {
				// Masking comes before the bank access, so address 0x3fff is read from 0x1fff.
				AB &= 0x1fff;
				memory.bank.getByte();
				DL.value = memory.data;
			}

			@Override
			public void write() {
				AB &= 0x1fff;
				memory.data = DL.value;
				memory.bank.setByte();
			}
		};
	}

	protected int getmask() {
		return (1 << 13) - 1;
	}
	
}
