package device.drive.disk;

import java.util.Arrays;

import output.VDU;

// Tape Format
//----------------------
//	* raw samples 
//	* packed bytes
//	* standard Header Data
//
// ==============================================================================
// | $00-$0B | Ascii C64-TAPE-RAW                                 | overall       |
// | $0C-$0C | Number Indicating TAP Version                      | Header        |
// | $0D-$0F | Reserved For Future Expansion                      | Header        |
// | $10-$13 | Size of Data File                                  | Header        |
// ==============================================================================

public class TAP extends File_format {

	public int total_time;

	public TAP() {
		super("tap");
	}

	@Override
	public void read(int[] buffer) {
		this.buffer = buffer;

		reset();

		header = get_String(0xC);

		version = get_byte();

		get_byte();
		get_byte();
		get_byte();

		int size = get_dword();

		// Version 0 turns each zero byte into four bytes, so size * 4 is the most the converted
		// data can need.
		int data[] = new int[version == 0 ? size * 4 : size];
		int n = 0;

		for (int i = 0; i < size; i++) {
			// Data bytes are copied from offset 0x14, just after the header.
			data[n++] = get_byte();

			// In version 0 a zero byte stands alone for a pulse longer than 255 * 8
			// cycles: it is kept as version 1 writes it, with 256 * 8 cycles.
			if (version == 0 && data[n - 1] == 0) {
				data[n++] = 0x00;
				data[n++] = 0x08;
				data[n++] = 0x00;
			}
		}

		// Drops the unused tail of the worst-case array; from here on buffer holds only version 1
		// pulse data.
		this.buffer = Arrays.copyOf(data, n);

		update_tape_info();

		// Rewinds so playback starts at the first pulse.
		reset();

		System.out.println(header + " VERSION " + version + ": " + size + " bytes  " + total_time
				+ " cycles");
	}

	/**
	 * Sums every pulse into total_time, then puts the read position back where it was.
	 */
	public void update_tape_info() {
		int saved_pos = pointer;

		reset();

		total_time = 0;

		while (!eoi) {
			total_time += get_next_pulse();
		}

		pointer = saved_pos;

		// The summing loop always ends with eoi set, so it is worked out again from the restored
		// position.
		eoi = pointer >= buffer.length;
	}

	// returns the length of the next pulse on the tape in cycles
	public int get_next_pulse() {

		int tape_pulse_delay = get_byte() << 3;

		if (tape_pulse_delay == 0) {
			tape_pulse_delay = get_byte() | (get_byte() << 8) | (get_byte() << 16);

			// A zero count becomes 1, so no pulse is ever zero cycles long.
			if (tape_pulse_delay == 0) {
				tape_pulse_delay = 1;
			}
		}

		return tape_pulse_delay;
	}

	@Override
	public void write(String filename) {
		// Splits at the last dot only, so "a.b.t64" keeps "a.b". A name without a dot is kept
		// whole.
		String[] temp = filename.split("\\.(?=[^\\.]+$)");
		VDU.writefile(temp[0] + ".tap", write());
	}

	public byte[] write() {

		// Header (12 bytes), version, reserved (3 bytes), filesize (4 bytes).
		// File size is the total bytes minus 20: 16 bytes for the header +
		// 4 bytes for the filesize.

		int header[] = { 0x43, 0x36, 0x34, 0x2D, 0x54, 0x41, 0x50, 0x45, 0x2D, 0x52, 0x41, 0x57, 1,
				0, 0, 0 };

		// Written data is always version 1, because read() has already converted version 0 zero
		// bytes.
		byte data[] = new byte[buffer.length + 20];

		for (int i = 0; i < header.length; i++) {
			data[i] = (byte) header[i];
		}

		// The data size is stored little-endian.
		data[16] = (byte) (buffer.length & 0x000000FF);
		data[17] = (byte) ((buffer.length >> 8) & 0x000000FF);
		data[18] = (byte) ((buffer.length >> 16) & 0x000000FF);
		data[19] = (byte) ((buffer.length >> 24) & 0x000000FF);

		for (int i = 0; i < buffer.length; i++) {
			data[i + 20] = (byte) buffer[i];
		}

		return data;
	}
}
