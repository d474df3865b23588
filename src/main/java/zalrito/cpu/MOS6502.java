/*
 * Core6502 variant that stores its clock signal, lets outside code set the V flag, and names
 * itself.
 */
package zalrito.cpu;

import common.Memory;
import common.pin.Clock_signal;

public class MOS6502 extends Core6502 {

	public MOS6502(Clock_signal clock_signal, Memory memory) {
		super(memory);
		this.clock_signal = clock_signal;
	}
	
	public void setV_flag(boolean value) {
		V.set(value);
	}
	
	public String get_name() { return "MOS-6502"; }
	
}
