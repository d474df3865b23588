/*
 * Copies a flat sector-image file into CBM_DOS's sector arrays and writes them back out.
 * disk_image shares its rows with dos.disk_image, so read fills the dos image directly. read then
 * fills the error bytes, sets last_valid_track from the number of rows filled and calls dos.load
 * to rebuild the tracks.
 */
package device.floppy_disk;

import device.drive.disk.File_format;

import output.VDU;

public class Disk_Image extends File_format {

	public final int disk_image[][][];
	public final int error_bytes[][];
	public final CBM_DOS dos;

	private final int sides;

	public Disk_Image(String suffix, int sides, int tracks_per_side, CBM_DOS dos) {
		super(suffix);

		this.sides = sides;
		this.dos = dos;

		disk_image = new int[sides * tracks_per_side][][];

		error_bytes = dos.error_bytes;

		// Rows are shared, not copied. Side s, track t maps to dos row t + s *
		// dos.tracks_per_side, so second-side rows land in dos's second half even when this image
		// has fewer tracks per side.
		for (int t = 0; t < tracks_per_side; t++) {
			for (int side = 0; side < sides; side++) {
				disk_image[t + side * tracks_per_side] = dos.disk_image[t
						+ side * dos.tracks_per_side];
			}
		}
	}

	@Override
	public void read(int[] buffer) {
		this.buffer = buffer;

		reset();

		dos.clear_disk_image();

		int t = 0;

		// t is limited to the number of tracks.
		// if the disk image is not big enough to take a track then stop.
		while (t < disk_image.length && (disk_image[t].length << 8) <= buffer.length - pointer) {
			for (int[] sector : disk_image[t]) {
				for (int i = 0; i < sector.length; i++) {
					sector[i] = get_byte();
				}
			}
			t++;
		}

		// The error bytes for every track follow the sector data, however many tracks were
		// actually filled.
		for (int[] sector : error_bytes) {
			for (int i = 0; i < sector.length; i++) {
				sector[i] = get_byte();
			}
		}

		// t counts rows across all sides, so 70 rows on two sides give a last_valid_track of 34.
		dos.disk.last_valid_track = (t / sides) - 1;

		dos.load(sides);

		System.out.println(
				"Loaded disk:Sides=" + sides + " number of tracks=" + (dos.disk.last_valid_track
						+ 1)
		);

	}

	@Override
	public void write(String filename) {
		String temp[] = filename.split("\\.(?=[^\\.]+$)");

		int disk_size = 0;

		// A one-sided image is written only up to last_valid_track, while a two-sided image writes
		// every row.
		int number_of_tracks = (sides == 1 ? dos.disk.last_valid_track : disk_image.length - 1);

		for (int l = 0; l <= number_of_tracks; l++) {
			disk_size += (disk_image[l].length << 8);
		}

		byte data[] = new byte[disk_size];

		int pos = 0;

		for (int t = 0; t <= number_of_tracks; t++) {
			for (int[] s : disk_image[t]) {
				for (int d : s) {
					data[pos++] = (byte) d;
				}
			}
		}

		VDU.writefile(temp[0] + "." + suffix, data);

		dos.disk.action_on_save.execute();
	}
}
