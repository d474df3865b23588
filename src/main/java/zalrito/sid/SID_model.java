package zalrito.sid;

import common.ROM;

// A SID chip model: its combined waveforms, its D/A converters and the offsets of its voices.
class SID_model {

	final int[][] waveforms = new int[8][];
	final int[] model_dacW;
	final int[] model_dacE;
	final int wave_zero;
	final int voice_DC;

	SID_model(String name, int type, double dac_2R_div_R, int wave_zero, int voice_DC, boolean dac_term) {
		this.wave_zero = wave_zero;
		this.voice_DC = voice_DC;
		model_dacW = Electrical_Component.build_dac_table(12, dac_2R_div_R, dac_term);
		model_dacE = Electrical_Component.build_dac_table(8, dac_2R_div_R, dac_term);

		// the same waveforms as MOS6581 builds, with this model's combined waveforms
		final String[] combined = { null, null, null, "__ST", null, "_P_T", "_PS_", "_PST" };
		for (int w = 0; w < 8; w++) {
			waveforms[w] = combined[w] == null ? new int[4096]
					: ROM.getROM(SID_model.class.getResourceAsStream("wave" + name + combined[w] + ".dat"));
		}
		int accumulator = 0;
		for (int i = 0; i < 4096; i++) {
			waveforms[0][i] = 0x0fff;
			waveforms[1][i] = ((accumulator & 0x800000) == 0x800000 ? ~accumulator : accumulator) >> 11 & 0x0ffe;
			waveforms[2][i] = accumulator >> 12;
			waveforms[3][i] <<= 4;
			waveforms[4][i] = 0x0fff;
			waveforms[5][i] <<= 4;
			waveforms[6][i] <<= 4;
			waveforms[7][i] <<= 4;
			accumulator += 4096;
		}
	}

}
