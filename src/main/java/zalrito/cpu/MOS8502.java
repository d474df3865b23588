/*
 * MOS6510 variant: setIOport puts the port value on memory.data, and updateCPUport stores the data
 * latch as the port mask before recomputing the memory configuration.
 */
package zalrito.cpu;

import common.Memory;
import common.pin.Clock_signal;

public class MOS8502 extends MOS6510 {

	public MOS8502(Clock_signal clock_signal,Memory memory) {
		super(clock_signal,memory);
	}
	
	public void setIOport() {
		memory.data = ioport.read();
	}
	
	protected void updateCPUport() {
		ioport.mask = DL.value;
		memory.bank.changeMemConfig();
	}
	
}
