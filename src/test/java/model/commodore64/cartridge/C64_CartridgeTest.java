/*
 * Checks the cartridge emulation of one C64_machine shared by every test in the class. Each test
 * either opens .crt files through the Cartridge menu or inserts an REU or CP/M cartridge and runs
 * 6510 code. It then waits for a marker byte in RAM, $03FF for .crt ROMs and $C000/$C200 for
 * programs. The .crt files are assembled here from 8K banks that each write their own number + 1
 * to $03FF. A bank switch therefore shows as 2 instead of 1. Every test ejects what it inserted,
 * because the next test inherits the machine.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import model.commodore64.C64_machine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class C64_CartridgeTest {

	@TempDir
	static Path dir;

	/**
	 * Static and built once in start(), so state left by one test carries into the next; only
	 * close() ends it.
	 */
	private static C64_machine c64;

	@BeforeAll
	static void start() {
		c64 = new C64_machine();
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	@AfterAll
	static void close() {
		c64.close();
	}

	/* an 8K bank at $8000 started at reset (CBM80): it runs switch, then puts the byte at $9FFF, its bank's number + 1, in $03FF */
	private static int[] bank(int number, int... switch_bank) {
		int[] rom = new int[0x2000];
		// The signature bytes sit after the cold and warm vectors, so the code after them starts
		// at index 9, $8009.
		int[] start = { 0x09, 0x80, 0x09, 0x80, 0xc3, 0xc2, 0xcd, 0x38, 0x30, 0x78 }; // cold, warm, CBM80, SEI
		System.arraycopy(start, 0, rom, 0, start.length);
		System.arraycopy(switch_bank, 0, rom, start.length, switch_bank.length);
		// The switch code ends at p, and the marking code follows it.
		int p = start.length + switch_bank.length;
		// The JMP sits at offset p + 6 and jumps to itself. Addition binds tighter than &, so the
		// low byte is (p + 6) & 0xff: with no switch code p = 10, giving JMP $8010, and after a
		// 5-byte sta p = 15, giving $8015. The high byte stays 0x80.
		int[] mark = { 0xad, 0xff, 0x9f, 0x8d, 0xff, 0x03, 0x4c, p + 6 & 0xff, 0x80 }; // LDA $9FFF, STA $03FF, JMP *
		System.arraycopy(mark, 0, rom, p, mark.length);
		// Index 0x1fff is $9FFF, so bank 0 marks 1 and bank 1 marks 2.
		rom[0x1fff] = number + 1;
		return rom;
	}

	/* a .crt file: header of the type (EXROM low, GAME high), then its CHIP packets, each {bank, load address, data...} */
	private static File crt(int type, int[]... chips) throws IOException {
		int size = 0x40;
		// Each chip array holds its bank and load address before the data, hence −2. Two 8K banks
		// give 0x40 + 2 × 0x2010 = 0x4060 bytes.
		for (int[] chip : chips) size += 0x10 + chip.length - 2;
		int[] crt = new int[size];
		String signature = "C64 CARTRIDGE   ", name = "TYPE " + type;
		for (int i = 0; i < 16; i++) crt[i] = signature.charAt(i);
		// The type is big-endian at 0x16–0x17, then EXROM 0 and GAME 1.
		crt[0x13] = 0x40; crt[0x14] = 1; crt[0x16] = type >> 8; crt[0x17] = type & 0xff; crt[0x18] = 0; crt[0x19] = 1;
		for (int i = 0; i < name.length(); i++) crt[0x20 + i] = name.charAt(i);
		int p = 0x40;
		for (int[] chip : chips) {
			int length = chip.length - 2;
			crt[p] = 'C'; crt[p + 1] = 'H'; crt[p + 2] = 'I'; crt[p + 3] = 'P';
			// Only the low 16 bits of the 32-bit packet length are set: 0x2000 of data gives 0x20,
			// 0x10.
			crt[p + 6] = (length + 0x10) >> 8; crt[p + 7] = (length + 0x10) & 0xff;
			// The bank goes in the low byte of its 16-bit field, and the load address goes
			// big-endian after it.
			crt[p + 11] = chip[0]; crt[p + 12] = chip[1] >> 8; crt[p + 13] = chip[1] & 0xff;
			crt[p + 14] = length >> 8; crt[p + 15] = length & 0xff;
			System.arraycopy(chip, 2, crt, p + 0x10, length);
			p += 0x10 + length;
		}
		return C64_machine.write(dir.resolve("type" + type + ".crt").toFile(), crt);
	}

	private static int[] chip(int bank, int load, int[] data) {
		int[] chip = new int[data.length + 2];
		chip[0] = bank;
		chip[1] = load;
		System.arraycopy(data, 0, chip, 2, data.length);
		return chip;
	}

	/* the cartridge of the type, of two banks that both run switch at reset */
	private static File two_banks(int type, int... switch_bank) throws IOException {
		return crt(type, chip(0, 0x8000, bank(0, switch_bank)), chip(1, 0x8000, bank(1, switch_bank)));
	}

	private static void runs(File crt, Class<?> type, int marker) {
		// Cleared first, so a marker from the previous cartridge cannot pass.
		c64.mem.ram[0x3ff] = 0;
		c64.click("Cartridge", "Open...", crt);
		// The loaded type must map to its own class, checked before running.
		assertEquals(type, c64.mem.cartridge.getClass());
		assertTrue(c64.run_until(() -> c64.mem.ram[0x3ff] == marker, 20), type + " " + c64.mem.ram[0x3ff]);
		// Ejecting by the menu item named after the file must restore the base Cartridge class.
		c64.click("Cartridge", "Eject " + c64.mem.crt.name);
		assertEquals(Cartridge.class, c64.mem.cartridge.getClass());
	}

	private static int[] sta(int value, int address) {
		return new int[] { 0xa9, value, 0x8d, address & 0xff, address >> 8 };
	}

	@Test
	void each_type_of_crt_opened_starts_at_reset_and_switches_its_banks_and_eject_takes_it_out() throws IOException {
		// Marker 1 means bank 0 stays mapped. Marker 2 means the written or read register switched
		// to bank 1.
		runs(two_banks(0), Cartridge.class, 1);
		runs(two_banks(1, sta(0x08, 0xde00)), Action_Replay.class, 2);
		runs(two_banks(2), KCS_Power_Cartridge.class, 1);
		runs(two_banks(3, sta(0x61, 0xdfff)), Final_Cartridge_III.class, 2);
		runs(two_banks(4), Simons_Basic.class, 1);
		runs(two_banks(5, sta(0x01, 0xde00)), Ocean_Type_1.class, 2);
		runs(two_banks(6), Expert.class, 1);
		runs(two_banks(8, sta(0x01, 0xdf00)), Super_Games.class, 2);
		runs(two_banks(10), Epyx_FastLoad.class, 1);
		runs(two_banks(13), Final_Cartridge_I.class, 1);
		runs(two_banks(15, sta(0x00, 0xde01)), Game_System.class, 2);
		runs(two_banks(17, 0xad, 0x01, 0xde), Dinamic.class, 2);
		runs(two_banks(18), Zaxxon.class, 1);
		runs(two_banks(19, sta(0x01, 0xde00)), Magic_Desk.class, 2);
		runs(two_banks(45), Freeze_Frame.class, 1);
		runs(two_banks(46, 0xad, 0x00, 0xde), Freeze_Machine.class, 2);
		int[] vectors = new int[0x2000];
		// 0x1ffc of a chip loaded at $E000 is $FFFC, and $8009 is where bank() code begins.
		vectors[0x1ffc] = 0x09; vectors[0x1ffd] = 0x80; // an Ultimax cartridge brings its reset vector
		runs(crt(32, chip(0, 0x8000, bank(0, sta(0x01, 0xde00))), chip(0, 0xe000, vectors), chip(1, 0x8000, bank(1, sta(0x01, 0xde00)))),
				EasyFlash.class, 2);
		// After all ejects, BASIC must come back for later tests.
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	@Test
	void a_crt_of_one_32_kb_chip_opens_and_starts_at_reset() throws IOException {
		// Arrays.copyOf pads bank 0 with zeros to 32K, so $9FFF still holds 1.
		runs(crt(0, chip(0, 0x8000, Arrays.copyOf(bank(0), 0x8000))), Cartridge.class, 1);
	}

	@Test
	void the_magic_desk_switches_its_rom_off_when_bit_7_of_its_bank_is_set() throws IOException {
		int[] off = { 0xa2, 0x10, 0xbd, 0x18, 0x80, 0x9d, 0x00, 0xc0, 0xca, 0x10, 0xf7, 0x4c, 0x00, 0xc0, // copies the code after it to $C000, runs it
				0xa9, 0x80, 0x8d, 0x00, 0xde, 0x8d, 0xff, 0x9f, 0xad, 0xff, 0x9f, 0x8d, 0xff, 0x03, 0x4c, 0x0e, 0xc0 }; // $80 to $DE00 and to $9FFF, $9FFF to $03FF
		// 0x80 can only arrive if the read of $9FFF sees RAM rather than a bank byte. The code
		// runs from the $C000 copy because it switches off the ROM.
		runs(two_banks(19, off), Magic_Desk.class, 0x80);
	}

	@Test
	void the_freeze_of_the_freeze_frame_and_the_freeze_machine_runs_the_nmi_routine_of_their_rom() throws IOException {
		int[] rom = bank(0);
		int[] nmi = { 0xa9, 0x42, 0x8d, 0xff, 0x03, 0x4c, 0x05, 0x81 }; // at $8100: LDA #$42, STA $03FF, JMP *
		System.arraycopy(nmi, 0, rom, 0x100, nmi.length);
		// Offsets 0x1ffa–0x1ffb are $9FFA in the 8K image.
		rom[0x1ffa] = 0x00; rom[0x1ffb] = 0x81; // the NMI vector, at $FFFA in ultimax mode
		for (int type : new int[] { 45, 46 }) {
			c64.mem.ram[0x3ff] = 0;
			c64.click("Cartridge", "Open...", crt(type, chip(0, 0x8000, rom), chip(1, 0x8000, bank(1))));
			// Marker 1 shows bank 0 started before the freeze.
			assertTrue(c64.run_until(() -> c64.mem.ram[0x3ff] == 1, 20));
			c64.click("Cartridge", "Freeze");
			assertTrue(c64.run_until(() -> c64.mem.ram[0x3ff] == 0x42, 20), type + " " + c64.mem.ram[0x3ff]);
			c64.click("Cartridge", "Eject " + c64.mem.crt.name);
		}
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	/* a program that fetches a byte of the REU's bank to $C200 */
	private static int[] fetch(int bank) {
		return new int[] { 0xa9, 0x00, 0x8d, 0x02, 0xdf, 0xa9, 0xc2, 0x8d, 0x03, 0xdf, 0xa9, 0x00, 0x8d, 0x04, 0xdf, 0x8d, 0x05, 0xdf,
				0xa9, bank, 0x8d, 0x06, 0xdf, 0xa9, 0x01, 0x8d, 0x07, 0xdf, 0xa9, 0x00, 0x8d, 0x08, 0xdf, 0xa9, 0x91, 0x8d, 0x01, 0xdf };
	}

	/* an REU image of the banks of 64 KB, each starting with its number + 1 */
	private static File reu(int banks) throws IOException {
		// banks << 16 is 64 KB each, so reu(4) is 256 KB and reu(2) is 128 KB. Each bank's first
		// byte is bank + 1.
		int[] image = new int[banks << 16];
		for (int b = 0; b < banks; b++) image[b << 16] = b + 1;
		return C64_machine.write(dir.resolve(banks + ".reu").toFile(), image);
	}

	@Test
	void reu_images_of_128_and_256_kb_load_and_a_command_without_its_execute_bit_moves_nothing() throws IOException {
		c64.click("Cartridge", "Insert REU");
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
		c64.click("Cartridge", "Load REU", reu(4));
		assertTrue(c64.run(50, fetch(3)));
		// Bank 3 of the 256 KB image holds 4.
		assertEquals(4, c64.mem.ram[0xc200]);
		c64.click("Cartridge", "Load REU", reu(2));
		assertTrue(c64.run(50, fetch(1)));
		assertEquals(2, c64.mem.ram[0xc200]);
		// A 128 KB image has banks 0 and 1, so bank 3 reads bank 1, which holds 2.
		assertTrue(c64.run(50, fetch(3))); // the 128 KB wrap
		assertEquals(2, c64.mem.ram[0xc200]);
		// 0x77 cannot come from either image, so it stays only if nothing is moved.
		c64.mem.ram[0xc200] = 0x77;
		int[] no_execute = Arrays.copyOf(fetch(0), 41);
		no_execute[34] = 0x01; // fetch on $FF00, not executed
		no_execute[38] = 0xad; no_execute[39] = 0x00; no_execute[40] = 0xff; // LDA $FF00
		assertTrue(c64.run(50, no_execute));
		assertEquals(0x77, c64.mem.ram[0xc200]);
		c64.click("Cartridge", "Eject REU");
	}

	@Test
	void a_program_moves_memory_through_the_registers_of_the_inserted_reu() {
		c64.click("Cartridge", "Insert REU");
		assertTrue(c64.mem.c64_cartridge.reu_inserted);
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
		// i ^ 0x5a makes every byte differ from its index, so a copy that moved nothing or shifted
		// bytes fails.
		for (int i = 0; i < 0x100; i++) c64.mem.ram[0xc100 + i] = i ^ 0x5a;
		assertTrue(c64.run(50, 0xa9, 0x00, 0x8d, 0x02, 0xdf, 0xa9, 0xc1, 0x8d, 0x03, 0xdf, // C64 address $C100
				0xa9, 0x00, 0x8d, 0x04, 0xdf, 0x8d, 0x05, 0xdf, 0x8d, 0x07, 0xdf, 0xa9, 0x01, 0x8d, 0x08, 0xdf, // REU $000000, length $100
				0xa9, 0x90, 0x8d, 0x01, 0xdf, // stash, now
				0xad, 0x00, 0xdf, 0x8d, 0x00, 0xc0, // the status: end of block
				0xa9, 0x00, 0x8d, 0x02, 0xdf, 0xa9, 0xc2, 0x8d, 0x03, 0xdf, // C64 address $C200
				0xa9, 0x00, 0x8d, 0x04, 0xdf, 0x8d, 0x05, 0xdf, 0x8d, 0x06, 0xdf, 0x8d, 0x07, 0xdf, 0xa9, 0x01, 0x8d, 0x08, 0xdf,
				0xa9, 0x91, 0x8d, 0x01, 0xdf)); // fetch, now
		// Only bit 6 of the status read into $C000 is checked.
		assertEquals(0x40, c64.mem.ram[0xc000] & 0x40);
		for (int i = 0; i < 0x100; i++) assertEquals(i ^ 0x5a, c64.mem.ram[0xc200 + i]);
		c64.click("Cartridge", "Eject REU");
		assertFalse(c64.mem.c64_cartridge.reu_inserted);
	}

	@Test
	void with_the_cp_m_cartridge_a_program_hands_the_bus_to_the_z80_which_hands_it_back() {
		c64.click("Cartridge", "Insert CPM");
		assertTrue(c64.mem.c64_cartridge.cpm_inserted);
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
		int[] z80 = { 0x3e, 0x1a, 0x32, 0x00, 0xf6, 0x3e, 0x01, 0x32, 0x00, 0xce, 0x18, 0xfe }; // LD A,$1A; LD ($F600),A; LD A,1; LD ($CE00),A
		for (int i = 0; i < z80.length; i++) c64.mem.ram[0xc100 + i] = z80[i];
		// Both bytes are preset to 0x20, so each assert proves a write: 0x1a from the Z80, 0x01
		// from the 6510 after it.
		c64.mem.ram[0x0600] = c64.mem.ram[0x0601] = 0x20;
		assertTrue(c64.run(50, 0xa2, z80.length - 1, 0xbd, 0x00, 0xc1, 0x9d, 0x00, 0x10, 0xca, 0x10, 0xf7, // the Z80's code to $1000
				0xa9, 0x00, 0x8d, 0x00, 0xde, // the Z80 runs
				0xa9, 0x01, 0x8d, 0x01, 0x06)); // and the 6510 goes on
		assertEquals(0x1a, c64.mem.ram[0x0600]); // the Z80's $F600 is the C64's $0600
		assertEquals(0x01, c64.mem.ram[0x0601]);
		c64.click("Cartridge", "Eject CPM");
		assertFalse(c64.mem.c64_cartridge.cpm_inserted);
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
		// After ejecting CP/M, the master clock must run at the machine's frequency again.
		assertEquals(c64.get_clock_frequency(), c64.mem.clock_signal.master_clock.cycles_per_second);
	}
}
