/*
 * Holds the pixel buffers, colour palettes and frame timing that an emulated video chip draws
 * through, with subclasses supplying the per-cycle work. A Video_chip_model fixes the screen
 * geometry and wraps four byte buffers in rasters, and each Palette turns its rgb or yuv colours
 * into processed_rgb using the settings in video_out. paintscreen starts each frame by resetting
 * pos and either swapping to the buffer that video_out.refresh names or running a model switch
 * requested by set_model. h_sync moves pos down one line. palettes must exist before a model is
 * built, and video_out must be set before any palette is updated.
 */
package common;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.nio.charset.Charset;

import output.Video_Display;

public class Video_chip extends Integrated_Circuit {

	public boolean interlace_on;

	private boolean switch_model;

	public int model_number;

	// is debugmode on
	public boolean debug_mode;

	// is window active
	public boolean active;

	public int current_palette = 0, border_mode = 0;
	public Memory memory;

	private int frame;

	protected int pos, pos_base;
	public boolean display_this_frame = true;

	protected byte[] pixels;

	public int raster; // amount of rasterlines to display

	public Palette[] palettes;

	public class Video_chip_model {
		public final WritableRaster[] writableRasters = new WritableRaster[4];

		public final int cycles_per_line;
		public final int lines_per_screen;
		public final int pixels_per_cycle;
		public final byte[][] pixel_buffers;

		public Video_chip_model(int lines_per_screen, int cycles_per_line,
				int pixels_per_cycle) {
			this.cycles_per_line = cycles_per_line;
			this.lines_per_screen = lines_per_screen;
			this.pixels_per_cycle = pixels_per_cycle;
			// X is the width of one line in pixels, for example 63 cycles of 8 pixels gives 504.
			int X = cycles_per_line * pixels_per_cycle;
			pixel_buffers = new byte[4][lines_per_screen * cycles_per_line
					* pixels_per_cycle];
			// Each of the four buffers gets its own raster, so paintscreen can switch between them
			// by the index video_out.refresh returns.
			for (int i = 0; i < 4; i++) {
				// getColors reads palettes[current_palette], so palettes must already be filled
				// when a model is constructed.
				int c = getColors().length;
				DataBuffer databuffer = new DataBufferByte(pixel_buffers[i],
						X * lines_per_screen, 0);
				SampleModel sampleModel = new SinglePixelPackedSampleModel(
						DataBuffer.TYPE_BYTE, X, lines_per_screen,
						new int[] { (byte) c - 1 });
				writableRasters[i] = Raster.createWritableRaster(sampleModel,
						databuffer, null);
			}
		}

		public int[] get_screen_dimensions() {
			return default_screen();
		}

		/**
		 * 
		 * @return width, height
		 */
		public int[] screen_ratio() {
			return new int[] { 1, 1 };
		}

		public double get_ratio() {
			int[] r = screen_ratio();
			// Multiplying by 1.D forces floating-point division, so the default 1:1 ratio gives
			// 1.0 rather than an integer result.
			return r[0] / (r[1] * 1.D);
		}

		/**
		 * 
		 * @param expand     1..x
		 * @param screenshot true|false
		 * @return width, height
		 */
		public int[] get_w_h(int expand, boolean screenshot) {
			int[] ratios = screen_ratio(), dimensions = get_screen_dimensions();
			// With expand 2, the default 1:1 ratio and {94, 389, 7, 270}, this gives width 2*389 =
			// 778 and height 2*270 = 540.
			return new int[] {
					ratios[0] * expand * dimensions[1] / ratios[1],
					expand * dimensions[3] };
		}

		public int[][] getColors() {
			return palettes[current_palette].processed_rgb;
		}

		/**
		 * 
		 * @return left,right, top, bottom
		 */
		protected int[] default_screen() {
			return new int[] { 94, 389, 7, 270 };
		}

		public int get_frequency() {
			return 1;
		}

