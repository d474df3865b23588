/*
 * Emulates the address space and I/O wiring of a disk drive's 6502 CPU. It has 2 KB of RAM
 * mirrored in the even 4 KB pages below 0x8000, two MOS6522 VIAs in the odd pages, and a 16 KB ROM
 * repeated across 0x8000-0xFFFF. The bank routes each CPU access by address. Reading VIA1 port B
 * first samples the serial bus, and writing it drives CLK and DATA back out. Writing VIA2 port B
 * drives the motor, LED, stepper speed and head steps. connect_disk maps the floppy's SYNC,
 * write-protect and byte-ready events onto VIA2 pins and the CPU overflow flag.
 */
package device.drive.cbm1541;

import common.Memory;
import common.ROM;
import common.Support_Cycle;
import common.pin.Clock_signal;
import common.pin.SerialBus;

import device.drive.LED;
import device.floppy_disk.DS_DD_5_25;

import zalrito.MOS6522;
import zalrito.cpu.MOS6502;

public class CBM1541memorymap extends Memory {

	public boolean ON = false;
	public int[] kernal;
	public final int[] jiffydos, defaultkernal;
	public final MOS6522 VIA1, VIA2;
	public boolean Motor = false;

	/**
	 * Drive number relative to 8, placed in port B bits 5-6; for example, drive 9 gives 1 << 5 =
	 * 0x20.
	 */
	private final int VIA1PB56;
	private final DS_DD_5_25 floppy_disk;
	private final SerialBus Sbus;
	private final int device_mask;
	private final MOS6502 main_cpu;
	private LED led;

	public CBM1541memorymap(int drive, SerialBus Sbus, Clock_signal clock, DS_DD_5_25 floppy_disk, LED led, int device_mask) {
		super(clock, false);
		slow_clock = clock.slave_clock;
		cpu = main_cpu = new MOS6502(clock, this);

		VIA1 = new MOS6522(main_cpu.IRQ);
		VIA2 = new MOS6522(main_cpu.IRQ);
		VIA2.CB2.state_change = new Support_Cycle() {
			@Override
			public void execute() {
				// Only a low CB2 level clears the disk's SYNC; a high level leaves it as it is.
				if (!VIA2.CB2.trigger) {
					floppy_disk.set_SYNC(false);
				}
			}
		};

		// VIA1 PB5-6
		VIA1PB56 = (drive - 8) << 5;
		this.Sbus = Sbus;
		this.floppy_disk = floppy_disk;
		this.device_mask = device_mask;

		int[] loadrom = ROM.getROM(getClass().getResourceAsStream("1541-II.251968-03.bin"));
		defaultkernal = new int[0x10000];
		// Masking with 0x3FFF repeats the 16 KB image four times, so kernal can be indexed by the
		// full address; for example, 0xC123 reads image offset 0x0123.
		for (int l = 0; l < 0x10000; l++)
			defaultkernal[l] = loadrom[l & 0x3FFF];

		loadrom = new int[0x4000];
		jiffydos = new int[0x10000];
		for (int l = 0; l < 0x10000; l++)
			jiffydos[l] = loadrom[l & 0x3FFF];

		// kernal is public and not final, so the image served above 0x8000 can be switched between
		// the two arrays.
		kernal = defaultkernal;
		bank = new C1541bank();
		ram = new int[0x800];
		this.led = led;
	}

