/*
 * Extends VIC_II with two extra registers: 0x2f forwards to an IO port, and 0x30 holds a fast-CPU
 * bit (bit 0) and a test bit (bit 1). Writes to 0x30 only store the two bits; their effects on CPU
 * stopping, bus signals, raster timing and colour inversion are applied in end_of_cycle.
 * default_cycle and is_valid_cycle read the resulting state each cycle.
 */
package zalrito.video;

import common.Integrated_Circuit;
import common.Support_Cycle;
import common.pin.IO;

import zalrito.cpu.MOS6510;

public class VIC_IIe extends VIC_II {
	private boolean fast_cpu;

	public VIC_IIe(MOS6510 cpu, byte[] colorram, IO d02f, String host_name) {
		super(cpu, colorram, host_name);
		grey_dot = true;
		registers[0x2f] = new Integrated_Circuit.Register("KBextra") {
			@Override
			public void setByte(int data) {
				d02f.write(data);
			}

			@Override
			public int getByte() {
				// Upper five bits read as 1, e.g. a port value of 0x03 reads 0xfb.
				return d02f.read() | 0xf8;
			}
		};
		registers[0x30] = new Integrated_Circuit.Register("Speed") {
			@Override
			public void setByte(int data) {
				value = data & 3;
                enable_eoc();
			}

			@Override
			public void end_of_cycle() {
				// == binds tighter than ^, so this is true only when bit 1 differs from the
				// current test bit.
				if (d030_test_bit ^ (value & 2) == 2) {
					d030_test_bit = (value & 2) == 2;
					// Inversion starts only when the bit is cleared on cycle cycles_per_line;
					// setting it ends any inversion.
					reverse_colors(!d030_test_bit && vic_ii_cycle.id == model.cycles_per_line);
					if (d030_test_bit && vic_ii_cycle.id == model.cycles_per_line - 1) {
						vic_ii_model.update_raster();
						raster_skip_count++;
					}
				}
				if (fast_cpu ^ (value & 1) == 1) {
					fast_cpu = (value & 1) == 1;
					valid_clock_cycle = allow_bus_control = !fast_cpu;
					if (fast_cpu) {
						start_cpu();
						// Entering fast mode outside cycles 0xb–0xf runs one extra CPU cycle at
						// once.
						if(vic_ii_cycle.id < 0xb || vic_ii_cycle.id > 0xf) {
                            cpu.clock_cycle.execute();
                        }
					} else {
						// Returning to normal speed in cycles 0xd–0x37 on a badline stops the CPU
						// and sets BA to 0x10; elsewhere AEC is restored.
						if (vic_ii_cycle.id > 0xc && vic_ii_cycle.id < 0x38) {
							if (badline) {
                                if(vic_ii_cycle.id > 0xf) {
                                    cpu.clock_cycle.execute();
                                }
								stop_cpu();
								BA_signal = 0x10;
							} else {
								BA_signal = 0;
							}
						} else {
							aec_signal = aec_rdy_t;
						}
					}
					cpu.clock_signal.master_clock.cycle = memory.get_machine_cycles(fast_cpu);
				}
			}

			@Override
			public int getByte() {
				// Unused bits read as 1, e.g. value 1 reads 0xfd.
				return 0xfc | value;
			}

			// Ending inversion sets bit 4 on every pixel written since it started.
			private void reverse_colors(boolean reverse) {
				if (invert_colors ^ reverse) {
					invert_colors = reverse;
					if (reverse) {
						reverse_start = pos;
					} else {
						for (int p = reverse_start; p < pos; p++) {
							pixels[p] |= 0x10;
						}
					}
				}
			}
		};
	}

	protected Support_Cycle default_cycle() {
		return new Support_Cycle() {
			@Override
			public void execute() {
				// With the test bit set, the raster advances on every cycle except id 1.
				if (d030_test_bit && vic_ii_cycle.id != 1) {
					vic_ii_model.update_raster();
				}
				mode.cycle();
			}
		};
	}

	@Override
	public boolean is_valid_cycle() {
		// True only in fast mode on a cycle that is not a DRAM refresh.
		return fast_cpu && ! (vic_ii_cycle.refresh_dram);
	}
}
