/*
 * Checks that a stereo Sound_chip's output plays in real time and, when the stubs.audio.file
 * property is set while the chip is built, is also recorded as a 176400 Hz, 16 bit signed,
 * little-endian stereo WAV file of the full blocks written.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.pin.Clock_signal;

import java.io.File;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sound_chipTest {

	/* a stereo chip playing a square wave, right channel inverted, as the SID_chip fills its buffer */
	private static class Tone_chip extends Sound_chip {
		private int n;

		Tone_chip() {
			super(new Clock_signal(), true);
		}

		/**
		 * A square wave with a period of 200 frames: frames 0 to 99 give 0x1234, frames 100 to 199
		 * give -0x1234, and so on.
		 */
		static int tone(int n) {
			return (n / 100) % 2 == 0 ? 0x1234 : -0x1234;
		}

		@Override
		public void getwaveform() {
			// Each frame is four bytes, high byte first: the left sample, then its negation on the
			// right.
			int out = tone(n++);
			buffer[index++] = (byte) ((out & 0xff00) >> 8);
			buffer[index++] = (byte) (out & 0xff);
			out = -out;
			buffer[index++] = (byte) ((out & 0xff00) >> 8);
			buffer[index++] = (byte) (out & 0xff);
			if (index == DEFAULT_INTERNAL_BUFSIZ)
				audioout();
		}
	}

	@Test
	void the_chip_s_line_plays_at_the_rate_of_its_format_and_records_a_wav_file(@TempDir Path dir) throws Exception {
		File file = dir.resolve("out.wav").toFile();
		System.setProperty("stubs.audio.file", file.getPath());
		Tone_chip chip = new Tone_chip();
		System.clearProperty("stubs.audio.file");
		int frames = 40960 / 4 + 176400 / 5; // the line's buffer, then 0.2 s
		long start = System.nanoTime();
		for (int i = 0; i < frames; i++)
			chip.getwaveform();
		long elapsed = (System.nanoTime() - start) / 1000000;
		assertTrue(elapsed >= 150, "0.2 s played in " + elapsed + " ms");

		// Only whole blocks of 2048 frames reach the file, so 45520 frames give 22 blocks, that is
		// 45056 frames.
		int written = frames / 2048 * 2048;
		try (AudioInputStream wav = AudioSystem.getAudioInputStream(file)) {
			AudioFormat format = wav.getFormat();
			assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
			assertEquals(176400f, format.getSampleRate());
			assertEquals(16, format.getSampleSizeInBits());
			assertEquals(2, format.getChannels());
			assertEquals(false, format.isBigEndian());
			assertEquals(written, wav.getFrameLength());
			byte[] data = wav.readAllBytes();
			assertEquals(written * 4, data.length);
			for (int i = 0; i < written; i++) {
				// The file is little-endian, so the low byte comes first, and the signed byte at
				// +1 carries the sign into the short.
				assertEquals(Tone_chip.tone(i), (short) ((data[4 * i] & 0xff) | data[4 * i + 1] << 8));
				assertEquals(-Tone_chip.tone(i), (short) ((data[4 * i + 2] & 0xff) | data[4 * i + 3] << 8));
			}
		}
	}
}