		public double get_h() {
			// Dividing the frequency by cycles per line gives the line rate, and get_v divides by
			// the cycles in a whole frame to give the frame rate.
			return get_frequency() / (cycles_per_line * 1.D);
		}

		public double get_v() {
			return get_frequency() / (cycles_per_line * lines_per_screen * 1.D);
		}

		public void init() {
		}
	}

	/**
	 * current video chip model
	 */
	public Video_chip_model model;

	public class Simple_Color {
		public byte value;
	}

	protected int[][] internal_colors;

	protected double[][] resultyuv = new double[16][3];

	public Video_Display video_out;

	private void init_palettes(String[] palettes) {
		boolean internal_colors_available = internal_colors();
		// One extra slot always holds Custom, and a second one holds Internal when the subclass
		// reports internal colours.
		this.palettes = new Palette[palettes.length + (internal_colors_available ?2 :1)];
		for (int i = 0; i < palettes.length; i++) {
			// Each named palette is loaded from assets/palette/<chip name>/<label>.vpl with a
			// source gamma of 2.2.
			this.palettes[i] = new Palette(palettes[i],
					read_palette("assets/palette/"
							+ get_name() + "/"
							+ palettes[i] + ".vpl"), 2.2D);
		}
		if (internal_colors_available) {
			// The Internal palette is built from resultyuv, with a source gamma of 2.8.
			this.palettes[this.palettes.length - 2] = new Palette("Internal", resultyuv, 2.8D);
		}
		// Custom starts with every entry set to zero.
		this.palettes[this.palettes.length - 1] = new Palette("Custom",
				new int[16][4], 2.2D);
	}

	public Video_chip(String[] palettes) {
		init_palettes(palettes);
	}

	public Video_chip() {
	}

	public String[] get_palette_labels() {
		String[] r = new String[palettes.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = palettes[i].name;
		}
		return r;
	}

	protected boolean internal_colors() {
		return false;
	}

	public class Palette {

		private boolean initialised = false;
		private final int number_of_colors;

		private final boolean rgb_set;

		private final double gamma_src;

		public final String name;

		public final int[][] rgb;

		/**
		 * values that the rgb values get converted to when color options were changed
		 */
		public final int[][] processed_rgb;

		private final double[][] yuv;

		/**
		 * for palettes read from vpl files
		 */
		public Palette(String name, int[][] values, double gamma_src) {
			number_of_colors = values.length;
			this.name = name;
			this.gamma_src = gamma_src;
			// Both tables have twice as many rows as colours, because the second half repeats each
			// colour with V negated; init_YUV fills these rows later.
			processed_rgb = new int[number_of_colors << 1][3];
			rgb = values;
			yuv = new double[number_of_colors << 1][3];
			rgb_set = true;
		}

		public Palette(String name, double[][] values, double gamma_src) {
			this.name = name;
			this.gamma_src = gamma_src;
			number_of_colors = values.length;
			processed_rgb = new int[number_of_colors << 1][3];
			// The first-half rows reuse the caller's arrays, while the second-half rows are fresh
			// copies whose V is then negated.
			yuv = new double[number_of_colors << 1][];
			rgb = new int[values.length][3];
			for (int i = 0; i < number_of_colors; i++) {
				yuv[i] = values[i];

				yuv[i + number_of_colors] = new double[3];
				double y = (yuv[i + number_of_colors][0] = yuv[i][0]),
						u = (yuv[i + number_of_colors][1] = yuv[i][1]),
						v = (yuv[i + number_of_colors][2] = yuv[i][2]);
				yuv[i + number_of_colors][2] *= -1;
				// rgb comes from the un-negated values, clamped by yuv2r, yuv2g and yuv2b and then
				// gamma-corrected from 2.2.
				rgb[i][0] = (int)gamma_pepto(yuv2r(y, v), 2.2D);
				rgb[i][1] = (int)gamma_pepto(yuv2g(y, u, v), 2.2D);
				rgb[i][2] = (int)gamma_pepto(yuv2b(y, u), 2.2D);
			}
			// The yuv table is already complete, so updateRGB must not call init_YUV for this
			// palette.
			initialised = true;
			rgb_set = false;
		}

