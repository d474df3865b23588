package zalrito.sid;

// The SID's state variable filter, a two integrator loop clocked every cycle,
// and the volume of the mix: cutoff from FC_LO/FC_HI, resonance and routing
// from RES/FILT, low/band/high pass, 3OFF and volume from MODE/VOL.
class SIDfilter {

	// cutoff from about 30 Hz (FC = 0) to 12 kHz (FC = 2047)
	private static final double F0_MIN = 30, F0_MAX = 12000;

	private int fc;
	private int res;
	private int filt;
	private boolean voice3off;
	private int hp_bp_lp;
	int vol;

	// w0 in radians per second times 2^20 / 1000000, so that one cycle is a shift by 20
	private long w0;
	private int _1024_div_Q;

	// filter state at the voices' 20 bits, scaled down to 13 bits in the output
	private long Vhp, Vbp, Vlp, Vnf;

	SIDfilter() {
		reset();
	}

	void clock(int voice1, int voice2, int voice3, int ext_in) {
		// voice 3 is only silenced by 3OFF when it isn't routed through the filter
		if (voice3off && (filt & 0x04) == 0)
			voice3 = 0;

		long Vi = 0;
		Vnf = 0;
		if ((filt & 0x01) != 0) Vi += voice1; else Vnf += voice1;
		if ((filt & 0x02) != 0) Vi += voice2; else Vnf += voice2;
		if ((filt & 0x04) != 0) Vi += voice3; else Vnf += voice3;
		if ((filt & 0x08) != 0) Vi += ext_in; else Vnf += ext_in;

		// Vhp = Vbp/Q - Vlp - Vi; dVbp = -w0*Vhp*dt; dVlp = -w0*Vbp*dt
		Vbp -= w0 * Vhp >> 20;
		Vlp -= w0 * Vbp >> 20;
		Vhp = (Vbp * _1024_div_Q >> 10) - Vlp - Vi;
	}

	int output() {
		long Vf = 0;
		if ((hp_bp_lp & 0x01) != 0) Vf += Vlp;
		if ((hp_bp_lp & 0x02) != 0) Vf += Vbp;
		if ((hp_bp_lp & 0x04) != 0) Vf += Vhp;
		return (int) ((Vnf + Vf) >> 7) * vol;
	}

	void writeFC_LO(int fc_lo) {
		fc = (fc & 0x7f8) | (fc_lo & 0x007);
		set_w0();
	}

	void writeFC_HI(int fc_hi) {
		fc = ((fc_hi << 3) & 0x7f8) | (fc & 0x007);
		set_w0();
	}

	void writeRES_FILT(int res_filt) {
		res = (res_filt >> 4) & 0x0f;
		filt = res_filt & 0x0f;
		set_Q();
	}

	void writeMODE_VOL(int mode_vol) {
		voice3off = (mode_vol & 0x80) != 0;
		hp_bp_lp = (mode_vol >> 4) & 0x07;
		vol = mode_vol & 0x0f;
	}

	private void set_w0() {
		final double f0 = F0_MIN + (F0_MAX - F0_MIN) * fc / 2047;
		w0 = (long) (2 * Math.PI * f0 * 1.048576);
	}

	// Q from 0.707 (no resonance) to 1.707
	private void set_Q() {
		_1024_div_Q = (int) (1024.0 / (0.707 + res / 15.0));
	}

	void reset() {
		fc = 0;
		res = 0;
		filt = 0;
		voice3off = false;
		hp_bp_lp = 0;
		vol = 0;
		Vhp = Vbp = Vlp = Vnf = 0;
		set_w0();
		set_Q();
	}

}
