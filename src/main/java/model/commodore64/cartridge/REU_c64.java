/*
 * Loads a RAM expansion image, splits it into banks of at most 512K, and returns a bank by number.
 */
package model.commodore64.cartridge;

import device.drive.disk.File_format;

public class REU_c64 extends File_format
{
	public int bits_set=0;
	public int df00_bit_4;
	private int reu_bank_hi_mask;
	public int mask;
	private int[][] reu_bank;
	private final int[] empty_bank=new int[0x10000];

	public REU_c64()
	{
		super("reu");
		for(int l=0;l<0x10000;l++)
			empty_bank[l]=0xFF;
	}

	public void read(int[] buffer)
	{
		this.buffer=buffer;
		reset();
		bits_set=256-(buffer.length>>16);
		int bank_size=Math.min(buffer.length,0x80000);
		if(buffer.length==0x20000)
		{
			df00_bit_4=0x00;
		}
		else
		{
			df00_bit_4=0x10;
		}
		// Bits 19-23 of the last offset give the highest bank index. For a 2MB image this is
		// (0x1FFFFF & 0xF80000)>>19 = 3, which means four banks.
		reu_bank_hi_mask=(buffer.length-1 & 0x00F80000)>>19;
		reu_bank=new int[reu_bank_hi_mask+1][1];
		for(int b=0;b<=reu_bank_hi_mask;b++)
		{
			reu_bank[b]=new int[bank_size];
			System.arraycopy(buffer,b*bank_size,reu_bank[b],0,bank_size);
		}
		System.out.println("REU size="+buffer.length+" banks="+reu_bank_hi_mask+" bit4="+df00_bit_4);
		// For a 128K image, bank_size is 0x20000 and the mask is 0x1FFFF.
		mask=bank_size-1;
		System.out.println("REU mask="+mask);
	}

	public int[] get_bank(int bank)
	{
		// The bank number is masked by the highest index, so numbers past the last bank wrap.
		return reu_bank[bank&reu_bank_hi_mask];
	}
}
