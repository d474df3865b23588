/*
 * Emulates the drive CPU's address space, sending each bus access by address to 2KB of RAM, two
 * 6522 VIAs, a WD1770 controller, a 6526 CIA or a 32KB ROM. Reads of VIA1 port B first sample the
 * serial bus through serialIN. Writes to port registers push state out through serialOUT (bus
 * CLK/DATA) and diskOUT (motor, LED, stepper). The constructor wires chip-to-bus callbacks. Floppy
 * events reach the chips only after connect_disk has installed the reverse callbacks.
 */
package device.drive.cbm1571;

import common.Memory;
import common.ROM;
import common.Support_Cycle;
import common.pin.Clock_signal;
import common.pin.IO;
import common.pin.Master_Clock;
import common.pin.SerialBus;

import device.drive.LED;
import device.floppy_disk.DS_DD_5_25;

import zalrito.MOS6522;
import zalrito.MOS6526;
import zalrito.cpu.MOS6502;

public class CBM1571_Memory_Map extends Memory {

	public boolean ON = false;
	public final WD1770 disk_controller;
	public boolean Motor = false;
	public final MOS6522 VIA1;
	public final MOS6522 VIA2;
	public final MOS6526 CIA;
	private int[] kernal;
	private final int[] defaultkernal;
	private final SerialBus Sbus;
	private final int deviceNumber;
	private final DS_DD_5_25 floppy_disk;
	private LED led;
	private final int device_mask;
	private final int VIA1PB56;
	private final IO data_port;
	private final MOS6502 main_cpu;
	private boolean state_74ls241;

	public CBM1571_Memory_Map(int drive, SerialBus Sbus, Clock_signal clock, DS_DD_5_25 floppy_disk, LED led, int device_mask, Master_Clock master_clock) {
		super(clock, false);
		super.slow_clock = clock.slave_clock;
		this.Sbus = Sbus;
		this.floppy_disk = floppy_disk;
		this.led = led;
		this.device_mask = device_mask;
		// drive number jumpers as seen on VIA1 PB5/PB6
		VIA1PB56 = (drive - 8) << 5;
		deviceNumber = Sbus.getDeviceNumber();
		this.cpu = main_cpu = new MOS6502(clock, this);

		VIA1 = new MOS6522(main_cpu.IRQ);
		VIA2 = new MOS6522(main_cpu.IRQ);
		// A CA2 change raises BYTE READY on the disk; a CB2 change sets head mode, and debug shows
		// CB2 true as READ.
		VIA2.CA2.state_change = new Support_Cycle() {
			@Override
			public void execute() {
				floppy_disk.set_BYTE_READY();
			}
		};
		VIA2.CB2.state_change = new Support_Cycle() {
			@Override
			public void execute() {
				floppy_disk.set_rw_head(VIA2.CB2.trigger);
			}
		};
		CIA = new MOS6526(main_cpu.IRQ, master_clock, "c1571");
		CIA.newCIA = false;
		// The CIA CNT output is mirrored onto the bus SRQ line under this device's mask.
		CIA.cnt_out = new Support_Cycle() {
			@Override
			public void execute() {
				if (CIA.CNT.trigger) {
					Sbus.setSRQ(device_mask);
				} else {
					Sbus.clrSRQ(device_mask);
				}
			}
		};
		// A serial port change re-runs serialOUT, because the DATA line depends on CIA.SP.
		CIA.SP.state_change = new Support_Cycle() {
			@Override
			public void execute() {
				serialOUT();
			}
		};

		int[] load_rom = ROM.getROM(getClass().getResourceAsStream("1571-rom.310654-05.bin"));
		defaultkernal = new int[0x10000];
		// Masking with 0x7fff lets the ROM be indexed by full address, so 0xC000 reads
		// load_rom[0x4000].
		for (int l = 0; l < 0x10000; l++) {
			defaultkernal[l] = load_rom[l & 0x7fff];
		}
		kernal = defaultkernal;

		bank = new C1571_memory_bank();

		disk_controller = new WD1770(clock_signal.slave_clock, floppy_disk);

		// Adapter handed to the disk in connect_disk, so disk data passes through VIA2 port A.
		data_port = new IO() {
			@Override
			public void peripheralWrite(int value) {
				VIA2.PA.peripheralWrite(value);
			}

			@Override
			public int read() {
				return VIA2.PA.read();
			}
		};

	}

	private class C1571_memory_bank extends Bank {

		/*
		 * $0000 - $07FF: 2KB RAM
		 * $1800 - $1BFF: VIA1
		 * $1C00 - $1FFF: VIA2
		 * $2000 - $3FFF: WD1770
		 * $4000 - $7FFF: CIA
		 * $8000 - $FFFF: 32KB Kernal ROM
		 */

