package tools.psidplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Memory;
import common.pin.Clock_signal;

import device.drive.disk.PSID;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JMenuItem;

import model.commodore64.StartC64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.Assembler;

import zalrito.cpu.MOS6510;

class PSID_playerTest {

	/* init sets a sawtooth on voice 1 at the song's note, play moves it 8 steps up every 16 calls and counts them */
	private static final String TUNE = String.join("\n",
			"*=$1000",
			"init tax", "lda freqhi,x", "sta base", "lda #$0f", "sta $d418", "lda #$00", "sta $d405", "sta $d400",
			"sta count", "lda #$f0", "sta $d406", "lda base", "sta $d401", "lda #$21", "sta $d404", "rts",
			"play inc count", "lda count", "and #$10", "lsr", "clc", "adc base", "sta $d401", "rts",
			"freqhi .byte $10,$20,$08", "base .byte $00", "count .byte $00", "");
	/**
	 * These addresses follow from the assembled TUNE: init is 40 bytes, so play starts at $1028;
	 * play is 17 bytes, then 3 of freqhi and base at $103C. Editing TUNE moves them. SPEED bit n -
	 * 1 picks song n, so 4 is song 3.
	 */
	private static final int INIT = 0x1000, PLAY = 0x1028, COUNT = 0x103d, SONGS = 3, SPEED = 4; // song 3 by CIA1

	private static StartC64 c64;
	private static Clock_signal clock;
	private static File wav, hvsc;
	private static int[] sid_file;

	/* a PSID v2 file of the tune: PAL, 6581, load address in the data */
	private static int[] psid(int[] code) {
		// $7C bytes of header, then the 2-byte load address the header's zero load word points to,
		// then the code.
		int[] file = new int[0x7c + 2 + code.length];
		String[] text = { "PSID", "", "", "", "", "", "", "", "", "Test tune", "Helper", "2024 Z64K" };
		// Header words from offset 4, big-endian: version 2, data offset $7C, load address 0,
		// init, play, songs, start song 1, then the speed as two words.
		int[] words = { 0, 2, 0x7c, 0, INIT, PLAY, SONGS, 1, SPEED >> 16, SPEED & 0xffff };
		for (int i = 0; i < 4; i++) file[i] = text[0].charAt(i);
		for (int w = 1; w < words.length; w++) { file[2 * w + 2] = words[w] >> 8; file[2 * w + 3] = words[w] & 0xff; }
		// Name, author and released fields, 32 bytes each from $16.
		for (int t = 9; t < 12; t++)
			for (int i = 0; i < text[t].length(); i++) file[0x16 + 32 * (t - 9) + i] = text[t].charAt(i);
		// Low byte of the flags word: bits 2-3 = 01 for PAL and bits 4-5 = 01 for the 6581.
		file[0x77] = 0x14;
		// The load address is little-endian, unlike the header words.
		file[0x7c] = INIT & 0xff; file[0x7d] = INIT >> 8;
		System.arraycopy(code, 0, file, 0x7e, code.length);
		return file;
	}

	/* HVSC's fingerprint: the data after the load address, init, play, songs and 60 for each song played by CIA */
	private static String md5(int[] file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (int i = 0x7e; i < file.length; i++) md.update((byte) file[i]);
		// Init, play and the song count as little-endian words, then one byte per song: 0 for
		// songs 1 and 2 on the raster, 60 for song 3 on the CIA.
		md.update(new byte[] { INIT & 0xff, INIT >> 8, PLAY & 0xff, PLAY >> 8, SONGS, 0, 0, 0, 60 });
		String s = "";
		for (byte b : md.digest()) s += String.format("%02x", b);
		return s;
	}

	@BeforeAll
	static void start() throws Exception {
		sid_file = psid(new Assembler(new MOS6510(new Clock_signal(), new Memory(new Clock_signal(), true))).assemble(TUNE.getBytes()));
		hvsc = Files.createTempDirectory("hvsc").toFile();
		new File(hvsc, "DOCUMENTS").mkdir();
		Files.write(new File(hvsc, "DOCUMENTS/Songlengths.txt").toPath(),
				("[Database]\r\n; /Test/tune.sid\r\n" + md5(sid_file) + "=0:05 1:02 0:03\r\n").getBytes());
		PSID.root_directory = hvsc; // as the saved configuration's HVSC= sets it
		wav = File.createTempFile("psid", ".wav");
		wav.deleteOnExit();
		// Set only around the constructor, so the machine built here writes its sound to this file
		// for all the tests.
		System.setProperty("stubs.audio.file", wav.getPath());
		c64 = new StartC64();
		System.clearProperty("stubs.audio.file");
		clock = c64.mem.clock_signal;
		while (clock.master_clock.tick < 200000) Thread.sleep(5);
		pause(); // each test starts a song from here, as a user opens a file
	}

	@AfterAll
	static void stop() throws Exception {
		click("Stop");
		pause();
		// Restores the static PSID state so later test classes don't see this temporary HVSC
		// folder.
		PSID.root_directory = new File("");
		PSID.fingerprints.clear();
		PSID.HVSC_installed = false;
	}

