/*
 * Keeps a fixed array of Disk_file entries alongside directory and load hooks that return empty,
 * zero or nothing.
 */
package device.floppy_disk;

import device.drive.disk.Disk_file;

public class DOS {

	public int file[];

	public int number_of_files;

	public final Disk_file files[];

	public DOS(int number_of_files) {
		files = new Disk_file[number_of_files];
		// Each slot gets its own Disk_file, so no entry is null.
		for (int f = 0; f < files.length; f++) {
			files[f] = new Disk_file();
		}
	}

	public void update_directory() {

	}

	public String readDirHeader() {
		return "";
	}

	public int free_blocks() {
		return 0;
	}

	public String readDirHeaderID() {
		return "";
	}

	public void load_file(int file_index) {
	}

	public void clear_disk_image() {
	}

	public int[] get_default_zone_size(int track) {
		// The track is ignored, and each call builds a new array.
		return new int[] { 21, 26, 8 };
	}

}