		@Override
		public int getByte(int PC) {
			// Reads without side effects, serving only RAM and ROM; every other page returns 0xFF.
			switch (PC >> 12) {
			case 0:
				return ram[PC & 0x07FF];
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				return kernal[PC];
			}
			return 0xFF;
		}

		@Override
		public void getByte() {
			switch (cpu.AB >> 12) {
			case 0:
				// RAM is mirrored across $0000-$0FFF, so $0A10 reads ram[0x210].
				data = ram[cpu.AB & 0x07FF];
				break;
			case 1:
				// $18xx-$1Bxx select VIA1 and $1Cxx-$1Fxx VIA2; $10xx-$17xx leave data unchanged.
				switch (cpu.AB & 0xF00) {
				case 0x800:
				case 0x900:
				case 0xA00:
				case 0xB00:
					// Port B is refreshed from the bus before it is read. The mask keeps bits 5-6
					// only where jumpers are set, so drive 8 always reads them as 0.
					if ((cpu.AB & 0xF) == 0) {
						serialIN();
						data = (VIA1PB56 | 0x9f) & VIA1.getByte(cpu.AB);
					} else {
						data = VIA1.getByte(cpu.AB);
					}
					break;
				case 0xC00:
				case 0xD00:
				case 0xE00:
				case 0xF00:
					data = VIA2.getByte(cpu.AB);
					// Any VIA2 read clears BYTE READY while lock_BYTE is set.
					if (floppy_disk.lock_BYTE) {
						floppy_disk.clear_BYTE_READY();
					}
					break;
				}
				break;
			case 2:
			case 3:
				data = disk_controller.getByte(cpu.AB);
			break;
			case 4:
			case 5:
			case 6:
			case 7:
				data = CIA.getByte(cpu.AB);
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				data = kernal[cpu.AB];
				break;
			}
		}

		@Override
		public void setByte() {
			switch (cpu.AB >> 12) {
			case 0:
				ram[cpu.AB & 0x07FF] = data;
				break;
			case 1:
				switch (cpu.AB & 0xF00) {
				case 0x800:
				case 0x900:
				case 0xA00:
				case 0xB00:
					VIA1.setByte(cpu.AB, data);
					// Matches registers 0 and 2, port B and its direction register, which both
					// change the bus outputs.
					if ((cpu.AB & 0xD) == 0) {
						serialOUT();
					} else if (((cpu.AB & 0xD) == 1) || ((cpu.AB & 0xF) == 0xF)) {
						// PA5 toggles lock_BYTE and switches stepper_interval between 4 and 8. PA2
						// picks head 0 or 1.
						if (floppy_disk.lock_BYTE ^ ((VIA1.PA.readpins() & 0x20) == 0x20)) {
							floppy_disk.lock_BYTE = !floppy_disk.lock_BYTE;
							floppy_disk.stepper_interval = floppy_disk.lock_BYTE ? 4 : 8;
						}
						floppy_disk.select_head((VIA1.PA.readpins() & 0x04) >> 2);
					}
					break;
				case 0xC00:
				case 0xD00:
				case 0xE00:
				case 0xF00:
					switch (cpu.AB & 0xF) {
					case 0:
					case 2:
						// Port B is captured before the write so diskOUT can compare the old and
						// new stepper phase.
						int temp = VIA2.PB.read();
						VIA2.setByte(cpu.AB, data);
						diskOUT(temp);
						break;
					default:
						VIA2.setByte(cpu.AB, data);
					}
					if (floppy_disk.lock_BYTE) {
						floppy_disk.clear_BYTE_READY();
					}
					break;
				}
				break;
			case 2:
			case 3:
				disk_controller.setByte(cpu.AB, data);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				CIA.setByte(cpu.AB, data);
				break;
			}
		}
	}

	@Override
	public void hard_reset() {
		// Passing the current port B as the old value gives no phase change, so reset applies
		// motor, LED and speed without stepping.
		this.Sbus.setDATA(device_mask);
		this.Sbus.setCLK(device_mask);
		VIA1.reset();
		VIA2.reset();
		CIA.reset();
		diskOUT(VIA2.PB.read());
	}

	private void diskOUT(int old_value) {
		int new_value = VIA2.PB.read();
		// Acts only when PB2 changes. Switching on invalidates RPM and stamps the current tick.
		if (Motor ^ ((new_value & 4) == 4)) {// Motor on/off (PB2)
			Motor = !Motor;
			floppy_disk.RPM_valid = false;
			if (Motor) {
				floppy_disk.last_RPM_check = clock_signal.slave_clock.tick;
			}
		}
		set_74ls241((new_value & 2) == 2);
		led.switch_on((new_value & 8) == 8);
		// PB bits 5-6 give 32, 30, 28 or 26; for example 0x60 gives 32 - 6 = 26.
		floppy_disk.set_stepper_speed(32 - ((new_value & 0x60) >> 4));
		if (Motor){
			// Phase bits 0-1 step only with the motor on. Old 2 and new 1 satisfy (1+1)&3 = 2,
			// moving out; new 3 gives (3-1)&3 = 2, moving in; a jump of two does neither.
			if ((((old_value ^ new_value) & 3) != 0)) {
				if ((old_value & 3) == ((new_value + 1) & 3)) {
					floppy_disk.move_head_OUT();
				} else if ((old_value & 3) == ((new_value - 1) & 3)) {
					floppy_disk.move_head_IN();
				}
			}
		}
	}

