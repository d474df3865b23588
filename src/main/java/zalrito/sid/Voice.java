package zalrito.sid;

import common.pin.Master_Clock;

// One SID voice: a waveform generator whose output is multiplied by its envelope.
class Voice {

	final WaveGenerator wave;
	final EnvelopeGenerator envelope;
	int number;

	private int wave_zero;
	private int voice_DC;

	Voice(Master_Clock clock, int[][] waveforms, int[] dacW, int[] dacE) {
		wave = new WaveGenerator(clock, waveforms, dacW);
		envelope = new EnvelopeGenerator(clock, dacE);
	}

	// source is the voice that hard syncs and ring modulates this one
	void setSYNCsource(Voice source) {
		wave.syncsource = source.wave;
		source.wave.syncdest = wave;
	}

	// voice output, about 20 bits
	int generate() {
		return (wave.output() - wave_zero) * envelope.output() + voice_DC;
	}

	void switch_model(SID_model model) {
		wave.set_waveforms(model);
		envelope.model_dac = model.model_dacE;
		wave_zero = model.wave_zero;
		voice_DC = model.voice_DC;
	}

	void reset() {
		wave.reset();
		envelope.reset();
	}

}
