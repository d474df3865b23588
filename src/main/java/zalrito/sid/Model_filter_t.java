/*
 * Holds per-model filter parameters and fixed-size lookup tables, including sixteen 65536-entry
 * gain tables and summer and mixer tables sized by Electrical_Component offsets.
 */
package zalrito.sid;

class Model_filter_t {
	int vo_N16;
	int kVddt;
	int n_snake;
	int voice_scale_s14;
	int voice_DC;
	int ak;
	int bk;
	int vc_min;
	int vc_max;
	
	final int opamp_rev[] = new int[1 << 16];
	final int summer[] = new int[Electrical_Component.summer_offset(5)];
	final int gain[][] = new int[16][1 << 16];
	final int mixer[] = new int[Electrical_Component.mixer_offset(8)];
	final int f0_dac[] = new int[1 << 11];
}