	public void connect_disk() {
		floppy_disk.connect(VIA2.CB2, VIA2.PA, VIA2.CA2);
		floppy_disk.SYNC_set = new Support_Cycle() {
			@Override
			public void execute() {
				// SYNC is active low on PB7.
				VIA2.PB.clearPIN(7);
			}
		};
		floppy_disk.SYNC_reset = new Support_Cycle() {
			@Override
			public void execute() {
				VIA2.PB.setPIN(7);
			}
		};
		floppy_disk.WP_set = new Support_Cycle() {
			@Override
			public void execute() {
				VIA2.PB.clearPIN(4);
			}
		};
		floppy_disk.WP_reset = new Support_Cycle() {
			@Override
			public void execute() {
				VIA2.PB.setPIN(4);
			}
		};
		floppy_disk.BYTE_set = new Support_Cycle() {
			@Override
			public void execute() {
				// A ready byte sets the CPU's V flag directly and pulls CA1 low.
				main_cpu.setV_flag(true);
				VIA2.CA1.set_state(false);
			}
		};
		floppy_disk.BYTE_reset = new Support_Cycle() {
			@Override
			public void execute() {
				VIA2.CA1.set_state(true);
			}
		};
	}

	private class C1541bank extends Bank {
		private C1541bank() {
			super();
		}

		@Override
		public int getByte(final int PC) {
			// This read only serves RAM and ROM; VIA pages return 0xFF and are never touched. For
			// example, 0x2345 reads ram[0x345], while 0x2900 falls in the unmapped upper half of
			// the page.
			switch (PC >> 12) {
			case 0:
			case 2:
			case 4:
			case 6:
				if ((PC & 0xFFF) < 0x800) return ram[PC & 0xFFF];
				break;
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
			// For an unmapped address, data keeps its previous value.
			switch (cpu.AB >> 12) {
			case 0:
			case 2:
			case 4:
			case 6:
				if ((cpu.AB & 0xFFF) < 0x800) data = ram[cpu.AB & 0xFFF];
				break;
			case 1:
			case 3:
			case 5:
			case 7:
				switch (cpu.AB & 0xF00) {
				case 0x800:
					// Register 0 is port B. The bus is sampled first so the pins are current, and
					// bits 5-6 survive only where the drive number sets them.
					if ((cpu.AB & 0xF) == 0) {
						serialIN();
						data = (VIA1PB56 | 0b10011111) & VIA1.getByte(cpu.AB);
						return;
					}
					data = VIA1.getByte(cpu.AB);
					return;
				case 0xC00:
					data = VIA2.getByte(cpu.AB);
					return;
				}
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
			}
		}

		@Override
		public void setByte() {
			switch (cpu.AB >> 12) {
			case 0:
			case 2:
			case 4:
			case 6:
				if ((cpu.AB & 0xFFF) < 0x800) ram[cpu.AB & 0xFFF] = data;
				break;
			case 1:
			case 3:
			case 5:
			case 7:
				switch (cpu.AB & 0xF00) {
				case 0x800:
					VIA1.setByte(cpu.AB, data);
					// The mask is zero only for registers 0 and 2, port B data and direction,
					// which are the two that can change the outputs.
					if ((cpu.AB & 0xD) == 0) serialOUT();
					return;
				case 0xC00:
					switch (cpu.AB & 0xF) {
					case 0:
					case 2:
						// Port B is read before the write so that diskOUT can compare the old and
						// new stepper phases.
						int temp = VIA2.PB.read();
						VIA2.setByte(cpu.AB, data);
						diskOUT(temp);
						return;
					default:
						VIA2.setByte(cpu.AB, data);
						return;
					}
				}
			}
		}
	}

	private void serialIN() {
		// Bus lines are inverted into the port: a false line sets ATN on bit 7, CLK on bit 2 and
		// DATA on bit 0.
		int serial = VIA1PB56 | 0b11010;
		if (!Sbus.ATN) serial |= 0b10000000;
		if (!Sbus.CLK) serial |= 0b100;
		if (!Sbus.get_DATA()) serial |= 0b1;
		VIA1.PB.peripheralWrite(serial);
	}

	public void serialOUT() {
		int temp = VIA1.PB.read();
		if ((temp & 0x08) == 0)
			Sbus.setCLK(device_mask);
		else
			Sbus.clrCLK(device_mask);

		// DATA is driven when PB1 is clear and either ATN is true or PB4 is set.
		if ((temp & 0x02) == 0 && (Sbus.ATN || (temp & 0x10) == 16))
			Sbus.setDATA(device_mask);
		else
			Sbus.clrDATA(device_mask);
	}

