/*
 * Loads Atari 2600 cartridge images and plugs them into the machine's memory. Until a file is
 * read, the cartridge is 4K of 0xff. A read image keeps its buffer as rom and hands insert to
 * execute_now, which picks the bank scheme from the size, installs the Cartridge in memory and
 * hard resets.
 */
package model.atari2600.cartridge;

import common.Support_Cycle;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import java.io.File;
import java.util.Arrays;

import model.atari2600.Atari2600memory;

public class Atari2600_Cartridge {
	public final File_loader file_loader;
	public Cartridge cartridge;
	public boolean inserted;
	private final Atari2600memory memory;
	private int[] rom;

	public Atari2600_Cartridge(Atari2600memory m) {
		memory = m;
		int[] empty = new int[0x1000];
		Arrays.fill(empty, 0xff);
		cartridge = new Cartridge(empty, 0x1000);
		file_loader = new File_loader(new File_format[] { new ROM_image("bin"), new ROM_image("a26") }, "cartridge", new File("./cartridge"));
	}

	/*------------------------------------------------------------------------------*/
	/* a cartridge file: the ROM's bytes, nothing else */
	/*------------------------------------------------------------------------------*/
	private class ROM_image extends File_format {
		ROM_image(String suffix) {
			super(suffix);
		}

		@Override
		public void read(int[] buffer) {
			// The file format's buffer and rom are the same array.
			this.buffer = rom = buffer;
			memory.clock_signal.execute_now(insert);
		}
	}

	// the scheme follows from the size
	private final Support_Cycle insert = new Support_Cycle() {
		@Override
		public void execute() {
			// For example, 0x4000 bytes (16K) get hot spot 0xff6, giving four 4K banks chosen at
			// 0xff6 to 0xff9.
			switch (rom.length) {
			case 0x0800:
			// A 2K image has a mask of 0x7ff in Cartridge, so it is mirrored; with hot spot 0x1000
			// no masked address reaches a bank switch.
			case 0x1000:
				cartridge = new Cartridge(rom, 0x1000);
				break;
			case 0x2000:
				cartridge = new Cartridge(rom, 0xff8);
				break;
			case 0x4000:
				cartridge = new Cartridge(rom, 0xff6);
				break;
			case 0x8000:
				cartridge = new Cartridge(rom, 0xff4);
				break;
			// The previous cartridge and inserted stay as they were, and no reset follows.
			default:
				System.out.println("Cartridge size not supported: " + rom.length);
				return;
			}
			memory.cartridge = cartridge;
			inserted = true;
			memory.hard_reset();
		}
	};
}
