/*
 * Emulates a disk drive by wrapping a memory map that holds its CPU, two VIA chips and the
 * inserted disk. Each call to execute advances one cycle while the drive is on. An idle hook on
 * the CPU switches the drive off, and a change on the serial bus ATN line switches it back on.
 * Every state change is gated by the power flag.
 */
package device.drive.cbm1541;

import common.Microprocessor;
import common.Snapshot;
import common.Support_Cycle;
import common.pin.Clock_signal;
import common.pin.SerialBus;

import device.Floppy_drive;
import device.drive.LED;
import device.floppy_disk.DS_DD_5_25;

public class CBM1541 extends Floppy_drive {
	private final int drive_number;
	public static final boolean jiffydosON = false;
	private final CBM1541memorymap memory;
	private final SerialBus Sbus;

	@Override
	public String name() {
		return "c1541";
	}

	public CBM1541(int drive_number, SerialBus Sbus, Clock_signal clock, DS_DD_5_25 floppy_disk, LED led, int device_mask) {
		this.drive_number = drive_number;
		this.Sbus = Sbus;
		viewable_memory = memory = new CBM1541memorymap(drive_number, Sbus, clock, floppy_disk, led, device_mask);
		this.floppy_disk = floppy_disk;
		memory.cpu.idle_address = 0xEC9B; // KERNAL address
		// Runs the sleep hook whenever the CPU reaches the idle address.
		memory.cpu.execute_at_idle(sleep, false);
	}

	@Override
	public void loaddisk() {
		memory.ON = true;
		// Drives VIA2 port A, disk SYNC and CA1 low so the drive starts from a cleared read state.
		memory.VIA2.PA.peripheralWrite(0);
		floppy_disk.set_SYNC(false);
		memory.VIA2.CA1.set_state(false);
	}

	@Override
	public void connect() {
		memory.connect_disk();
	}

	@Override
	public void register_snapshot(Snapshot snapshot) {
		snapshot.register("DRIVE" + drive_number + "MEM", memory);
		snapshot.register("DRIVE" + drive_number + "CPU", memory.cpu);
		snapshot.register("DRIVE" + drive_number + "VIA1", memory.VIA1);
		snapshot.register("DRIVE" + drive_number + "VIA2", memory.VIA2);
	}

	public void jiffydos() {
		memory.kernal = memory.jiffydos;
	}

	public void defaultrom() {
		memory.kernal = memory.defaultkernal;
	}

	@Override
	public void execute() {
		if (memory.ON) {
			// The disk rotates first so that both VIAs and then the CPU see this cycle's disk
			// data.
			if (memory.Motor && floppy_disk.inserted) floppy_disk.rotateDisk();
			memory.VIA1.clockcycle();
			memory.VIA2.clockcycle();
			memory.cpu.clock_cycle.execute();
		}
	}

	private Support_Cycle sleep = new Support_Cycle() {
		@Override
		public void execute() {
			// Powers down only when byte 0x26C is zero, a disk is inserted, ATN is true and the
			// motor is stopped.
			if (memory.bank.getByte(0x26C) == 0 && floppy_disk.inserted && Sbus.ATN && !memory.Motor) memory.ON = false;
		}
	};

	@Override
	public void ATN() {
		if (power) {
			// CA1 receives the inverted ATN level.
			memory.VIA1.CA1.set_state(!Sbus.ATN);
			memory.serialOUT();
			ON();
		}
	}

	@Override
	public boolean sync() {
		// An unpowered drive always reports synced.
		return memory.cpu.clock_cycle.is_fetch_cycle() || !power;
	}

	@Override
	public void ON() {
		memory.ON = power;
	}

	@Override
	public void reset() {
		memory.ON = power;
		memory.hard_reset();
		memory.cpu.reset();
		// Applies the current bus state to CA1 and the serial output after the reset.
		ATN();
	}

	@Override
	public boolean get_motor_status() {
		return memory.Motor;
	}

	@Override
	public Microprocessor get_cpu() {
		return memory.cpu;
	}
}
