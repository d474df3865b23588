package device.drive.cbm1571;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.pin.Master_Clock;

import device.floppy_disk.CBM_DOS;
import device.floppy_disk.DS_DD_5_25;
import device.floppy_disk.Disk_Image;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WD1770Test {

	/**
	 * A new clock, disk and controller for each test, as JUnit builds a new instance per test.
	 */
	private final Master_Clock clock = new Master_Clock();
	private final DS_DD_5_25 disk = new DS_DD_5_25(clock);
	private final WD1770 fdc = new WD1770(clock, disk);

	/* a blank disk, the head on track 18, whose sector 0 (block 357) holds $01 $FE */
	WD1770Test() {
		// Block 357 is 17 tracks of 21 sectors, the first sector of track 18; its bytes 8 and 9
		// are set.
		int[] image = new int[174848];
		image[357 * 256 + 8] = 0x01;
		image[357 * 256 + 9] = 0xfe;
		new Disk_Image("d64", 1, 42, new CBM_DOS(144, disk)).read(image);
	}

	/* runs the clock until the command ends, polling the status every 16 cycles and reading each byte that it requests */
	private List<Integer> run() {
		List<Integer> bytes = new ArrayList<>();
		clock.tick += 64; // the controller takes the command
		// Stops when busy (bit 0) clears or after 500000 cycles; bit 1 is a byte request, answered
		// by reading register 3.
		for (int end = clock.tick + 500_000; (fdc.getByte(0) & 1) != 0 && clock.tick < end; clock.tick += 16) {
			if ((fdc.getByte(0) & 2) != 0) bytes.add(fdc.getByte(3));
		}
		return bytes;
	}

	@Test
	void read_address_hands_over_each_next_id_field_of_the_track_a_byte_at_each_request() {
		fdc.setByte(0, 0xc8); // Read Address, no spin-up
		List<Integer> id = run();
		assertEquals(6, id.size()); // track, side, sector, size, CRC
		assertEquals(List.of(0, 1, 1), id.subList(1, 4));
		assertEquals(0x80, fdc.getByte(0)); // motor on; not busy, no CRC error, lost data or record not found
		assertEquals(id.get(0), fdc.getByte(2)); // the track goes to the sector register

		fdc.setByte(0, 0xc8); // past sector 1's data, whose $01 $FE is no ID mark
		assertEquals(List.of(0, 2, 1), run().subList(1, 4));
		assertEquals(0x80, fdc.getByte(0));
	}

	@Test
	void force_interrupt_ends_a_command_and_starts_none() {
		// The sector register must keep 5 through Force Interrupt.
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
