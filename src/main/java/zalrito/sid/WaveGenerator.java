package zalrito.sid;

import common.pin.Master_Clock;

//Basic SID waveform generator

class WaveGenerator {

	private int[] wave;
	private int freq;
	private int shift_pipeline;// delay before the noise shift register is clocked
	private boolean shift;
	private boolean MSBrising;

	private boolean SYNC = false;
	WaveGenerator syncsource;
	WaveGenerator syncdest;
	private int pw;
	private boolean TEST;

	public int accumulator;
	private int shiftRegister;
	private int waveform = 0;
	private boolean waveON;
	private boolean mixedNOISE;
	private boolean ampON = false;
	private int floating_output_start;

	private int[][] waveforms;

	private int[] model_dac;

	private boolean resetSR;

	private final Master_Clock clock;

	private int ring_msb_mask;
	private int no_noise;
	private int no_noise_or_noise_output;
	private int noise_output;
	private int no_pulse;
	private int shift_register_reset;
	private int pulse_output;
	public int waveform_output;

	WaveGenerator(Master_Clock clock, int[][] waveforms, int[] model_dac) {
		this.clock = clock;
		this.waveforms = waveforms;
		this.model_dac = model_dac;
	}

	void set_waveforms(SID_model model) {
		waveforms = model.waveforms;
		// Only the low three waveform bits pick a table; the noise bit is applied through the
		// noise masks.
		wave = waveforms[waveform & 7];
		model_dac = model.model_dacW;
	}

	void cycle() {

		if (!TEST) {
			// The accumulator is 24 bits wide and wraps, e.g. 0xFFFFF0 + 0x20 gives 0x000010.
			final int accumulator_next = (accumulator + freq) & 0xffffff;
			// Bits that went from 0 to 1 on this step, so only rising edges count.
			final int accumulator_bits_set = ~accumulator & accumulator_next;
			accumulator = accumulator_next;

			// rising edge of the accumulator MSB, used for hard sync
			MSBrising = ((accumulator_bits_set & 0x800000) == 0x800000);

			// a rising bit 19 clocks the shift register after a short delay
			if ((accumulator_bits_set & 0x080000) == 0x080000) {
				// Clocking happens two cycles later, when the countdown below reaches zero; a new
				// bit-19 rise in between restarts the delay.
				shift_pipeline = 2;
				shift = true;
			} else if (shift && (--shift_pipeline == 0)) {
				shift = false;

				// clock shift register
				int bit0 = ((shiftRegister >> 22) ^ (shiftRegister >> 17)) & 0x1;
				// The register is 23 bits, with feedback taken from bits 22 and 17.
				shiftRegister = ((shiftRegister << 1) | bit0) & 0x7fffff;

				setnoise();
			}
		} else if (resetSR && (--shift_register_reset == 0)) {
			// shift register returns to all ones once the test bit has been held long enough
			resetSR = false;
			shiftRegister = 0x7fffff;
			shift_register_reset = 0;
			setnoise();
		}
	}

	void writeFREQ_LO(int freq_lo) {
		freq = (freq & 0x00FF00) | (freq_lo & 0xFF);
	}

	void writeFREQ_HI(int freq_hi) {
		freq = ((freq_hi << 8) & 0x00FF00) | (freq & 0x0000FF);
	}

	void writePW_LO(int pw_lo) {
		pw = (pw & 0xF00) | (pw_lo & 0x0FF);
		pulse_output = ((accumulator >> 12) >= pw) ? 0x0FFF : 0x000; // upper 12 bits of accumulator
	}

	void writePW_HI(int pw_hi) {
		pw = ((pw_hi << 8) & 0xF00) | (pw & 0x0FF);
		pulse_output = ((accumulator >> 12) >= pw) ? 0x0FFF : 0x000; // upper 12 bits of accumulator
	}

	void writeCONTROL_REG(int control) {
		final boolean waveON_prev = waveON;
		final boolean test_prev = TEST;

		waveform = (control >> 4) & 0x0f;
		waveON = waveform > 0;
		mixedNOISE = waveform > 0x8;
		TEST = (control & 0x08) == 0x08;
		SYNC = (control & 0x02) == 0x02;

		wave = waveforms[waveform & 7];
		// ring modulation: MSB is XORed with the sync source when the ring bit
		// is set and sawtooth is off
		ring_msb_mask = ((((~control >> 5) & (control >> 2)) & 1)) << 23;

		// With noise selected, this mask is zero and noise_output alone gates the output.
		no_noise = (waveform & 0x08) == 0x08 ? 0x000 : 0xFFF;
		no_noise_or_noise_output = no_noise | noise_output;

		no_pulse = ((waveform & 0x4) == 0x4) ? 0x000 : 0xFFF;

		if (!test_prev && TEST) {
			// Test bit set.
			// accumulator is reset and the shift register reset countdown starts
			shift_pipeline = 0;
			accumulator = 0;
			// The shift register refills only after the test bit has stayed set for 0x8000 cycles.
			shift_register_reset = 0x8000;
			resetSR = true;
			// Pulse output is held high while test is set.
			pulse_output = 0x0fff;
		} else if (test_prev && !TEST) {
			// Test bit cleared.
			// clock the shift register once, feeding back inverted bit 17
			int bit0 = (~shiftRegister >> 17) & 0x1;
			shiftRegister = ((shiftRegister << 1) | bit0) & 0x7fffff;
			setnoise();
		}

		if (waveON) {
			set_waveform_output();
		} else if (waveON_prev) {
			// output floats for a while after the waveform is switched off
			floating_output_start = clock.tick;
			ampON = true;
		}

	}

