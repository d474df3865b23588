package model.atari2600.cartridge;

/*------------------------------------------------------------------------------*/
/* A cartridge seen in $1000-$1FFF: 2K (mirrored) or 4K, or 4K banks chosen by  */
/* reading or writing the hot spots from $1FF8 (F8, 8K), $1FF6 (F6, 16K) or     */
/* $1FF4 (F4, 32K), one hot spot per bank.                                      */
/*------------------------------------------------------------------------------*/
public class Cartridge {
	private final int[] rom;
	private final int mask;
	private final int hot_spot;
	private int bank;

	public Cartridge(int[] rom, int hot_spot) {
		this.rom = rom;
		this.hot_spot = hot_spot;
		mask = Math.min(rom.length, 0x1000) - 1;
		bank = rom.length - mask - 1;	// starts in the last bank
	}

	public int getByte(int address) {
		switch_bank(address & 0xfff);
		return rom[bank | (address & mask)];
	}

	public void setByte(int address, int data) {
		switch_bank(address & 0xfff);
	}

	private void switch_bank(int address) {
		int new_bank = (address - hot_spot) << 12;
		if (new_bank >= 0 && new_bank < rom.length)
			bank = new_bank;
	}
}
