/*
 * Checks that PSID puts the load address at the head of a tune's data, whether the header gives it
 * or the data does.
 */
package device.drive.disk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Memory;
import common.pin.Clock_signal;

import org.junit.jupiter.api.Test;

class PSIDTest {

	/* a PSID v2 header: load address, init $1003, play $1006, 2 songs, the second by CIA, PAL */
	private static int[] psid(int load, int... data) {
		// Header words are big-endian; a load address of 0 at offset 8 means that the first two
		// data bytes hold it, low byte first.
		int[] file = new int[0x7c + data.length];
		file[0] = 'P'; file[1] = 'S'; file[2] = 'I'; file[3] = 'D';
		file[5] = 2; file[7] = 0x7c; file[8] = load >> 8; file[9] = load & 0xff;
		file[10] = 0x10; file[11] = 0x03; file[12] = 0x10; file[13] = 0x06; file[15] = 2; file[17] = 1; file[21] = 2;
		file[0x77] = 0x04;
		System.arraycopy(data, 0, file, 0x7c, data.length);
		return file;
	}

	@Test
	void the_tune_s_data_starts_with_its_load_address_whether_the_header_or_the_data_gives_it() {
		PSID in_data = new PSID(new Memory(new Clock_signal(), true)), in_header = new PSID(new Memory(new Clock_signal(), true));
		in_data.read(psid(0, 0x00, 0x10, 0x60, 0xea));
		in_header.read(psid(0x1000, 0x60, 0xea));

		// The header's $1000 comes out as 0x00, 0x10, the same bytes that the other file carries
		// in its data.
		assertArrayEquals(new int[] { 0x00, 0x10, 0x60, 0xea }, in_data.data);
		assertArrayEquals(in_data.data, in_header.data);
		assertEquals(in_data.checksum, in_header.checksum); // HVSC's fingerprint leaves the load address out
	}
}
