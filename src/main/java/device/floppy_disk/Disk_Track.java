/*
 * Holds one circular track of raw bytes and a bit-level head position, GCR_head_offset.
 * end_of_track limits how much of raw_data is in use. Reading or writing past that limit wraps the
 * position to 0 and fires action_start_of_track.
 */
package device.floppy_disk;

import common.Support_Cycle;

public class Disk_Track {

	public int type = 0;
	public boolean changed;
	public int default_cycles_per_bit;

	public int end_of_track;
	public final int raw_data[];
	private int track_ptr;
	public boolean overflow;

	public int GCR_head_offset;

	private boolean default_speed;
	private int speed_compensate;
	private int current_cycles_per_bit;

	public final Support_Cycle action_start_of_track;

	public Disk_Track(int track_data_size, Support_Cycle action_start_of_track) {
		raw_data = new int[track_data_size];
		this.action_start_of_track = action_start_of_track;
	}

	/**
	 * This uses track_ptr, which is separate from GCR_head_offset, and it sets overflow each time
	 * the pointer wraps.
	 */
	public void write_and_rotate(int data) {
		raw_data[track_ptr++] = data;

		if (track_ptr >= end_of_track) {
			track_ptr = 0;
			overflow = true;
		}
	}

	public void reset_to_zero() {
		track_ptr = 0;
		overflow = false;
	}

	// Track length in bytes follows from the clock speed, bit rate and RPM
	public void configure_track(int clock_speed, int default_cycles_per_bit, int RPM) {
		// For example, 1000000 * 60 / (26 * 300) = 7692 bytes, while 32 cycles per bit gives 6250
		// bytes. The result is capped at the size of raw_data.
		end_of_track = ((clock_speed * 60) / (default_cycles_per_bit * RPM));

		if (end_of_track > raw_data.length) {
			end_of_track = raw_data.length;
		}

		if (track_ptr >= end_of_track) {
			track_ptr = 0;
		}

		this.default_cycles_per_bit = default_cycles_per_bit;
	}

	public void clear() {
		for (int i = 0; i < raw_data.length; i++) {
			raw_data[i] = 0;
		}

		track_ptr = 0;
		end_of_track = 0;

		overflow = false;
	}

	public void adjust(int cycles_per_bit) {
		current_cycles_per_bit = cycles_per_bit;
		default_speed = (cycles_per_bit == default_cycles_per_bit);
	}

	public void enter_track(int GCR_head_offset, int previous_end_of_track) {

		// The position is scaled by the ratio of the two track lengths. For example, bit 40000 on
		// a 7692-byte track becomes 40000 * 6250 / 7692 = 32501 on a 6250-byte track.
		if (end_of_track != previous_end_of_track) {

			// Get the ratio and scale
			// convert relative position from one track length to another
			GCR_head_offset *= end_of_track;
			GCR_head_offset /= previous_end_of_track;

			// rounding errors sometimes put the offset past the end of the
			// track
			if (GCR_head_offset >= (end_of_track << 3)) {
				GCR_head_offset = 0;
			}
		}

		this.GCR_head_offset = GCR_head_offset;
	}

	private void reset_track_pos() {
		GCR_head_offset = 0;
		action_start_of_track.execute();
	}

	public int read_next_bit() {

		int byte_offset = (GCR_head_offset >> 3);
		// Bits are read most significant first, so offset 0 is bit 7 of byte 0, because ~offset &
		// 7 equals 7 - (offset & 7).
		int bit = (~GCR_head_offset & 0b111);

		// byte_offset is taken before the wrap, so the track's last bit is still read.
		if (++GCR_head_offset >= (end_of_track << 3)) {
			reset_track_pos();
		}

		return ((raw_data[byte_offset] >> bit) & 1);
	}

	public void write_bit(boolean b) {

		int byte_offset = (GCR_head_offset >> 3);
		int bit = (1 << (~GCR_head_offset & 0b111));

		if (++GCR_head_offset >= (end_of_track << 3)) {
			reset_track_pos();
		}

		// Only the addressed bit changes, and the other seven bits of the byte are kept.
		raw_data[byte_offset] = (b ? (raw_data[byte_offset] | bit) : (raw_data[byte_offset] & ~bit));
	}
}