	private static void click(String action) {
		for (Component c : c64.mem.player.frame.getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && action.equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
	}

	private static void pause() throws Exception {
		clock.pause(true);
		while (!clock.pause_cb.getState()) Thread.sleep(5);
	}

	/* does what starts a song (the reset of the machine restarts its clock), lets it play for a number of cycles */
	private static void play(Runnable start, int cycles) throws Exception {
		// The reset restarts the tick, so the first loop waits for it to drop below this value and
		// the second counts cycles from the reset. Both loops share one 30 s timeout.
		int before = clock.master_clock.tick;
		long timeout = System.currentTimeMillis() + 30000;
		start.run();
		while (clock.master_clock.tick >= before) await(timeout); // till the reset
		while (clock.master_clock.tick < cycles) await(timeout);
		pause();
	}

	private static void await(long timeout) throws Exception {
		assertTrue(System.currentTimeMillis() < timeout, "the song did not start, or stalled");
		Thread.sleep(5);
	}

	/* as File > Open... does: the player shows the tune and plays its start song */
	private static void open() {
		c64.mem.player.sid.auto_load = true;
		c64.mem.player.sid.read(sid_file);
	}

	/* the pitches heard for at least 60 ms in the last second of the WAV file up to an offset, to 10 Hz */
	private static Set<Integer> pitches(long to) throws Exception {
		byte[] b = Files.readAllBytes(wav.toPath());
		// The WAV header's sample rate is at bytes 24-26 and its block align at 32. A window is 20
		// ms: 882 samples at 44100 Hz.
		int rate = b[24] & 0xff | (b[25] & 0xff) << 8 | (b[26] & 0xff) << 16, align = b[32], w = rate / 50;
		int[] x = new int[w];
		Map<Integer, Integer> windows = new TreeMap<>();
		// Byte offsets stepping through the last second before the end offset, one window at a
		// time.
		for (long at = to - (long) rate * align; at + w * align <= to; at += w * align) {
			double m = 0, a = 0;
			// First channel's 16-bit little-endian sample; the signed high byte carries the sign.
			for (int i = 0; i < w; i++) m += x[i] = b[(int) at + align * i + 1] << 8 | b[(int) at + align * i] & 0xff;
			m /= w;
			for (int v : x) a += Math.abs(v - m) / w;
			int first = -1, last = -1, n = 0;
			boolean low = false;
			// A rise counts only after the signal has gone below the mean by half the mean
			// deviation, so noise near the mean is not counted twice.
			for (int i = 0; i < w; i++)
				if (x[i] < m - a / 2) low = true;
				else if (low && x[i] > m + a / 2) { low = false; n++; last = i; if (first < 0) first = i; }
			// n - 1 periods lie between the first and last rise. Windows quieter than 500 or with
			// under 3 rises are dropped. For example, 4 periods over 735 samples at 44100 Hz give
			// 240 Hz.
			if (a > 500 && n > 2) windows.merge((int) Math.round((n - 1.0) * rate / (last - first) / 10) * 10, 1, Integer::sum);
		}
		// A pitch must appear in 3 windows, which is 60 ms, to count.
		windows.values().removeIf(count -> count < 3);
		return windows.keySet();
	}

	@Test
	void a_tune_opened_runs_its_init_with_the_song_and_its_play_under_the_driver_and_the_SID_sounds_each_song()
			throws Exception {
		play(PSID_playerTest::open, 1500000);
		long song_1 = wav.length();
		// play() leaves the clock paused and then waits for it to move, so it is resumed before
		// the song changes.
		play(() -> { clock.pause(false); click("forward"); }, 1500000);
		long song_2 = wav.length();

		assertTrue(c64.mem.player.play_time.getText().startsWith("2 / 3"));
		// a sawtooth at register * 985248 / 2^24 Hz: $1000 and $1800, then $2000 and $2800
		assertEquals(Set.of(240, 360), pitches(song_1));
		assertEquals(Set.of(480, 600), pitches(song_2));
	}

	@Test
	void a_song_chosen_while_stopped_is_the_one_play_starts() throws Exception {
		play(PSID_playerTest::open, 500000);
		play(() -> { clock.pause(false); click("Stop"); click("forward"); click("Play"); }, 500000);

		assertTrue(c64.mem.player.play_time.getText().startsWith("2 / 3"));
		// COUNT - 1 is base, where init stores freqhi[song - 1].
		assertEquals(0x20, c64.mem.ram[COUNT - 1]); // init stored song 2's note in base
	}

	@Test
	void the_speed_bits_have_play_called_by_the_VIC_II_raster_at_50_Hz_or_by_the_CIA1_timer_at_60_Hz() throws Exception {
		int pal = c64.mem.vicii.model.get_frequency();
		play(PSID_playerTest::open, pal);
		// Calls per second of emulated time. At 50 Hz about 50 calls fit, well within COUNT's one
		// byte.
		double raster = c64.mem.ram[COUNT] * (double) pal / clock.master_clock.tick;
		// Two steps forward from song 1 reach song 3, the one on the CIA.
		play(() -> { clock.pause(false); click("forward"); click("forward"); }, pal);
		double cia = c64.mem.ram[COUNT] * (double) pal / clock.master_clock.tick;

		// For example, 985248 / 19656 ≈ 50.1 Hz.
		assertEquals(pal / (312 * 63.0), raster, 1.5); // a frame of 312 lines of 63 cycles
		assertEquals(60, cia, 1.5);
	}

	@Test
	void an_HVSC_folder_s_Songlengths_txt_gives_the_songs_of_a_tune_with_its_fingerprint_their_lengths() {
		c64.mem.player.sid.auto_load = false;
		c64.mem.player.sid.read(sid_file);

		assertTrue(PSID.HVSC_installed);
		assertArrayEquals(new int[] { 5, 62, 3 }, c64.mem.player.sid.psid_info.song_lengths);
	}
}
