package device.drive.cbm1571;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.pin.Master_Clock;

import device.floppy_disk.CBM_DOS;
import device.floppy_disk.DS_DD_5_25;
import device.floppy_disk.Disk_Image;

import org.junit.jupiter.api.Test;

class WD1770Test {

	private final Master_Clock clock = new Master_Clock();
	private final DS_DD_5_25 disk = new DS_DD_5_25(clock);
	private final WD1770 fdc = new WD1770(clock, disk);

	/* a blank disk, the head on track 18 */
	WD1770Test() {
		new Disk_Image("d64", 1, 42, new CBM_DOS(144, disk)).read(new int[174848]);
	}

	@Test
	void force_interrupt_ends_a_command_and_starts_none() {
		fdc.setByte(2, 5);
		fdc.setByte(0, 0xd0); // Force Interrupt
		clock.tick += 100_000;
		assertEquals(0, fdc.getByte(0) & 1); // not busy
		assertEquals(5, fdc.getByte(2));

		fdc.setByte(0, 0xc8); // Read Address
		clock.tick += 100;
		assertEquals(1, fdc.getByte(0) & 1);
		fdc.setByte(0, 0xd0);
		clock.tick += 100;
		assertEquals(0, fdc.getByte(0) & 1);
	}
}