	private void diskOUT(int old_value) {
		int new_value = VIA2.PB.read();

		// motor bit toggled
		if (Motor ^ (new_value & 4) == 4) {
			// On a motor change, the RPM must be revalidated, timed from the tick at which the
			// motor starts.
			Motor = !Motor;
			floppy_disk.RPM_valid = false;
			if (Motor) floppy_disk.last_RPM_check = clock_signal.slave_clock.tick;
		}
		led.switch_on((new_value & 8) == 8);
		// Bits 5-6 lower the value from 32; for example, 0x60 gives 32 - 6 = 26.
		floppy_disk.set_stepper_speed(32 - ((new_value & 0x60) >> 4));

		// The head steps only while the motor runs. A phase one lower steps out and one higher
		// steps in, wrapping: 3 to 0 steps in, and a jump of two does neither.
		if (Motor && (((old_value ^ new_value) & 3) != 0)) {
			if ((old_value & 3) == ((new_value + 1) & 3))
				floppy_disk.move_head_OUT();
			else if ((old_value & 3) == ((new_value - 1) & 3)) {
				floppy_disk.move_head_IN();
			}
		}
	}

	@Override
	public void hard_reset() {
		Sbus.setDATA(device_mask);
		Sbus.setCLK(device_mask);
		VIA1.reset();
		VIA2.reset();
		// Reapplies port B so the motor, LED and stepper speed match the reset VIA.
		diskOUT(VIA2.PB.read());
	}

	@Override
	public void snapshot() {
		// Every field goes through snapshot in a fixed order and takes back the returned value, so
		// reordering these calls would shift every later field.
		snapshot(ram);

		int temp = VIA2.PB.read();

		// STEPPER_COUNT
		floppy_disk.stepper_count = snapshot(BYTE, floppy_disk.stepper_count);

		// power state
		ON = snapshot(BYTE, ON ? 1 : 0) == 1;

		snapshot(BYTE, floppy_disk.track_number & 1);

		// TRACK NUMBER
		floppy_disk.track_number = snapshot(BYTE, floppy_disk.track_number + 2) - 2;

		floppy_disk.stepper = snapshot(BYTE, floppy_disk.stepper);
		floppy_disk.set_stepper_speed(floppy_disk.stepper);

		// unused fields
		snapshot(DWORD, 0); snapshot(DWORD, 0); snapshot(DWORD, 0); snapshot(DWORD, 0);

		// Only the even-indexed tracks of surface 0 are stored, each up to end_of_track, and each
		// is flagged as changed.
		for (int l = 0; l < floppy_disk.surfaces[0].length; l += 2) {
			for (int i = 0; i < floppy_disk.surfaces[0][l].end_of_track; i++) // BUFFER
				floppy_disk.surfaces[0][l].raw_data[i] = snapshot(BYTE, floppy_disk.surfaces[0][l].raw_data[i]);
			floppy_disk.surfaces[0][l].changed = true;
		}
		floppy_disk.changed = true;
		diskOUT(temp);
	}

	@Override
	public String debug() {
		return cpu.disassemble() + " " + (Motor ? "Motor ON " : "Motor OFF") + ((VIA2.PB.read() & 0x80) == 0 ? "SYNC " : "---- ") + "," +
				(floppy_disk.SYNC ? "SYNC " : "---- ") + (VIA2.CB2.trigger ? " READ  " : "WRITE ") + "$" + hex(2, VIA2.PA.read()) + "," +
				hex(2, VIA2.PA.read_latch()) + " " + (floppy_disk.track.GCR_head_offset >> 3) + " " + floppy_disk.stepper_count + "/" +
				floppy_disk.stepper + " " + floppy_disk.bit_counter + " " + hex(3, floppy_disk.shifter);
	}
}
