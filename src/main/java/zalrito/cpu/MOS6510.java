/*
 * Models a CPU whose addresses 0 and 1 reach an on-chip I/O port instead of memory. The bus reads
 * address 0 as the direction mask and address 1 as the port value. Writes to either address update
 * the port and the memory configuration. Bits 7 and 6, switched from output to input while driven
 * high, keep reading high for a fixed number of master clock ticks.
 */
package zalrito.cpu;

import common.Memory;
import common.Microprocessor;
import common.pin.Clock_signal;
import common.pin.IO;

public class MOS6510 extends Core6502 {
	
	public boolean AEC = true;
	private boolean bit7;
	private boolean bit6;
	private boolean bit3;
	private int bitfade7;
	private int bitfade6;
	public final IO ioport;
	
	public MOS6510(Clock_signal clock_signal,Memory memory) {
		super(memory);
		this.clock_signal = clock_signal;
		ioport = new IO();
	}
	
	protected Microprocessor.Data_Bus getRDY_true() {
		return new Data_Bus_6502(true) {
			public void read() {
				if (AB > 1)
					memory.bank.getByte();
				else {
					if (AB == 1)
						setIOport();
					else if (AB == 0) {
						memory.data = ioport.mask;
					}
				}
				DL.value = memory.data;
			}
			
			public void write() {
				if (AB > 1) {
					memory.data = DL.value;
				}
				else {
					if (AB == 1) {
						ioport.write(DL.value);
						memory.bank.changeMemConfig();
					}
					else if (AB == 0)
						updateCPUport();
				}
				// setByte runs for every address, the two port addresses included.
				memory.bank.setByte();
			}
		};
	}
	
	public void setIOport() {

		int value = ioport.device.getValue();
		// bits 7 and 6 only survive while they are inputs and still fading
		value &= ((!bit7 && (clock_signal.master_clock.tick - bitfade7) < 360448) ? 128 : 0)
				| ((!bit6 && (clock_signal.master_clock.tick - bitfade6) < 401992) ? 64 : 0)
				| 0x3f;
		ioport.device.setValue(value);
		memory.data = ioport.read();
	}

	protected void updateCPUport() {

		ioport.mask = DL.value;

		boolean oldbit7 = bit7;
		boolean oldbit6 = bit6;
		boolean oldbit3 = bit3;
		
		bit7 = (ioport.mask & 0200) == 0200;
		bit6 = (ioport.mask & 0100) == 0100;
		bit3 = (ioport.mask & 0010) == 0010;
		
		int value = ioport.device.getValue();
		
		// A bit going from output to input while its output latch is high starts its fade timer
		// and reads high.
		if (oldbit7 && !bit7 && (ioport.output & 0200) == 0200) {
			bitfade7 = clock_signal.master_clock.tick;
			value |= 0200;
		}
		
		if (oldbit6 && !bit6 && (ioport.output & 0100) == 0100) {
			bitfade6 = clock_signal.master_clock.tick;
			value |= 0100;
		}
		
		if (oldbit3 && !bit3) {
			if ((ioport.output & 0010) == 0010)
				value |= 0010;
			else
				value &= 0367;
		}
		
		// Bits 0-2, 4 and 5 always pass, while bits 3, 6 and 7 are cleared when they are outputs
		// with a low latch; e.g. mask 0x08 with output 0 clears bit 3.
		value &= ioport.output | 0067 | ~ioport.mask;
		
		ioport.device.setValue(value);
		memory.bank.changeMemConfig();
	}
	
	public String get_name() { return "MOS-6510"; }
	
}
