/*
 * Holds a file image as an int buffer and reads it with a cursor, plus an MD5 digest that
 * subclasses feed by hand. The get_ readers advance pointer and set eoi. reset must run before
 * parsing a new buffer, because it rewinds the cursor and clears the digest.
 */
package device.drive.disk;

import common.Support_Cycle;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class File_format {

	public int[] buffer = new int[0];
	public int pointer;
	public final Map<String, int[]> files = new HashMap<>();
	public boolean eoi, auto_load = false;
	protected final String suffix;
	protected String header;
	protected int version;
	private MessageDigest md;

	public File_format(String suffix) {
		this.suffix = suffix;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {}
	}

	public void read(int[] buffer) {this.buffer = buffer;}
	
	public void read(byte[] buffer) {}
	
	public void write(String filename) {}

	/**
	 * Once eoi is set this returns 0. eoi turns true while the last byte is read, so that byte is
	 * still returned. With length 3 the reads give b0, b1, b2 and then 0.
	 */
	protected int get_byte() {
		if (eoi) {
			return 0;
		}
		eoi = pointer >= buffer.length - 1;
		return buffer[pointer++];
	}

	protected int get_word() {
		// Little-endian, because Java evaluates the left operand first. The _h variants below are
		// big-endian.
		return get_byte() | (get_byte() << 8);
	}
 
	protected int get_dword() {
		return get_word() | (get_word() << 16);
	}
	
	protected int get_word_h() {
		return (get_byte() << 8) | get_byte();
	}

	protected int get_dword_h() {
		return (get_word_h() << 16) | get_word_h();
	}

	protected String get_String(int length) {
		String t = "";
		boolean valid = true;
		// All length bytes are always consumed, but text stops at the first zero. So "AB\0C" gives
		// "AB" and the pointer moves 4.
		for (int i = 0; i < length; i++) {
			int c = get_byte();
			if (valid &= (c != 0)) {
				t += (char) c;
			}
		}
		return t;
	}

	public void reset() {
		// An empty buffer starts with eoi set, so get_byte returns 0 without indexing.
		eoi = (buffer.length == 0);
		pointer = 0;
		md.reset();
	}

	String get_md5() {
		byte[] b = md.digest();
		String md5 = "";
		for (int ix = 0; ix < b.length; ++ix) {
			// Adding 0x100 and dropping the first digit pads each byte to two hex digits, so 0x0a
			// becomes "10a" and then "0a".
			md5 += Integer.toString((b[ix] & 0xff) + 0x100, 16).substring(1);
		}
		return md5;
	}

	void md5(int[] data, int offset) {
		for (; offset < data.length; offset++) {
			md.update((byte) data[offset]);
		}
	}

	void md5_word(int data) {
		md.update((byte) (data & 0xff));
		md.update((byte) (data >> 8));
	}

	void md5_byte(int data) {
		md.update((byte) (data & 0xff));
	}

	public Support_Cycle auto_load_cycle() {
		return new Support_Cycle();
	}
	
	protected void set_pointer(int p) {
	    this.pointer = p;
	    eoi = p >= buffer.length - 1;
	}
}
