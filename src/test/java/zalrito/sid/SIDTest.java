/*
 * Clocks the SID one cycle and one output sample at a time, writes its registers at 0xd400
 * onwards, and judges the samples by their RMS and by their upward mean crossings. It checks the
 * pitch, the low-pass filter, the voice 3 readback and how the two chip types differ.
 */
package zalrito.sid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.pin.Master_Clock;

import org.junit.jupiter.api.Test;

class SIDTest {

	private final Master_Clock clock = new Master_Clock();
	private final SID sid = new SID(clock, 0xd400);

	/* clocks the SID as the C64 does, one output sample a cycle */
	private int[] run(int cycles) {
		int[] out = new int[cycles];
		for (int i = 0; i < cycles; i++) {
			sid.clockcycle();
			clock.tick++;
			out[i] = sid.output();
		}
		return out;
	}

	private void write(int... address_data) {
		for (int i = 0; i < address_data.length; i += 2) sid.setByte(0xd400 + address_data[i], address_data[i + 1]);
	}

	private static double mean(int[] s) {
		double m = 0;
		for (int v : s) m += v;
		return m / s.length;
	}

	private static double rms(int[] s) {
		double m = mean(s), sum = 0;
		for (int v : s) sum += (v - m) * (v - m);
		return Math.sqrt(sum / s.length);
	}

	private static int rising_crossings(int[] s) {
		double m = mean(s);
		int n = 0;
		// Counts upward passes through the mean. A sawtooth makes one per period, so the result is
		// the number of periods.
		for (int i = 1; i < s.length; i++) if (s[i - 1] < m && s[i] >= m) n++;
		return n;
	}

	/* a sawtooth on voice 1 at full sustain, volume 15, for 65536 cycles after it has settled */
	private int[] tone(int freq, int res_filt, int mode_vol) {
		// Writes the frequency, attack/decay 0, sustain 15 with release 0, filter routing and
		// mode/volume, and writes control last: 0x21 is sawtooth plus gate, so the note starts
		// once everything else is set.
		write(0x00, freq & 0xff, 0x01, freq >> 8, 0x05, 0x00, 0x06, 0xf0, 0x17, res_filt, 0x18, mode_vol, 0x04, 0x21);
		// The first 50000 cycles let the attack and the filter settle, and they are discarded.
		run(50000);
		return run(65536);
	}

	@Test
	void a_gated_sawtooth_sounds_with_the_pitch_of_its_frequency_registers() {
		int[] low = tone(0x2000, 0x00, 0x0f); // 0x2000 * 65536 / 2^24 = 32 periods
		assertTrue(rms(low) > 2000, "rms " + rms(low));
		assertEquals(32, rising_crossings(low), 1);
		assertEquals(64, rising_crossings(tone(0x4000, 0x00, 0x0f)), 1);
	}

	@Test
	void a_low_pass_filter_lowers_a_high_tone_and_keeps_a_low_one() {
		write(0x15, 0x00, 0x16, 0x10); // FC = 128, about 780 Hz
		// 0x01 routes voice 1 through the filter, and 0x1f adds the low-pass bit to volume 15.
		double high = rms(tone(0xffff, 0x00, 0x0f)), high_filtered = rms(tone(0xffff, 0x01, 0x1f));
		double low = rms(tone(0x0c00, 0x00, 0x0f)), low_filtered = rms(tone(0x0c00, 0x01, 0x1f));
		assertTrue(high_filtered < high / 4, high + " filtered " + high_filtered);
		assertTrue(low_filtered > low / 2, low + " filtered " + low_filtered);
	}

	@Test
	void voice_3_reads_back_through_OSC3_and_ENV3_and_3OFF_silences_it() {
		// 0x8f is volume 15 with the 3OFF bit, which keeps voice 3 out of the output in the checks
		// below.
		write(0x18, 0x8f);
		run(100000); // the volume click has faded
		write(0x0e, 0x00, 0x0f, 0x01, 0x13, 0x20, 0x14, 0xf2, 0x12, 0x21); // saw, attack 16 ms, release 48 ms
		int osc = sid.getByte(0x1b);
		run(4096);
		assertEquals((osc + 16) & 0xff, sid.getByte(0x1b)); // accumulator + 256 a cycle: OSC3 + 1 every 256 cycles
		int env = sid.getByte(0x1c);
		assertTrue(env > 0 && env < 0xff, "attack " + env);
		int[] out = run(20000);
		// The attack has finished, so sustain 15 holds ENV3 at 0xff, yet the output stays quiet
		// because of 3OFF.
		assertEquals(0xff, sid.getByte(0x1c));
		assertTrue(rms(out) < 50, "3OFF rms " + rms(out));
		write(0x12, 0x20);
		run(10000);
		env = sid.getByte(0x1c);
		assertTrue(env > 0 && env < 0xff, "release " + env);
		run(300000);
		assertEquals(0, sid.getByte(0x1c));
	}

	@Test
	void the_8580_has_neither_the_6581_s_volume_click_nor_its_combined_waveforms() {
		int[] peak = new int[2], osc = new int[2];
		for (int type = 0; type < 2; type++) {
			sid.switch_type(type);
			sid.reset();
			run(1000);
			write(0x18, 0x0f); // volume up, all voices silent
			for (int v : run(2000)) peak[type] = Math.max(peak[type], Math.abs(v));
			// 0x30 selects sawtooth and triangle together. The assertions expect the 6581 to read
			// back no more than 0x7f and the 8580 to reach 0xff.
			write(0x0e, 0x00, 0x0f, 0x10, 0x12, 0x30); // voice 3 sawtooth + triangle, a period in 4096 cycles
			for (int i = 0; i < 4096; i++) {
				run(1);
				osc[type] = Math.max(osc[type], sid.getByte(0x1b));
			}
		}
		assertTrue(peak[0] > 5000 && peak[1] < 100, "volume click 6581 " + peak[0] + ", 8580 " + peak[1]);
		assertEquals(0x7f, osc[0]);
		assertEquals(0xff, osc[1]);
	}
}