		/**
		 * Initialises yuv array for this palette; the second half holds the same
		 * values with v negated
		 */
		public void init_YUV() {
			// Only palettes built from rgb values need converting, and the conversion uses
			// video_out.luma, so video_out has to be set first.
			if (rgb_set) {
				for (int i = 0; i < number_of_colors; i++) {
					int r = rgb[i][0], g = rgb[i][1], b = rgb[i][2];
					yuv[i][0] = (yuv[i + number_of_colors][0] = video_out.luma.Y(r, g, b));
					yuv[i][1] = (yuv[i + number_of_colors][1] = video_out.luma.U(r, g, b));
					yuv[i][2] = (video_out.luma.V(r, g, b));
					yuv[i + number_of_colors][2] = -yuv[i][2];
				}
			}
		}

		public void updateRGB() {
			if (!initialised) {
				init_YUV();
				initialised = true;
			}
		    // The loop covers both halves of yuv. Saturation scales U and V, contrast scales all
		    // three values, and brightness is added to Y alone.
		    for (int i = 0; i < yuv.length; i++) {
				double y = yuv[i][0];
				double u = video_out.saturation * yuv[i][1];
				double v = video_out.saturation * yuv[i][2];
				y *= video_out.con;
				u *= video_out.con;
				v *= video_out.con;
				y += video_out.bri;
				// Each channel's gain from video_out.RGB is doubled before gamma_dest is applied.
				int r = (int)gamma_pepto(video_out.luma.R(y, v) * video_out.RGB[0].value *2,video_out.gamma_dest);
				int g = (int)gamma_pepto(video_out.luma.G(y, u, v) * video_out.RGB[1].value *2,video_out.gamma_dest);
				int b = (int)gamma_pepto(video_out.luma.B(y, u) * video_out.RGB[2].value *2,video_out.gamma_dest);
				processed_rgb[i][0] = r;
				processed_rgb[i][1] = g;
				processed_rgb[i][2] = b;
			}
		}

		/**
		 * 
		 * @param value      color component 0 - 255
		 * @param gamma_dest
		 * @return
		 */
		public double gamma_pepto(double value, double gamma_dest) {
			// The value is clamped to 0..255, raised to the source gamma, then raised to
			// 1/gamma_dest. The factors of 255^(1-gamma) keep 0 and 255 fixed: 255 maps to
			// 255^(1-g)*255^g = 255.
			value = Math.min(Math.max(value, 0.), 255.);
			double factor = Math.pow(255., 1. - gamma_src);
			value = Math.min(Math.max(factor * Math.pow(value, gamma_src), 0.0), 255.0);
			factor = Math.pow(255., 1. - 1./gamma_dest);
			value = Math.min(Math.max(factor * Math.pow(value, 1./gamma_dest), 0.0), 255.0);
			return Math.round(value);
		}

	}

	public double yuv2r(double y, double v) {
		// Each yuv2 helper clamps its channel to 0..255.
		return Math.min(Math.max(y + 1.140 * v, 0.), 255.);
	}

	public double yuv2g(double y, double u, double v) {
		return Math.min(Math.max(y - 0.396 * u - 0.581 * v, 0.), 255.);
	}

	public double yuv2b(double y, double u) {
		return Math.min(Math.max(y + 2.029 * u, 0.), 255.);
	}

	protected void paintscreen() {
		pos = 0;
		pos_base = 0;
		frame++;
		// A pending model switch runs straight away through the clock signal, and the frame it
		// interrupts is not displayed.
		if (switch_model) {
			switch_model = false;
			memory.clock_signal.execute_now(switch_model_cycle);
			display_this_frame = false;
		} else {
			if (active) {
				/* switch the backing image */
				int b = video_out.refresh(display_this_frame);
				pixels = model.pixel_buffers[b];
				// The next frame is drawn only while the clock limits speed.
				display_this_frame = memory.clock_signal.limit_speed;
			}
		}
	}

