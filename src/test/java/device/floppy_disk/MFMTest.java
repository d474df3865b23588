package device.floppy_disk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Support_Cycle;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MFMTest {

	@Test
	void a_512_byte_sector_is_written_whole_with_one_crc_and_gap() {
		Disk_Track track = new Disk_Track(8000, new Support_Cycle());
		track.end_of_track = 6250;
		int[][] sectors = new int[2][512];
		// Each value repeats only four times in a row, so a copy shifted by more than a few bytes
		// shows.
		for (int i = 0; i < 512; i++) sectors[0][i] = i >> 2;
		MFM.sectors_mfm(5, 0, 2, 22, track, sectors);

		// index gap and marks (146), ID marks (16), ID (4), CRC (2), gap 2 (22), data marks (16)
		assertArrayEquals(sectors[0], Arrays.copyOfRange(track.raw_data, 206, 718));
		int crc = 0xe295;
		// Bytes 206 to 719 are the 512 data bytes and their 2 CRC bytes.
		for (int i = 206; i < 720; i++) crc = MFM.fdd_crc(crc, (byte) track.raw_data[i]);
		assertEquals(0, crc); // the data's CRC follows it
		// then gap 3 (23) and the next sector's ID
		assertArrayEquals(new int[] { 0, 0x1a1, 0x1a1, 0x1a1, 0xfe, 5, 0, 2, 2 }, Arrays.copyOfRange(track.raw_data, 754, 763));
	}
}
