package zalrito.sid;

// The filter on the C64 board behind the SID's output: an RC low-pass
// (10 kOhm, 1000 pF) followed by an RC high-pass (1 kOhm, 10 uF).
class ExternalFilter {

	// w0 = 1/RC in radians per second times 2^20 / 1000000, so that one cycle is a shift by 20
	private static final double W0LP_BOARD = 1 / (10e3 * 1000e-12);
	private long w0lp = (long) (W0LP_BOARD * 1.048576);
	private final long w0hp = (long) (1 / (1e3 * 10e-6) * 1.048576);

	// filter state with 16 fractional bits
	private long Vlp, Vhp;
	private int Vo;

	ExternalFilter() {
		reset();
	}

	// the low-pass passes no more than pass_freq, the highest frequency the samples can hold
	void set_sampling_parameter(double pass_freq) {
		w0lp = (long) (Math.min(W0LP_BOARD, 2 * Math.PI * pass_freq) * 1.048576);
	}

	void clock(int Vi) {
		final long dVlp = w0lp * (((long) Vi << 16) - Vlp) >> 20;
		final long dVhp = w0hp * (Vlp - Vhp) >> 20;
		Vo = (int) ((Vlp - Vhp) >> 16);
		Vlp += dVlp;
		Vhp += dVhp;
	}

	int output() {
		return Vo;
	}

	void reset() {
		Vlp = Vhp = Vo = 0;
	}

}