	protected void h_sync() {
		// pos_base keeps the start of the current line, and both pos and pos_base move to the
		// start of the next line.
		pos = (pos_base += model.cycles_per_line * model.pixels_per_cycle);
	}

	protected final Support_Cycle switch_model_cycle = new Support_Cycle() {

		public void execute() {
			switch_model();
		}
	};

	protected void switch_model() {
	}

	private int lastpos;

	private int saved_palette;

	private int saved_mode;

	public String frames() {
		int framecount = frame;
		frame = 0;
		// current_pos is the beam position in thousandths of a frame. If it has fallen below
		// lastpos, the frame counted last is incomplete, so framecount drops by one and the
		// fraction wraps. For example, lastpos 800 and current_pos 200 give displaypos 400.
		int current_pos = (pos * 1000
				/ (model.pixels_per_cycle * model.cycles_per_line * model.lines_per_screen));
		int displaypos;
		if (current_pos < lastpos) {
			framecount--;
			displaypos = (current_pos + 1000 - lastpos);
		} else {
			displaypos = (current_pos - lastpos);
		}
		lastpos = current_pos;
		return " " + framecount + "." + displaypos + "Hz";
	}

	public int getcycle() {
		return 0;
	}

	private int[][] read_palette(String filename) {
		// There are 16 rows of four values, and on a malformed line the rows parsed so far are
		// returned.
		int[][] palette = new int[16][4];

		byte[] data = ROM.get_bytes(this.getClass().getClassLoader().getResourceAsStream(filename));

		String filecontents = new String(data,Charset.defaultCharset());
		String[] lines = filecontents.split("\n");

		int color_number = 0;
		for (String l : lines) {
			String line = l.trim();
			// Blank lines and lines starting with # are skipped, and every other line must hold
			// four whitespace-separated hexadecimal fields.
			if (line.length() > 0 && line.charAt(0) != '#') {
				String[] rgb = line.split("\\s+");
				if (rgb.length != 4) { // four components
					System.out.println("invalid file structure");
					return palette;
				}
				for (int c = 0; c < 4; c++) {
					String colorcomponent = rgb[c];
					if (!colorcomponent.matches("[0-9a-fA-F]+")) { // only hexadecimal digits
						System.out.println("invalid entry :" + colorcomponent);
						return palette;
					}
					palette[color_number][c] = Integer.parseInt(colorcomponent, 16);
				}
				color_number++;
			}
		}
		return palette;
	}

	public void test_mode() {
		// The border mode and palette are saved so that normal_mode can restore them.
		saved_mode = border_mode;
		saved_palette = current_palette;
		border_mode = 2;
		current_palette = 1;
		video_out.switch_colors();
		video_out.default_screen();
	}

	public void normal_mode() {
		border_mode = saved_mode;
		current_palette = saved_palette;
		video_out.switch_colors();
		video_out.default_screen();
	}

	public void clearscreen(int color) {
		// Only the low four bits are kept, so 18 fills the buffers with 2.
		byte c = (byte) (color & 15);
		for (byte[] pixels : model.pixel_buffers) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = c;
			}
		}
		video_out.refresh();
	}

	public void clearscreen() {
		for (byte[] pixels : model.pixel_buffers) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
		}
	}

	public void set_model(int model_number) {
		this.model_number = model_number;
		// The switch takes effect at the next paintscreen, through switch_model_cycle.
		switch_model = true;
	}

	/**
	 * runs the chip until the start of a frame
	 */
	public void set_to_start() {
		// support_cycle.execute is repeated until pos returns to 0, which paintscreen sets at the
		// start of each frame.
		display_this_frame = true;
		do {
			support_cycle.execute();
		} while (pos != 0);
	}

}
