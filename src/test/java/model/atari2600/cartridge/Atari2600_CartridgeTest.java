/*
 * Tests loading Atari 2600 cartridges. Each test writes ROM bytes to a temporary file and builds a
 * machine on a fresh clock. It resets the CPU, passes the file through the cartridge loader's
 * check_suffix and then load, and checks the result through the bank's reads and writes. One test
 * runs a short program on the master clock and inspects RAM and the TIA's pixel buffer. The other
 * checks how ROM size picks the address masking and the bank-switching hot spots.
 */
package model.atari2600.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.pin.Clock_signal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import model.atari2600.Atari2600memory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Atari2600_CartridgeTest {
	@TempDir
	Path dir;

	/* loads the ROM as File > load cartridge does, into a machine joined as Start_Atari2600 joins it */
	private Atari2600memory load(String name, int[] rom) throws Exception {
		// The ints are narrowed to bytes, so values such as 0xf0 are written as single file bytes.
		byte[] bytes = new byte[rom.length];
		for (int i = 0; i < rom.length; i++) bytes[i] = (byte) rom[i];
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), bytes);
		Atari2600memory memory = new Atari2600memory(new Clock_signal());
		memory.cpu.reset();
		memory.atari2600_cartridge.file_loader.check_suffix(file);
		memory.atari2600_cartridge.file_loader.load(true);
		return memory;
	}

	@Test
	void a_loaded_cartridge_runs_writing_the_ram_and_the_tia() throws Exception {
		int[] rom = new int[0x1000];
		int[] code = {0xa9, 0x42, 0x85, 0x80, 0xa9, 0x1e, 0x85, 0x09, 0x4c, 0x08, 0xf0}; // LDA #$42 STA $80 LDA #$1E STA COLUBK JMP *
		System.arraycopy(code, 0, rom, 0, code.length);
		// Sets the high byte of the 6502 reset vector at $FFFD to $F0; the low byte stays 0, so
		// the program starts at $F000.
		rom[0xffd] = 0xf0;
		Atari2600memory memory = load("bars.a26", rom);
		assertTrue(memory.atari2600_cartridge.inserted);
		for (int i = 0; i < 76 * 4; i++) memory.clock_signal.master_clock.cycle.execute();

		assertEquals(0x42, memory.bank.getByte(0x80));
		boolean drawn = false;
		// The colour written to COLUBK shows up in the pixel buffer shifted right by one: $1E
		// becomes $0F.
		for (byte pixel : memory.tia.model.pixel_buffers[0]) drawn |= pixel == 0x1e >> 1;
		assertTrue(drawn);
	}

	@Test
	void the_size_chooses_the_scheme_its_hot_spots_switch_on_read_and_write_and_the_address_is_masked() throws Exception {
		int[] mirrored = new int[0x800];
		// Each byte holds its own low address byte, so a read shows which ROM offset was reached:
		// $1834 masks to offset $034, and $F7FF masks to $7FF, which holds $FF.
		for (int i = 0; i < mirrored.length; i++) mirrored[i] = i & 0xff;
		Atari2600memory memory = load("2k.bin", mirrored);
		assertEquals(0x34, memory.bank.getByte(0x1834));
		assertEquals(0xff, memory.bank.getByte(0xf7ff));

		int[] plain = new int[0x1000];
		plain[0xff8] = 0x12; plain[0xfff] = 0x34;
		memory = load("4k.bin", plain);
		// At 4K, $1FF8 reads plain ROM offset $FF8 and switches no bank.
		assertEquals(0x12, memory.bank.getByte(0x1ff8));
		assertEquals(0x34, memory.bank.getByte(0xffff));

		// Sizes 8K, 16K and 32K with their first hot spot; banks = size >> 12 gives 2, 4 and 8.
		int[][] schemes = {{0x2000, 0xff8}, {0x4000, 0xff6}, {0x8000, 0xff4}}; // F8, F6, F4
		for (int[] scheme : schemes) {
			int banks = scheme[0] >> 12;
			int[] rom = new int[scheme[0]];
			// Every byte holds its 4K bank number, so any read shows the bank that is mapped in.
			for (int i = 0; i < rom.length; i++) rom[i] = i >> 12;
			memory = load(banks + ".bin", rom);
			assertEquals(banks - 1, memory.bank.getByte(0x1000));
			memory.bank.getByte(0x1000 + scheme[1]);
			assertEquals(0, memory.bank.getByte(0xf000));
			// A write to the last hot spot selects the last bank; for F6 that is $F000 + $FF6 + 3
			// = $FFF9.
			memory.bank.setByte(0xf000 + scheme[1] + banks - 1, 0);
			assertEquals(banks - 1, memory.bank.getByte(0x1234));
			// Reads one past the last hot spot and one before the first switch nothing; for F8
			// these are $1FFA and $1FF7.
			memory.bank.getByte(0x1000 + scheme[1] + banks);
			memory.bank.getByte(0x1000 + scheme[1] - 1);
			assertEquals(banks - 1, memory.bank.getByte(0x1234));
		}
	}
}
