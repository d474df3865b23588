/*
 * Builds a 256-entry CRC-CCITT table for polynomial 0x1021 at construction, and fdd_crc folds one
 * byte into a 16-bit CRC with it.
 */
package device.drive.cbm1571;

import device.floppy_disk.DS_DD_5_25;

public class FDD {

	private int[] crc1021;
	private int raw_position;

	public FDD() {
		fdd_init_crc1021();
	}

	private void fdd_init_crc1021() {
		crc1021 = new int[256];

		//
		// make lookup table for CRC-CCITT
		//
		for (int i = 0; i < 256; i++) {
			int w;

			// compute CRC
			w = i << 8;
			// Entry 1 starts at 0x0100; only the eighth shift carries out, giving 0x1021.
			for (int j = 0; j < 8; j++) {
				if ((w & 0x8000) == 0x8000) {
					w <<= 1;
					w ^= 0x1021;
				} else {
					w <<= 1;
				}
			}

			// emit CRC
			crc1021[i] = w & 0xffff;
		}
	}

	public void fdd_update_raw(DS_DD_5_25 disk) {
		
		byte[] buffer = new byte[256];

	}

	private void fdd_raw_write(int i) {
		raw_position++;
	}

	private void fdd_raw_write_sync(int i) {
		raw_position++;
	}

	private int fdd_crc(int crc, byte b) {
		return (crc1021[crc >> 8 ^ b] ^ crc << 8) & 0xffff;
	}

}
