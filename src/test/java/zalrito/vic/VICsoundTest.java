/*
 * Tests the VIC's sound. An anonymous VICsound subclass copies each buffer it hands out, play runs
 * one second of the PAL clock and rebuilds big-endian 16 bit samples, and pitch turns rising steps
 * into Hz. One test goes through VIC and reads the WAV file written by the sound card line. The
 * other tests set the oscillators and volume directly.
 */
package zalrito.vic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Memory;
import common.pin.Clock_signal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import zalrito.cpu.MOS6502;

class VICsoundTest {

	private static final int PAL = 1108405, SAMPLE_RATE = 44100 * 4;

	private final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/* the chip, its buffers taken as it hands them to the sound card */
	private final VICsound sound = new VICsound(new MOS6502(new Clock_signal(), null)) {
		@Override
		public void audioout() {
			played.write(buffer, 0, index);
			index = 0;
		}
	};

	/* the 16 bit samples of one second of the PAL clock */
	private int[] play() {
		// Flushes samples left from earlier clocking before played is reset, so each call returns
		// only its own second.
		sound.audioout();
		played.reset();
		sound.set_sample_rate(PAL);
		for (int c = 0; c < PAL; c++) sound.clock_cycle();
		byte[] b = played.toByteArray();
		int[] samples = new int[b.length / 2];
		// Bytes are paired high byte first, and the low byte is masked so that it stays unsigned.
		for (int i = 0; i < samples.length; i++) samples[i] = b[2 * i] << 8 | b[2 * i + 1] & 0xff;
		return samples;
	}

	private static int max(int[] samples) {
		int max = 0;
		for (int s : samples) max = Math.max(max, s);
		return max;
	}

	/* rising edges per second */
	private static double pitch(int[] samples) {
		int edges = 0;
		for (int i = 1; i < samples.length; i++) if (samples[i] > samples[i - 1]) edges++;
		// A square wave rises once per period, so scaling the count by SAMPLE_RATE over the sample
		// count gives its frequency in Hz.
		return edges * (double) SAMPLE_RATE / samples.length;
	}

	/* the VIC with its sound as VIC20memory builds it, heard in the stand-in sound card's WAV */
	@Test
	void a_program_s_writes_to_the_vic_s_sound_registers_are_heard_at_the_pitch_they_set() throws Exception {
		File wav = File.createTempFile("vic", ".wav");
		wav.deleteOnExit();
		Clock_signal clock = new Clock_signal();
		Memory memory = new Memory(clock, true);
		memory.cpu = new MOS6502(clock, memory);
		// Sound_card_line reads this property when a line opens, so it is set only while the VIC
		// is being built.
		System.setProperty("stubs.audio.file", wav.getPath());
		VIC vic = new VIC((MOS6502) memory.cpu, new int[1024]);
		System.clearProperty("stubs.audio.file");
		vic.audio.set_sample_rate(PAL);

		vic.setByte(0x900e, 0x0f);
		vic.setByte(0x900c, 0x80 | 0x40);
		for (int c = 0; c < PAL / 2; c++) vic.audio.clock_cycle();
		vic.setByte(0x900c, 0x80 | 0x60);
		for (int c = 0; c < PAL / 2; c++) vic.audio.clock_cycle();

		byte[] b = Files.readAllBytes(wav.toPath());
		int[] samples = new int[(b.length - 44) / 2];
		// Skips the 44-byte WAV header and reads the samples low byte first, as the file stores
		// them.
		for (int i = 0; i < samples.length; i++) samples[i] = b[44 + 2 * i + 1] << 8 | b[44 + 2 * i] & 0xff;
		assertTrue(samples.length > SAMPLE_RATE * 9 / 10, samples.length + " samples");
		// Volume 15 with one voice on gives a peak of 15 << 9 = 7680.
		assertEquals(15 << 9, max(samples));
		int half = SAMPLE_RATE / 2;
		double low = pitch(Arrays.copyOfRange(samples, 0, half - 4096));
		double high = pitch(Arrays.copyOfRange(samples, half, samples.length));
		// At F = 0x40 the expected pitch is 1108405 / (64 * 64) ≈ 270.6 Hz, and at F = 0x60 it is
		// 1108405 / (64 * 32) ≈ 541.2 Hz.
		assertEquals(PAL / (64.0 * (128 - 0x40)), low, 5);
		assertEquals(PAL / (64.0 * (128 - 0x60)), high, 5);
	}

	@Test
	void a_voice_sounds_while_bit_7_of_its_register_is_on_and_falls_silent_when_it_is_off() {
		sound.volume = 15;
		sound.osc[0].set(0x80 | 0x40);
		int[] on = play();
		assertEquals(15 << 9, max(on));
		assertTrue(pitch(on) > 60);

		sound.osc[0].set(0x40);
		int[] off = play();
		for (int i = off.length / 2; i < off.length; i++) assertEquals(0, off[i]);
	}

	@Test
	void the_pitch_follows_the_register_and_the_voice() {
		sound.volume = 15;
		int[][] cases = { { 0, 0x40 }, { 0, 0x70 }, { 1, 0x40 }, { 2, 0x40 }, { 2, 0x7f } };
		for (int[] c : cases) {
			for (VICsound.Osc o : sound.osc) o.set(0);
			play();
			sound.osc[c[0]].set(0x80 | c[1]);
			// the square wave takes 16 steps of the counter, which counts 128 - F at the clock /16, /8, /4
			double expected = PAL / (16.0 * (16 >> c[0]) * (128 - c[1]));
			assertEquals(expected, pitch(play()), expected / 200 + 1, "voice " + c[0] + " register " + c[1]);
		}
	}

	@Test
	void the_noise_voice_is_irregular_and_its_rate_follows_the_register() {
		sound.volume = 15;
		sound.osc[3].set(0x80 | 0x7e);
		int[] noise = play();
		Set<Integer> intervals = new HashSet<>();
		int last = 0;
		for (int i = 1; i < noise.length; i++) {
			if (noise[i] > noise[i - 1]) {
				intervals.add(i - last);
				last = i;
			}
		}
		// More than 20 different gaps between rising steps show that the output is not a steady
		// square wave.
		assertTrue(intervals.size() > 20, intervals.size() + " different periods");
		double fast = pitch(noise);

		sound.osc[3].set(0x80 | 0x40);
		double slow = pitch(play());
		assertTrue(slow > 0 && fast > 10 * slow, fast + " against " + slow);
	}

	@Test
	void the_volume_scales_the_sum_of_the_voices() {
		sound.osc[2].set(0x80 | 0x60);
		sound.volume = 15;
		int full = max(play());
		sound.volume = 5;
		// Volume 5 is a third of 15, so the peak must be exactly a third of the full one.
		assertEquals(full, 3 * max(play()));
		sound.volume = 0;
		assertEquals(0, max(play()));

		sound.volume = 15;
		sound.osc[1].set(0x80 | 0x31);
		// A second voice doubles the peak, so the voices are summed before the volume scales them.
		assertEquals(2 * full, max(play()));
	}
}
