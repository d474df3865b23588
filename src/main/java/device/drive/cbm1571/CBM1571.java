/*
 * Emulates a disk drive that is stepped one cycle per execute call: each cycle advances disk
 * rotation, both VIAs, the CIA and the CPU held in one memory map, then bumps a master clock
 * shared with that map. The map holds all chip state and the ON flag, which ON, reset and ATN set
 * from the drive's power state. Serial bus changes reach the chips through ATN, SRQ and DATA.
 */
package device.drive.cbm1571;

import common.Microprocessor;
import common.pin.Clock_signal;
import common.pin.Master_Clock;
import common.pin.SerialBus;

import device.Floppy_drive;
import device.drive.LED;
import device.floppy_disk.DS_DD_5_25;

public class CBM1571 extends Floppy_drive {

	private final CBM1571_Memory_Map memory; //viewable
	private final SerialBus Sbus;
	private final Clock_signal clock_signal;
	private final Master_Clock clock = new Master_Clock();
	private int lastclock;

	public CBM1571(int drive_number, SerialBus Sbus, Clock_signal clock, DS_DD_5_25 floppy_disk, LED led,
			int device_mask) {
		// The same map object is exposed as viewable_memory.
		viewable_memory = memory = new CBM1571_Memory_Map(drive_number, Sbus, clock, floppy_disk, led, device_mask, this.clock);
		this.floppy_disk = floppy_disk;
		this.Sbus = Sbus;
		this.clock_signal = clock;
	}

	@Override
	public String name() {
		return "c1571";
	}	

	@Override
	public void execute() {
		if (memory.ON) {
			if (memory.Motor && floppy_disk.inserted) {
				floppy_disk.rotateDisk();
			}
			memory.VIA1.clockcycle();
			memory.VIA2.clockcycle();
			memory.CIA.clock_cycle.execute();
			memory.cpu.clock_cycle.execute();
			clock.tick++;
			// With lock_BYTE set, a second full cycle runs, so this call advances the clock by two
			// ticks instead of one.
			if (floppy_disk.lock_BYTE) {
				if (memory.Motor && floppy_disk.inserted) {
					floppy_disk.rotateDisk();
				}
				memory.VIA1.clockcycle();
				memory.VIA2.clockcycle();
				memory.CIA.clock_cycle.execute();
				memory.cpu.clock_cycle.execute();
				clock.tick++;
			}
		}
	}

	@Override
	public void connect() {
		memory.connect_disk();
	}

	@Override
	public void ON() {
		memory.ON = this.power;
	}

	@Override
	public void reset() {
		memory.ON = this.power;
		memory.hard_reset();
		memory.cpu.reset();
		memory.disk_controller.reset();
		// ATN re-applies the bus ATN level to VIA1 once the chips are reset.
		ATN();
		}

	@Override
	public void ATN() {
		if (this.power) {
			// CA1 receives the inverse of the bus ATN level.
			memory.VIA1.CA1.set_state(!Sbus.ATN);
			memory.serialOUT();
			this.ON();
		}
	}

	@Override
	public void SRQ() {
		memory.CIA.CNT.input(Sbus.SRQIN.trigger);
	}

	@Override
	public boolean get_motor_status() {
		return memory.Motor;
	}

	@Override
	public Microprocessor get_cpu() {
		return memory.cpu;
	}

	@Override
	public void DATA() {
		memory.CIA.SP.input(Sbus.DATA.trigger);
	}
}
