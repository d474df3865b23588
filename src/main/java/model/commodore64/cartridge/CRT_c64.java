/*
 * Parses CRT cartridge images. The header supplies the type, the EXROM and GAME lines and the
 * name. Each CHIP packet is copied into a 64K bank array, keyed by bank number and pre-filled with
 * 0xFF. read also queues action_on_load on the clock, while init alone is used on snapshot
 * restore.
 */
package model.commodore64.cartridge;

import common.Memory;
import common.Support_Cycle;

import device.drive.disk.File_format;

import java.util.HashMap;
import java.util.Map;

public class CRT_c64 extends File_format {
	public Support_Cycle action_on_load;
	public String name = "";
	private int counter;
	private int number_of_banks;
	public int type;
	public boolean EXROM = true;
	public boolean GAME = true;
	private final Map<Integer, int[]> chips = new HashMap<>();
	/**
	 * Returned for bank numbers that the image does not contain.
	 */
	private final int[] empty_bank;
	Memory memory;

	public CRT_c64(Memory m) {
		super("crt");
		this.memory = m;
		empty_bank = new int[0x10000];
		for (int index = 0; index < 0x10000; index++)
			 empty_bank[index] = 0xFF;
	}

	public void eject() {
		buffer = new int[0];
		GAME = true;
		EXROM = true;
		// A type of -1 makes the cartridge manager fall back to an empty slot.
		type = -1;
		chips.clear();
		counter = 0;
		number_of_banks = 0;
	}

	@Override
	public void read(int[] buffer) {
		init(buffer);
		memory.clock_signal.execute_now(action_on_load);
	}


	public void init(int[] buffer) {
		this.buffer = buffer;
		reset();
		chips.clear();
		counter = 0;
		number_of_banks = 0;
		// eoi is tested right after reset(), so an empty buffer ejects the image instead of being
		// parsed.
		if (!eoi) {
			header = get_String(0x10);
			get_dword_h();
			version = get_word_h();
			type = get_word_h();
			// Each line is true only when its header byte is 1.
			EXROM = get_byte() == 1;
			GAME = get_byte() == 1;
			get_byte();
			get_byte();
			get_byte();
			get_byte();
			get_byte();
			get_byte();
			name = get_String(32);
			// Packets are read until fewer than 16 bytes remain or a packet does not begin with
			// CHIP.
			while (read_chip()) {}
		}
		else eject();
	}

	private boolean read_chip() {
		if (buffer.length < pointer + 0x10)
			return false;
		String chip_sig = "";
		for (int loop = 0; loop < 4; loop++)
			chip_sig += (char) get_byte();
		if (!chip_sig.equals("CHIP"))
			return false;
		get_dword_h();
		get_word_h();
		int bank_number = get_word_h();
		int load_address = get_word_h();
		int rom_size = get_word_h();
		int[] data = new int[rom_size];
		for (int loop = 0; loop < rom_size; loop++)
			data[loop] = get_byte();
		if (rom_size > data.length) {
			System.out.println("CHIP rom ERROR");
			return false;
		}
		// A size of 0x2000 gives a mask of 0x1FFF, and a size of 0x4000 gives 0x3FFF, so addr &
		// rom_mask indexes into the chip data.
		int rom_mask = (rom_size & 0xF000) - 1;
		// 0x8000 stays 0x8000 and counts as low ROM; 0xA000, and 0xE000 (which masks to 0xA000),
		// count as high ROM.
		load_address = load_address & 0xA000;
		boolean lo_rom = (load_address & 0xA000) == 0x8000;
		boolean hi_rom = (rom_size > 0x2000) || !lo_rom;
		int[] current_bank;
		// Chips that share a bank number are merged into one array.
		if (chips.containsKey(bank_number))
			current_bank = chips.get(bank_number);
		else {
			current_bank = new int[0x10000];
			for (int index = 0; index < current_bank.length; index++)
				current_bank[index] = 0xFF;
			chips.put(bank_number, current_bank);
			number_of_banks += 1;
		}
		if (lo_rom) {
			for (int addr = 0x8000; addr < 0xA000; addr++)
				current_bank[addr] = data[addr & rom_mask];
		}
		// A 16K chip at 0x8000 fills both halves: address 0xA000 & 0x3FFF = 0x2000 selects the
		// upper half of the data.
		if (hi_rom) {
			for (int addr = 0xA000; addr < 0xC000; addr++) {
				int value = data[addr & rom_mask];
				// High ROM data is written to both 0xA000–0xBFFF and 0xE000–0xFFFF.
				current_bank[addr + 0x4000] = value;
				current_bank[addr] = value;
			}
		}
		return true;
	}

	public int[] get_bank(int bank) {
		return chips.containsKey(bank) ? chips.get(bank) : empty_bank;
	}
}
