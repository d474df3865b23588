package device.floppy_disk;

public class CBM_DOS extends DOS {

	private boolean double_sided;

	// disk_image = (tracks) * (sectors) * (bytes)
	public final int disk_image[][][];
	public final int error_bytes[][];
	public final int tracks_per_side;

	public final DS_DD_5_25 disk;

	public CBM_DOS(int number_of_files, DS_DD_5_25 disk) {
		super(number_of_files);

		this.disk = disk;

		// Surfaces are indexed by half-track, so 84 half-tracks give 42 tracks per side.
		tracks_per_side = disk.surfaces[0].length >> 1;

		// Side s, track t (0-based) is stored at index s * tracks_per_side + t.
		disk_image = new int[disk.surfaces.length * tracks_per_side][][];
		error_bytes = new int[disk_image.length][];

		for (int t = 0; t < disk_image.length; t++) {

			// The zone is chosen by track mod tracks_per_side, so both sides get the same zone
			// layout.
			int zone_info[] = get_default_zone_size(t);

			disk_image[t] = new int[zone_info[0]][256];
			error_bytes[t] = new int[disk_image[t].length];
		}
	}

	public void update_directory() {
		number_of_files = 0;

		// Track 18 sector 0 holds the disk name, ID and free-block counts. The directory chain
		// starts at track 18 sector 1.
		readDirSector(18, 1); // Read first sector of the directory
	}

	public String readDirHeader() {

		String disk_name = "";

		for (int l = 144; l < 160; l++) {
			disk_name += (getByte(18, 0, l) == 160 ? " " : (char) getByte(18, 0, l));
		}

		return disk_name;
	}

	public int free_blocks() {

		// Byte 3 equal to 128 marks a double-sided disk. getByte() depends on this flag to map
		// tracks above 35.
		double_sided = getByte(18, 0, 3) == 128;

		int free_blocks = 0;

		// Track t's free count is at 4 * t, for tracks 1 to 35. Offset 0x48 = 4 * 18 is skipped,
		// so the directory track is not counted.
		for (int l = 4; l < 143; l += 4) {
			if (l != 0x48) {
				free_blocks += getByte(18, 0, l);
			}
		}

		if (double_sided) {
			// The 35 bytes 0xDD-0xFF hold the free counts of the second side's tracks.
			for (int l = 0xDD; l <= 0xFF; l++) {
				free_blocks += getByte(18, 0, l);
			}
		}
		return free_blocks;
	}

	public String readDirHeaderID() {

		String disk_id = "";

		for (int l = 161; l < 167; l++) {
			disk_id += (getByte(18, 0, l) == 160 ? " " : (char) getByte(18, 0, l));
		}

		return disk_id;
	}

	private void readDirSector(int track, int sector) {
		boolean eof = false;

		// A sector holds 8 entries of 32 bytes: type at +2, start track/sector at +3/+4, name at
		// +5..+20, block count at +30/+31.
		for (int loop = 0; loop < 8; loop++) {
			if (!eof) {
				int offset = (loop * 32) + 2;
				files[number_of_files].type = getByte(track, sector, offset++);
				files[number_of_files].track = getByte(track, sector, offset++);
				files[number_of_files].sector = getByte(track, sector, offset++);
				files[number_of_files].name = "";
				// Read Filename (16 Bytes, 0xA0 padding)
				boolean end_of_name = false;

				// The first 0xA0 ends the name and later characters are dropped. A 0 byte marks
				// the end of the list, and later entries in this sector are skipped.
				for (int loop2 = 0; loop2 < 16; loop2++) {
					if (getByte(track, sector, offset) == 160) {
						end_of_name = true;
					} else if (getByte(track, sector, offset) == 0) {
						eof = true;
						end_of_name = true;
					} else {
						if (!end_of_name) {
							files[number_of_files].name += (char) getByte(track, sector, offset);
						}
					}
					offset++;
				}
				offset += 9;
				files[number_of_files].size = getByte(track, sector, offset++)
						| (getByte(track, sector, offset) << 8);

				// Skip Blank Files
				if (!eof) {
					number_of_files++;
				}
			}
		}

		// If the next track is 0x00 then there are no more links. ie The Last
		// Sector
		int nTrack = getByte(track, sector, 0);
		int nSect = getByte(track, sector, 1);

		// Sector 0xFF or track 0 ends the chain. Tracks above 45 are not followed.
		if ((nTrack != 0) && (nSect != 0xFF) && (nTrack <= 45)) {
			readDirSector(nTrack, nSect);
		}
	}

	private int getByte(int t, int sector, int position) {
		// Tracks are 1-based. With 42 tracks per side, track 36 becomes 43, i.e. index 42, the
		// first track of side two. A sector or position out of range reads as 0.
		if (double_sided && t > 35) t += tracks_per_side - 35; // second side
		return (t <= disk_image.length && sector < disk_image[t - 1].length && position < 256)
				? disk_image[t - 1][sector][position]
				: 0;
	}