	void set_waveform_output() {

		if (waveON) {
			// & binds tighter than ^, so only the sync source's MSB is XORed in, and only when
			// ring modulation is on. The index is 0..4095. syncsource must be set before any
			// waveform is on.
			waveform_output = wave[(accumulator ^ syncsource.accumulator & ring_msb_mask) >> 12]
					&
					(no_pulse | pulse_output) &
					no_noise_or_noise_output;
			if (mixedNOISE) {
				write_shift_register();
			}
		} else if (ampON && (clock.tick - floating_output_start > (4096 * 0x14))) {
			// floating DAC (waveform == 0): clear the output once it has decayed
			waveform_output = 0;
			ampON = false;
		}

		// This is computed after the output, so a new pulse level shows up on the next call.
		pulse_output = (!TEST && (accumulator >> 12) < pw ? 0x000 : 0xfff); // 0x000 means no pulse; 0xfff means pulse present

	}

	private void setnoise() {
		// Eight register bits map onto output bits 11..4, e.g. bit 20 goes to bit 11 and bit 0
		// goes to bit 4. The low four bits stay zero.
		noise_output = ((shiftRegister & 0x100000) >> 9) |
				((shiftRegister & 0x040000) >> 8) |
				((shiftRegister & 0x004000) >> 5) |
				((shiftRegister & 0x000800) >> 3) |
				((shiftRegister & 0x000200) >> 2) |
				((shiftRegister & 0x000020) << 1) |
				((shiftRegister & 0x000004) << 3) |
				((shiftRegister & 0x000001) << 4);
		no_noise_or_noise_output = no_noise | noise_output;
	}

	private void write_shift_register() {
		// combined waveforms with noise clear the shift register bits that feed
		// the noise output wherever the waveform output bit is low
		shiftRegister &= (0xffebb5da | (waveform_output & 0x800) << 9 |
				(waveform_output & 0x400) << 8 |
				(waveform_output & 0x200) << 5 |
				(waveform_output & 0x100) << 3 |
				(waveform_output & 0x80) << 2 |
				(waveform_output & 0x40) >> 1 |
				(waveform_output & 0x20) >> 3 |
				(waveform_output & 0x10) >> 4);

		// The noise output is gated the same way, so the change is heard at once.
		noise_output &= waveform_output;
		no_noise_or_noise_output = no_noise | noise_output;
	}

	/*
	 * output level through the DAC model
	 */
	int output() {
		// waveform_output is a 12-bit value, so model_dac needs 4096 entries.
		return model_dac[waveform_output];
	}

	/**
	 * Dropping 4 bits leaves a 0..255 value.
	 */
	int readOSC() {
		// upper 8 bits of the waveform output
		return (waveform_output >> 4);
	}

	void synchronize() {
		/* A special case occurs when a sync source is synced itself on the same
		 * cycle as when its MSB rises. In this case the destination will
		 * not be synced. */
		if (MSBrising && syncdest.SYNC && !(SYNC && syncsource.MSBrising)) {
			// syncdest must be set before synchronize is called.
			syncdest.accumulator = 0;
		}
	}

	void reset() {
		mixedNOISE = false;
		waveON = false;
		freq = 0;
		SYNC = false;
		floating_output_start = 0;
		ampON = false;
		waveform = 0;
		// Reset leaves the accumulator at 0x555555, not zero.
		accumulator = 0x555555;
		TEST = false;
		pw = 0;
		shiftRegister = 0x7fffff;
		shift_register_reset = 0;

		ring_msb_mask = 0x000; // clear ring modulation gating
		no_noise = 0xFFF;
		no_pulse = 0xFFF;
		no_noise_or_noise_output = 0xFFF;
		pulse_output = 0xFFF;
		shift_pipeline = 0;

		waveform_output = 0;
		MSBrising = false;
		wave = waveforms[0];
		resetSR = false;

		// For the all-ones register, noise_output becomes 0xFF0.
		setnoise();

	}

}
