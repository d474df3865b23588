package zalrito.vic;

import common.Sound_chip;

import zalrito.cpu.MOS6502;

/*---------------------------------------------------------------------------
 * The sound of the VIC 6560/6561: three square wave voices ($900A-$900C) and
 * a noise voice ($900D), mixed at the volume of $900E bits 0-3.
 * Each voice counts a 7 bit counter up from its register's bits 0-6; when it
 * passes 127 it is reloaded and clocks an 8 bit shift register that takes in
 * its own bit 7 inverted while the register's bit 7 is on (0 while it is off),
 * so bit 0 is a square wave of 16 counter periods.
 * The counters run at the clock /16, /8, /4; the noise at /32, and its shift
 * register is clocked only when a 16 bit LFSR, stepped by the counter, ends in 1.
 *--------------------------------------------------------------------------*/
public class VICsound extends Sound_chip
{

	public final Osc[] osc = new Osc[4];
	public int volume;

	private int divider;
	private int lfsr = 1;

	public VICsound(MOS6502 cpu)
	{
		super(cpu.clock_signal, false);
		for (int i = 0; i < osc.length; i++)
		{
			osc[i] = new Osc(i == 3 ? 32 : 16 >> i);
		}
	}

	@Override
	protected void clockcycle()
	{
		divider = divider + 1 & 31;
		for (Osc o : osc)
		{
			if ((divider & o.rate - 1) == 0)
			{
				o.clock();
			}
		}
	}

	@Override
	public void getwaveform()
	{
		int out = 0;
		for (Osc o : osc)
		{
			out += o.shift & 1;
		}
		out *= volume << 9;
		buffer[index++] = (byte) ((out & 0xff00) >> 8);
		buffer[index++] = (byte) (out & 0xff);
		if (index == DEFAULT_INTERNAL_BUFSIZ)
		{
			audioout();
		}
	}

	public class Osc
	{

		private final int rate;
		private boolean on;
		private int frequency, counter, shift;

		public Osc(int rate)
		{
			this.rate = rate;
		}

		public void set(int data)
		{
			on = (data & 0x80) == 0x80;
			frequency = data & 0x7f;
		}

		private void clock()
		{
			counter = counter + 1 & 0x7f;
			if (counter != 0)
			{
				return;
			}
			counter = frequency;
			if (rate == 32)
			{
				lfsr = lfsr << 1 & 0xffff | (lfsr >> 3 ^ lfsr >> 12 ^ lfsr >> 14 ^ lfsr >> 15) & 1;
				if ((lfsr & 1) == 0)
				{
					return;
				}
			}
			shift = (shift << 1 | (on && shift < 0x80 ? 1 : 0)) & 0xff;
		}
	}

	@Override
	public void snapshot()
	{
		volume = snapshot(BYTE, volume);
		divider = snapshot(BYTE, divider);
		lfsr = snapshot(WORD, lfsr);
		for (Osc o : osc)
		{
			o.set(snapshot(BYTE, (o.on ? 0x80 : 0) | o.frequency));
			o.counter = snapshot(BYTE, o.counter);
			o.shift = snapshot(BYTE, o.shift);
		}
	}
}