	public void load_file(int file_index) {
		int temp[] = new int[65536];
		int count = 0;

		if ((file_index >= number_of_files) || (file_index == -1))
			System.out.println("Invalid Selection:" + file_index);
		else {
			System.out.println(files[file_index].output());

			// A chain of sectors makes up a given file
			// Then read the file to the IO Buffer
			// Get the link for the first block
			int next_track = files[file_index].track;
			int next_sector = files[file_index].sector;

			if (next_track != 0) {

				int t;

				do {
					t = next_track;
					int sector = next_sector;

					// The link (2 bytes) for a file block is at the front
					next_track = getByte(t, sector, 0);
					next_sector = getByte(t, sector, 1);

					// A linked sector holds 254 bytes of data.
					// In the last sector the link's sector byte is the
					// position of the last used byte.
					for (int loop = 2; loop < (next_track == 0 ? next_sector + 1 : 256); loop++) {
						temp[count++] = getByte(t, sector, loop);
					}
				} while (next_track != 0);

				if (t > 0) {
					// Leaves the head on the even half-track of the last block read.
					disk.track_number = ((t - 1) << 1);
					disk.set_track();
				}
			}
		}

		// An invalid selection leaves an empty file.
		file = new int[count];

		System.arraycopy(temp, 0, file, 0, count);
	}

	@Override
	public void clear_disk_image() {

		disk.init_disk();

		for (Disk_Track[] tracks : disk.surfaces) {
			for (int track = 0; track < disk.surfaces[0].length; track++) {
				tracks[track].clear();
				// track >> 1 turns the half-track into a track number for its zone.
				tracks[track].configure_track(1_000_000, get_default_zone_size(track >> 1)[1], 300);
			}
		}

		for (int[][] tracks : disk_image) {
			for (int[] sector : tracks) {
				for (int b = 0; b < sector.length; b++) {
					sector[b] = 0x00;
				}
			}
		}
	}

	private void update_image() {

		for (int t = 0; t <= disk.last_valid_track; t++) {
			// Only side 0 is decoded back into the sector image.
			GCR.gcr_sectors(disk.surfaces[0][t << 1], disk_image[t]);
		}
	}

	// Decode changed tracks of every side back into the sector image
	public void update_image_tracks() {

		for (int side = 0; side < disk.surfaces.length; side++) {

			Disk_Track tracks[] = disk.surfaces[side];

			for (int track = 0; track < tracks_per_side; track++) {
				// Only even half-tracks are decoded. The flag is cleared after decoding, so each
				// change is decoded once.
				if (tracks[track << 1].changed) {
					GCR.gcr_sectors(tracks[track << 1], disk_image[track + side * tracks_per_side]);

					if (disk.last_valid_track < track) {
						disk.last_valid_track = track;
					}

					tracks[track << 1].changed = false;
				}
			}
		}
	}

	public void load(int sides) {

		double_sided = getByte(18, 0, 3) == 128;

		int id1 = getByte(18, 0, 162);
		int id2 = getByte(18, 0, 163);

		for (int side = 0; side < sides; side++) {

			int track_offset = side * tracks_per_side;

			// A single-sided image holding several sides takes each side's ID from that side's own
			// track 18.
			if (side > 0 && !double_sided) {
				id1 = getByte(18 + side * tracks_per_side, 0, 162);
				id2 = getByte(18 + side * tracks_per_side, 0, 163);
			}

			for (int t = 0; t <= disk.last_valid_track; t++) {

				GCR.sectors_gcr(
						t + 1 + (double_sided ? side * (disk.last_valid_track + 1) : 0), // track
						id1, // disk_id_t
						id2, // disk_id_s
						5, // format
						9, // nZones
						get_default_zone_size(t)[2], // first_SYNC_length
						disk.surfaces[side][t << 1], // current track
						disk_image[t + track_offset], // sector
						error_bytes[t + track_offset]);
			}
		}

		disk.set_track();
		disk.changed = false;
		disk.action_on_load.execute();

		update_image();
	}

	// Returns { sectors per track, default cycles per bit, first SYNC length }
	public int[] get_default_zone_size(int track) {

		// tracks 0-16
		if (track % tracks_per_side < 17) {
			return new int[] { 21, 26, 8 };
		}

		// tracks 17-23 (24)
		if (track % tracks_per_side < 24) {
			return new int[] { 19, 28, 18 };
		}

		// tracks 24-29 (30)
		if (track % tracks_per_side < 30) {
			return new int[] { 18, 30, 12 };
		}

		// tracks 30+
		return new int[] { 17, 32, 9 };
	}

}
