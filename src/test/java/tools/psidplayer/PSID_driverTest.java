package tools.psidplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Memory;
import common.ROM;
import common.pin.Clock_signal;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import tools.Assembler;
import zalrito.cpu.MOS6510;

class PSID_driverTest {

	/* file offset of a C64 address in the image, which starts with the CRT header at $7FB0 */
	private static int offset(int address) {
		return address - 0x7fb0;
	}

	/**
	 * Searches only the driver's code, from just past the CBM80 signature up to the parameter
	 * block; the bound keeps a match from reaching into $9FF0.
	 */
	private static boolean holds(int[] image, int... code) {
		for (int i = offset(0x8009); i + code.length <= offset(0x9ff0); i++)
			if (Arrays.equals(Arrays.copyOfRange(image, i, i + code.length), code)) return true;
		return false;
	}

	@Test
	void psid_asm_assembles_to_a_crt_file_whose_parameter_block_sits_where_PSID_player_pokes_it() {
		byte[] source = ROM.get_bytes(getClass().getResourceAsStream("psid.asm"));
		int[] cart = new Assembler(new MOS6510(new Clock_signal(), new Memory(new Clock_signal(), true))).assemble(source);

		// $40 bytes of CRT header, $10 of CHIP header and an 8K ROM at $8000: $40 + $10 + $2000 =
		// $2050.
		assertEquals(0x2050, cart.length);
		int[] header = Arrays.copyOfRange(cart, 0, 0x1a);
		assertArrayEquals(new int[] {'C', '6', '4', ' ', 'C', 'A', 'R', 'T', 'R', 'I', 'D', 'G', 'E', ' ', ' ', ' ',
				0, 0, 0, 0x40, 1, 0, 0, 0, 0, 1}, header); // length $40, version 1.0, type 0, EXROM 0, GAME 1
		assertArrayEquals(new int[] {'C', 'H', 'I', 'P', 0, 0, 0x20, 0x10, 0, 0, 0, 0, 0x80, 0, 0x20, 0},
				Arrays.copyOfRange(cart, offset(0x7ff0), offset(0x8000)));
		assertArrayEquals(new int[] {0xc3, 0xc2, 0xcd, 0x38, 0x30}, Arrays.copyOfRange(cart, offset(0x8004), offset(0x8009)));
		// The cold start vector is little-endian and must point into the code, not into the
		// signature or the parameter block.
		int cold = cart[offset(0x8000)] | cart[offset(0x8001)] << 8;
		assertTrue(cold >= 0x8009 && cold < 0x9ff0);
		// PSID_player pokes the parameters from file offset $2040: the driver reads them at $9FF0
		assertEquals(0x2040, offset(0x9ff0));
		assertTrue(holds(cart, 0xad, 0xf0, 0x9f, 0x20), "LDA $9FF0; JSR");
		assertTrue(holds(cart, 0x6c, 0xf1, 0x9f), "JMP ($9FF1)");
		assertTrue(holds(cart, 0x6c, 0xf3, 0x9f), "JMP ($9FF3)");
		assertTrue(holds(cart, 0xad, 0xf6, 0x9f), "LDA $9FF6");
		assertTrue(holds(cart, 0x4c, 0x81, 0xea), "JMP $EA81");
	}
}