	private void set_74ls241(boolean s) {
		if (state_74ls241 ^ s) {
			state_74ls241 = s;
		}
	}

	private void serialIN() {
		// Bus lines are inverted: a false ATN, CLK or DATA sets bit 7, 2 or 0. Bits 1, 3 and 4 are
		// always set.
		int serial = VIA1PB56 | 0x1a;
		if (!Sbus.ATN) {
			serial |= 0x80;
		}
		if (!Sbus.CLK) {
			serial |= 0x04;
		}
		if (!Sbus.get_DATA()) {
			serial |= 0x01;
		}
		VIA1.PB.peripheralWrite(serial);
	}

	public void serialOUT() {
		int temp = VIA1.PB.read();
		// PB3 clear sets CLK, otherwise CLK is cleared.
		if ((temp & 0x08) == 0) {
			this.Sbus.setCLK(device_mask);
		} else {
			this.Sbus.clrCLK(device_mask);
		}
		// DATA is set only when PB1 is clear, ATN is high or PB4 is set, and the CIA serial port
		// is not driving a set output.
		if (((temp & 0x02) == 0) && (Sbus.ATN || ((temp & 0x10) == 0x10)) && (!CIA.SP.trigger || !CIA.SP.out)) {// ATN out || CIA SP OUT
			this.Sbus.setDATA(device_mask);
		} else {
			this.Sbus.clrDATA(device_mask);
		}
	}

	public void connect_disk() {
		floppy_disk.connect(VIA2.CB2, data_port, VIA2.CA2);
		// Track 0 pulls VIA1 PA0 low, and leaving it restores the pin.
		floppy_disk.action_track_0 = new Support_Cycle() {
			@Override
			public void execute() {
				VIA1.PA.clearPIN(0);
			}
		};
		floppy_disk.action_exit_track_0 = new Support_Cycle() {
			@Override
			public void execute() {
				VIA1.PA.setPIN(0);
			}
		};
		// SYNC shows active low on VIA2 PB7.
		floppy_disk.SYNC_set = new Support_Cycle() {
			@Override
			public void execute() {
				VIA2.PB.clearPIN(7);
			}
		};
		floppy_disk.SYNC_reset = new Support_Cycle() {
			@Override
			public void execute() {
				VIA2.PB.setPIN(7);
			}
		};
		// Byte ready sets the CPU overflow flag and pulls VIA1 PA7 and VIA2 CA1 low; the reset
		// callback releases both.
		floppy_disk.BYTE_set = new Support_Cycle() {
			@Override
			public void execute() {
				main_cpu.setV_flag(true);
				VIA1.PA.clearPIN(7);
				VIA2.CA1.set_state(false);
			}
		};
		floppy_disk.BYTE_reset = new Support_Cycle() {
			@Override
			public void execute() {
				VIA1.PA.setPIN(7);
				VIA2.CA1.set_state(true);
			}
		};
		// Write protect drives VIA1 CA2 and VIA2 PB4 low and flags the WD1770.
		floppy_disk.WP_set = new Support_Cycle() {
			@Override
			public void execute() {
				VIA1.CA2.set_state(false);
				VIA2.PB.clearPIN(4);
				disk_controller.write_protect = true;
			}
		};
		floppy_disk.WP_reset = new Support_Cycle() {
			@Override
			public void execute() {
				VIA1.CA2.set_state(true);
				VIA2.PB.setPIN(4);
				disk_controller.write_protect = false;
			}
		};
		floppy_disk.action_index_pulse = new Support_Cycle() {
			@Override
			public void execute() {
				disk_controller.index_pulse();
			}
		};
	}

	@Override
	public String debug() {
		return cpu.disassemble() + " " + (Motor ? "Motor ON " : "Motor OFF")
				+ ((VIA2.PB.read() & 0x80) == 0 ? "SYNC " : "---- ") + "," + (floppy_disk.SYNC ? "SYNC " : "---- ")
				+ (VIA2.CB2.trigger ? " READ  " : "WRITE ") + "$" + hex(2, VIA2.PA.read()) + "," + hex(2, VIA2.PA.read_latch())
				+ " " + (floppy_disk.track.GCR_head_offset >> 3) + " " + floppy_disk.stepper_count + "/" + floppy_disk.stepper + " " + floppy_disk.bit_counter
				+ " "
				+ hex(3, floppy_disk.shifter);
	}
}
