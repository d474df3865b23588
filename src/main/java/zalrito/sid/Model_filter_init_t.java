/*
 * Holds a set of filter and DAC model parameters, all set once in the constructor: an op-amp
 * voltage table, the voice voltage range and DC offset, and the remaining circuit constants.
 */
package zalrito.sid;

class Model_filter_init_t {
	final double opamp_voltage[][];
	final double voice_voltage_range;
	final double voice_DC_voltage;
	final double C;
	final double Vdd;
	final double Vth;
	final double Ut;
	final double k;
	final double uCox;
	final double WL_vcr;
	final double WL_snake;
	final double dac_zero;
	final double dac_scale;
	private final double dac_2R_div_R;
	/**
	 * Only dac_term is not final, so it can change after construction.
	 */
	boolean dac_term;
	
	public Model_filter_init_t(double[][] opamp_voltage,
			double voice_voltage_range, double voice_DC_voltage, double c,
			double vdd, double vth, double ut, double k, double uCox,
			double wl_vcr, double wl_snake, double dac_zero, double dac_scale,
			double dac_2r_div_R, boolean dac_term) {
		super();
		this.opamp_voltage = opamp_voltage;
		this.voice_voltage_range = voice_voltage_range;
		this.voice_DC_voltage = voice_DC_voltage;
		C = c;
		Vdd = vdd;
		Vth = vth;
		Ut = ut;
		this.k = k;
		this.uCox = uCox;
		WL_vcr = wl_vcr;
		WL_snake = wl_snake;
		this.dac_zero = dac_zero;
		this.dac_scale = dac_scale;
		dac_2R_div_R = dac_2r_div_R;
		this.dac_term = dac_term;
	}
}
