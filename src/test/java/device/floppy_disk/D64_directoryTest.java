/*
 * Builds small .d64 and .d71 images in memory and checks that CBM_DOS, reading them through a
 * drive's track, finds the disk name, the free blocks, the directory entry and the file's bytes.
 */
package device.floppy_disk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import common.pin.Master_Clock;

import org.junit.jupiter.api.Test;

class D64_directoryTest {

	/* byte offset of a sector in a 35 track .d64 image */
	private static int offset(int track, int sector) {
		int blocks = 0;
		for (int t = 1; t < track; t++) blocks += t < 18 ? 21 : t < 25 ? 19 : t < 31 ? 18 : 17;
		return (blocks + sector) * 256;
	}

	private static final int[] program = {0x01, 0x08, 0xa9, 0x05, 0x8d, 0x20, 0xd0, 0x60};

	/* an image of one or two 35 track sides, its file "HELLO" at the given track and byte offset */
	private static int[] image(int sides, int track, int file) {
		int[] image = new int[174848 * sides];
		int bam = offset(18, 0), dir = offset(18, 1);
		// The BAM sector links to the first directory sector, 18/1; byte 3 is 0x80 only for a
		// two-sided image.
		image[bam] = 18; image[bam + 1] = 1; image[bam + 2] = 0x41; image[bam + 3] = sides == 2 ? 0x80 : 0;
		String name = "TESTDISK";
		for (int i = 0; i < 16; i++) image[bam + 144 + i] = i < name.length() ? name.charAt(i) : 0xa0;
		image[bam + 162] = '1'; image[bam + 163] = '2';
		image[bam + 4] = 20; // free blocks of track 1
		image[dir + 1] = 0xff;
		// Entry type 0x82 with its first block at sector 0 of the given track; byte 30 sets the
		// file's length to one block.
		image[dir + 2] = 0x82; image[dir + 3] = track; image[dir + 4] = 0;
		String file_name = "HELLO";
		for (int i = 0; i < 16; i++) image[dir + 5 + i] = i < file_name.length() ? file_name.charAt(i) : 0xa0;
		image[dir + 30] = 1;
		// A zero link ends the file in this sector, whose last used byte is 9, so bytes 2 to 9 are
		// the eight program bytes.
		image[file] = 0; image[file + 1] = 1 + program.length;
		System.arraycopy(program, 0, image, file + 2, program.length);
		return image;
	}

	@Test
	void reads_the_directory_and_a_file_of_a_d64_image_through_the_drive_s_gcr_track() {
		CBM_DOS dos = new CBM_DOS(144, new DS_DD_5_25(new Master_Clock()));
		new Disk_Image("d64", 1, 42, dos).read(image(1, 1, offset(1, 0)));
		dos.update_directory();

		assertEquals("TESTDISK        ", dos.readDirHeader());
		assertEquals(20, dos.free_blocks());
		assertEquals(1, dos.number_of_files);
		assertEquals("HELLO", dos.files[0].name);
		assertEquals("PRG ", dos.files[0].getType());
		dos.load_file(0);
		assertArrayEquals(program, dos.file);
	}

	@Test
	void loads_a_file_on_the_second_side_of_a_d71_image() {
		CBM_DOS dos = new CBM_DOS(144, new DS_DD_5_25(new Master_Clock()));
		// Side two starts 174848 bytes in, and its track 5 is track 40 of the disk, the track
		// named in the directory entry.
		new Disk_Image("d71", 2, 35, dos).read(image(2, 40, 174848 + offset(5, 0)));
		dos.update_directory();

		dos.load_file(0);
		assertArrayEquals(program, dos.file);
	}
}
