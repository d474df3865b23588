package zalrito.sid;

// The resistor networks of the SID: the R-2R ladder D/A converters and the
// sizes of the filter's summer and mixer tables.
class Electrical_Component {

	/*
	 * D/A converter table of an R-2R ladder whose 2R legs are r2R_over_R times R;
	 * term tells whether the LSB end of the ladder is terminated with 2R to ground.
	 * Entry i is the output for input i, full scale being (1 << bits) - 1.
	 */
	static int[] build_dac_table(int bits, double r2R_over_R, boolean term) {
		final double R = 1.0, R2 = r2R_over_R * R;
		final double[] down = new double[bits]; // resistance from node n towards the LSB, leg of n excluded
		final double[] up = new double[bits];   // resistance from node n towards the output, leg of n excluded
		down[0] = term ? R2 : Double.POSITIVE_INFINITY;
		for (int n = 1; n < bits; n++)
			down[n] = R + parallel(R2, down[n - 1]);
		up[bits - 1] = Double.POSITIVE_INFINITY;
		for (int n = bits - 2; n >= 0; n--)
			up[n] = R + parallel(R2, up[n + 1]);

		// output voltage (the MSB node) for each bit alone switched to 1V
		final double[] bit_voltage = new double[bits];
		double full_scale = 0;
		for (int n = 0; n < bits; n++) {
			final double load = parallel(down[n], up[n]);
			double v = load / (R2 + load);
			for (int m = n + 1; m < bits; m++) {
				final double next = parallel(R2, up[m]);
				v *= next / (R + next);
			}
			bit_voltage[n] = v;
			full_scale += v;
		}

		final int[] dac = new int[1 << bits];
		final double scale = ((1 << bits) - 1) / full_scale;
		for (int i = 0; i < dac.length; i++) {
			double v = 0;
			for (int n = 0; n < bits; n++)
				if ((i & (1 << n)) != 0)
					v += bit_voltage[n];
			dac[i] = (int) (v * scale + 0.5);
		}
		return dac;
	}

	private static double parallel(double a, double b) {
		return 1 / (1 / a + 1 / b);
	}

	// offset of the summer table for n inputs (tables for 2, 3, ... inputs, 1 << 16 entries per input)
	static int summer_offset(int n) {
		int offset = 0;
		for (int i = 0; i < n; i++)
			offset += (i + 2) << 16;
		return offset;
	}

	// offset of the mixer table for n inputs (one entry for no input, then 1 << 16 entries per input)
	static int mixer_offset(int n) {
		int offset = n > 0 ? 1 : 0;
		for (int i = 1; i < n; i++)
			offset += i << 16;
		return offset;
	}

}
