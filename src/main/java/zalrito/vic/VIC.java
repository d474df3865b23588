/*
 * Emulates a video chip that also holds sound registers, stepped one beam cycle at a time. A
 * 16-byte register file, selected by the low four address bits, sets the screen origin, the text
 * size, the memory bases, the colours and the sound. Each Raster.execute call moves cycle and
 * raster forward and runs the display-area state. That state is either the int state machine under
 * testmode or the VIC_Cycle objects. It then runs the current Fetch_cycle, which always draws four
 * pixels and may read screen codes, character patterns and colorram. Fetch_cycle objects form a
 * chain in which each step installs its successor in fetch_cycle.
 */
package zalrito.vic;

import common.Integrated_Circuit;
import common.Support_Cycle;
import common.Video_chip;

import zalrito.cpu.MOS6502;

public class VIC extends Video_chip
{

	// selects the state-number raster logic instead of the VIC_Cycle objects
	private boolean testmode = true;

	/**
	 * Registers 0x0A–0x0D go to its four oscillators and the low nibble of register 0x0E to its
	 * volume.
	 */
	public final VICsound audio;
	private VIC_model vic_model;

	/**
	 * Index 0 is 263 lines of 65 cycles with at most 31 columns; index 1 is 312 lines of 71 cycles
	 * with at most 32.
	 */
	private final VIC_model[] vic_models;

	/**
	 * Last value written to each register; setByte compares against it, and getByte returns it for
	 * registers it does not compute.
	 */
	private int register[];

	public VIC(MOS6502 cpu, int[] colorram)
	{
		super(new String[]
		{
			"default", "dana-pal", "dana-ntsc"
		});
		vic_models = new VIC_model[2];
		memory = cpu.memory;
		this.colorram = colorram;

		// Raster is the per-cycle driver; snapshot also calls it to step the beam forward.
		support_cycle = new Raster();
		register = new int[16];

		audio = new VICsound(cpu);

		// This model narrows the visible window and reports a 3:2 ratio outside border mode 2.
		vic_models[0] = new VIC_model(31, 263, 65)
		{

			protected int[] default_screen()
			{
				return new int[]
				{
					4, 200, 27, 234
				};
			}

			public int[] screen_ratio()
			{
				return border_mode != 2 ? new int[]
				{
					3, 2
				} : new int[]
				{
					2, 1
				};
			}

		};
		vic_models[1] = new VIC_model(32, 312, 71);

		set_model(1);
		switch_model_cycle.execute();
	}

	/**
	 * Per-model timing and visible window; PAL is set when the model has more than 290 lines, and
	 * maxcols caps the column count taken from register 2.
	 */
	private class VIC_model extends Video_chip.Video_chip_model
	{

		private final boolean PAL;
		private final int maxcols;

		protected int[] default_screen()
		{
			return new int[]
			{
				20, 232, 28, 284
			};
		}

		int[] test_screen()
		{
			// default_screen() is looked up at run time, so the 263-line model yields {0, 260, 28,
			// 234} and the 312-line model {0, 284, 27, 284}.
			return new int[]
			{
				0, cycles_per_line * pixels_per_cycle,
				lines_per_screen - default_screen()[3] - 1,
				default_screen()[3]
			};
		}

		public VIC_model(int maxcols, int lines_per_screen, int cycles_per_line)
		{
			super(lines_per_screen, cycles_per_line, 4);
			PAL = lines_per_screen > 290;
			this.maxcols = maxcols;
		}

		/**
		 * Interlace forces last_line to 263, and the beam restarts at raster 1.
		 */
		public void init()
		{
			memory.cpu.clock_signal.PAL = PAL;
			pos = 0;
			set_interlace();
			if (interlace_on)
			{
				last_line = 263;
			}
			raster = 1;
			memory.switch_video();
		}

		public void set_interlace()
		{
			boolean previousInterlace = interlace_on;
			// Interlace is possible only on a non-PAL model with register 0 bit 7 set; without it
			// last_line is 312 for PAL and 263 − 2 = 261 otherwise.
			interlace_on = !PAL & ((register[0x00] & 0x80) == 128);
			if (!interlace_on)
			{
				last_line = lines_per_screen;
				if (!PAL)
				{
					last_line -= 2;
				}
			}
			// video_out is told only when the mode actually changes.
			if (previousInterlace ^ interlace_on)
			{
				video_out.interlace_mode(interlace_on);
			}
		}

		public int[] get_screen_dimensions()
		{
			// Mode 1 spans every pixel of every line (cycles_per_line × 4 wide); any unknown mode
			// falls back to the default window.
			switch (border_mode)
			{
			case 0:
				return default_screen();
			case 1:
				return new int[]
				{
					0, cycles_per_line * pixels_per_cycle,
					0, lines_per_screen
				};
			case 2:
				return test_screen();
			}
			return default_screen();
		}

		public int[] screen_ratio()
		{
			return border_mode != 2 ? new int[]
			{
				5, 3
			} : new int[]
			{
				2, 1
			};
		}

	}

	/**
	 * Set again at cycle 4 of every line and cleared by Fetch_matrix_init; while set, pixel()
	 * draws only border.
	 */
	private boolean borderON = true;
	private int cycle = 1;
	private final Lightpen light_pen = new Lightpen();

	// VIC outputs
	private int DATA = 0;
	/**
	 * Pattern shift register: each draw uses its top four bits, and chargen then shifts it left by
	 * 4 so the next draw gets the lower nibble.
	 */
	private int GDATA = 0;
	/**
	 * Colour-RAM value latched one character ahead: bits 0–2 become COLOUR and bit 3 selects
	 * multicolour.
	 */
	private int CDATAHIGH = 0;
	private final Drawpixels drawpixels = new Drawpixels();

	// VIC Registers
	private int char_height = 8;
	private int char_mask = 7;
	private int screenX = 0;
	private int screenY = 0;
	/**
	 * Active column count; pending_text_cols is copied in when a fetch starts.
	 */
	private int textcols = 34;
	private int rows = 0;
	private int CM = 0;
	private int VM = 0;
	/**
	 * VM combines register 2 bit 7 as address bit 9 with register 5 bits 7–4 as bits 13–10;
	 * register 5 = 0xF0 plus register 2 bit 7 gives 0x3C00 | 0x200 = 0x3E00.
	 */
	private int VM_9;
	private int VM_13_10;

	// color ram
	private final int[] colorram;

	// VIC internal
	private int memptr;
	private int ycounter;
	private int text_lines;

	public int getByte(int address)
	{
		int data;
		// Only the low four bits choose the register, so the 16 registers repeat across the whole
		// range.
		switch (address & 0xf)
		{

		case 0x03:
			// On non-PAL from cycle 27 on, the next line is reported, wrapping to 0 after
			// last_line − 1; register 3 bit 7 carries raster bit 0 and register 4 bits 8–1, so
			// raster 261 reads as 0x82 with bit 7 set.
			int cmpraster = cycle >= 27 && !memory.cpu.clock_signal.PAL ? (raster == last_line - 1 ? 0 : raster + 1)
					: raster;
			data = ((cmpraster & 1) << 7) | (register[0x03] & 0x7f);
			break;

		case 0x04:
			cmpraster = cycle >= 27 && !memory.cpu.clock_signal.PAL ? (raster == last_line - 1 ? 0 : raster + 1) : raster;
			data = (cmpraster >> 1) & 0xff;
			break;

		case 0x06:
			// TODO design lightpen positions and detect lightpen trigger
			data = light_pen.x;
			System.out.println("LIGHTPEN X not implemented:" + light_pen.x + "  " + memory.clock_signal.master_clock.tick);
			break;

		case 0x07:
			// TODO design lightpen positions and detect lightpen trigger
			data = light_pen.y;
			System.out.println("LIGHTPEN Y not implemented:" + light_pen.y + "  " + memory.clock_signal.master_clock.tick);
			break;

		// Registers 8 and 9 always read 0xFF.
		case 0x08:
			data = 0xFF;
			break;
		case 0x09:
			data = 0xFF;
			break;

		default:
			data = register[address & 0xf];
			break;
		}
		return data;
	}

	public void setByte(int address, int data)
	{
		// A write of the value already stored is ignored, so side effects such as colour-pipeline
		// updates happen only on change.
		if (register[address & 0xf] != data)
		{
			register[address & 0xf] = data;
			switch (address & 0xf)
			{

			case 0x00:
				// horizontal origin, bit 7 interlace
				screenX = data & 0x7f;
				// == binds tighter than ^, so this tests whether bit 7 differs from the current
				// interlace state.
				if (interlace_on ^ (data & 0x80) == 128)
				{
					vic_model.set_interlace();
					if (interlace_on)
					{
						last_line = 263;
					}
				}
				break;

			case 0x01:
				// vertical origin
				screenY = data;
				break;

			case 0x02:
				// VM9
				VM_9 = (data & 0x80) << 2;
				VM = VM_13_10 | VM_9;
				break;

			case 0x03:
				// text rows and character height
				rows = (data & 0x7e) >> 1;
				char_height = 8 << (data & 1);
				char_mask = char_height - 1;
				break;

			// The character base moves in 1 KiB steps, so a low nibble of 0x0C gives CM = 0x3000.
			case 0x05:
				// character memory base
				CM = (data & 0x0F) << 10;
				// VM9+VM13-10
				VM_13_10 = (data & 0xF0) << 6;
				VM = VM_13_10 | VM_9;
				break;

			case 0x0A:
				audio.osc[0].set(data);
				break;

			case 0x0B:
				audio.osc[1].set(data);
				break;

			case 0x0C:
				audio.osc[2].set(data);
				break;

			case 0x0D:
				audio.osc[3].set(data);
				break;

			case 0x0E:
				// The high nibble is the auxiliary colour and the low nibble is the volume.
				drawpixels.setAuxiliary((data & 0xf0) >> 4);
				audio.volume = data & 0x0f;
				break;

			case 0x0F:
				// Bits 0–2 set the border and bits 7–4 the background; bit 3 drives the inversion
				// flag.
				drawpixels.setBorderBackground(data);
				break;

			default:
				break;
			}
		}
	}

	private class Lightpen
	{
		public final int x = 0x57;
		public final int y = 0xea;
	}

	/**
	 * Keeps both the current and previous colours so a change made mid-cycle shows only from the
	 * next pixel on; after any change, draw points at updateborder for exactly one draw call.
	 */
	private class Drawpixels
	{

		private byte COLOUR = 0;

		private boolean inverted;
		private boolean invert = false;

		private boolean multicolor;

		private byte auxiliary;
		private byte oldauxiliary;
		private byte border;
		private byte oldborder;
		private byte background;
		private byte oldbackground;

		public DrawBorder draw;
		final DrawBorder drawborder = new DrawBorder();
		/**
		 * Same drawing as drawborder, but the first pixel of the call keeps the old colour; every
		 * method ends with updatecolors, which returns draw to drawborder.
		 */
		final DrawBorder updateborder = new DrawBorder()
		{

			public void border4()
			{
				// One old-border pixel, then three new ones.
				pixels[pos++] = oldborder;
				pixels[pos++] = pixels[pos++] = pixels[pos++] = border;
				draw = drawborder;
				updatecolors();
			}

			protected void hires()
			{
				// The first pixel uses the old background and the second the new one.
				pixels[pos++] = (GDATA & 0x80) == 128 ? COLOUR : oldbackground;
				pixels[pos++] = (GDATA & 0x40) == 64 ? COLOUR : background;

				// An inversion toggled since the last draw applies from the third pixel, so GDATA
				// is flipped here mid-character.
				if (inverted)
				{
					inverted = false;
					GDATA = ~GDATA & 0xff;
				}

				pixels[pos++] = (GDATA & 0x20) == 32 ? COLOUR : background;
				pixels[pos++] = (GDATA & 0x10) == 16 ? COLOUR : background;
				updatecolors();
			}

			protected void mc()
			{

				// Multicolour data is never inverted (updatepipe checks !multicolor), so only the
				// flag is cleared.
				inverted = false;

				switch (GDATA & 0xC0)
				{
				case 0x00:
					pixels[pos++] = oldbackground;
					pixels[pos++] = background;
					break;
				case 0x40:
					pixels[pos++] = oldborder;
					pixels[pos++] = border;
					break;
				case 0x80:
					pixels[pos++] = pixels[pos++] = COLOUR;
					break;
				default:
					pixels[pos++] = oldauxiliary;
					pixels[pos++] = auxiliary;
				}

				switch (GDATA & 0x30)
				{
				case 0x00:
					pixels[pos++] = pixels[pos++] = background;
					break;
				case 0x10:
					pixels[pos++] = pixels[pos++] = border;
					break;
				case 0x20:
					pixels[pos++] = pixels[pos++] = COLOUR;
					break;
				default:
					pixels[pos++] = pixels[pos++] = auxiliary;
				}
				updatecolors();
			}
		};

		public Drawpixels()
		{
			draw = drawborder;
		}

		public void setAuxiliary(int value)
		{
			oldauxiliary = auxiliary;
			auxiliary = (byte) value;
			draw = updateborder;
		}

		public void setBorderBackground(int value)
		{
			oldborder = border;
			border = (byte) (value & 7);
			oldbackground = background;
			background = (byte) ((value & 0xF0) >> 4);
			// invert follows bit 3 inverted: with invert false, a write with bit 3 clear sets
			// invert and marks inverted for the next hires draw.
			if (((value & 0x08) == 0) != invert)
			{
				invert = !invert;
				inverted = true;
			}
			draw = updateborder;
		}

		private class DrawBorder
		{

			/**
			 * Ends the one-call transition: drawing returns to drawborder and old colours catch up
			 * with the new ones.
			 */
			public void updatecolors()
			{
				draw = drawborder;
				oldauxiliary = auxiliary;
				oldborder = border;
				oldbackground = background;
			}

			public void border4()
			{
				pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = border;
			}

			public void updatepipe()
			{
				// Reads the next screen code into vbuf; COLOUR and multicolor come from the value
				// latched on the previous fetch, so they belong to the pattern now moved from DATA
				// into GDATA.
				addr = VM + memptr + buf_offset;
				vbuf = vic_cycle_do_fetch(addr);
				COLOUR = (byte) (CDATAHIGH & 0x7);
				multicolor = (CDATAHIGH & 0x08) == 8;

				// Colour RAM is indexed by the low 10 bits of the screen address.
				CDATAHIGH = colorram[addr & 0x3ff];
				GDATA = DATA;

				// Hires patterns are inverted as they enter the pipe; multicolour ones never are.
				if (invert & !multicolor)
				{
					GDATA = ~GDATA & 0xff;
				}
			}

			public void pixel()
			{
				if (borderON)
				{
					border4();
				}
				else if (multicolor)
				{
					mc();
				}
				else
				{
					hires();
				}
			}

			void hires()
			{

				// Bits 7–4 of GDATA, highest first; bits above 7 left by the shift are ignored.
				pixels[pos++] = (GDATA & 0x80) == 128 ? COLOUR : background;
				pixels[pos++] = (GDATA & 0x40) == 64 ? COLOUR : background;

				pixels[pos++] = (GDATA & 0x20) == 32 ? COLOUR : background;
				pixels[pos++] = (GDATA & 0x10) == 16 ? COLOUR : background;
			}

			void mc()
			{

				// Each 2-bit pair picks background, border, COLOUR or auxiliary and fills two
				// pixels, so a nibble gives four pixels.
				switch (GDATA & 0xC0)
				{
				case 0x00:
					pixels[pos++] = pixels[pos++] = background;
					break;
				case 0x40:
					pixels[pos++] = pixels[pos++] = border;
					break;
				case 0x80:
					pixels[pos++] = pixels[pos++] = COLOUR;
					break;
				default:
					pixels[pos++] = pixels[pos++] = auxiliary;
				}

				switch (GDATA & 0x30)
				{
				case 0x00:
					pixels[pos++] = pixels[pos++] = background;
					break;
				case 0x10:
					pixels[pos++] = pixels[pos++] = border;
					break;
				case 0x20:
					pixels[pos++] = pixels[pos++] = COLOUR;
					break;
				default:
					pixels[pos++] = pixels[pos++] = auxiliary;
				}
			}
		}
	}

	// VIC internal
	private boolean fetch_idle = true;
	/**
	 * fetch_idle is true while no fetch chain runs; the column count read at cycle 1 waits here
	 * until a fetch begins.
	 */
	private int pending_text_cols;
	private int row_counter;

	private int buf_offset;
	/**
	 * VC counts screen codes fetched on the current line; VCBASE is where the next line restarts.
	 */
	private int VC;
	private int VCBASE;
	private int vbuf;

	private int addr;
	private int last_line;


	public int getcycle()
	{
		// cycle counts from 0, so this reports it one higher.
		return cycle + 1;
	}

	/**
	 * Object form of the display-area state, used when testmode is false; the base class does
	 * nothing per cycle, so vic_area_done only ends lines.
	 */
	private class VIC_Cycle
	{

		public void cycle()
		{
		};

		public void end_of_line()
		{
			cycle = 0;
			if (++raster == last_line)
			{
				vic_cycle_end_of_frame();
			}
		}
	}

	private final VIC_Cycle vic_area_idle = new VIC_AREA_IDLE();

	private class VIC_AREA_IDLE extends VIC_Cycle
	{
		public void cycle()
		{
			// The vertical origin counts pairs of lines: screenY = 25 opens the area at raster 50.
			if (raster >> 1 == screenY)
			{
				vic_cycle = text_lines == 0 ? vic_area_done : vic_area_pending;
				vic_cycle.cycle();
			}
		}

		public void end_of_line()
		{
			cycle();
			super.end_of_line();
		}
	}

	private final VIC_Cycle vic_area_pending = new VIC_AREA_PENDING();

	private class VIC_AREA_PENDING extends VIC_Cycle
	{
		public void cycle()
		{
			// The fetch chain starts when the beam reaches the horizontal origin.
			if (fetch_idle & cycle == screenX)
			{
				fetch_cycle = fetch;
				fetch_idle = false;
				vic_cycle = vic_area_display;
				// With origin 4 and a full-width row, VCBASE moves ahead one character height and
				// ycounter jumps to 24, which keeps the ycounter < 24 reload in end_of_line from
				// firing.
				if (screenX == 4 & textcols == vic_model.maxcols)
				{
					VCBASE += char_height;
					ycounter = 24;
				}
				textcols = pending_text_cols;
			}
		}
	}

	private final VIC_Cycle vic_area_display = new VIC_AREA_DISPLAY();

	private class VIC_AREA_DISPLAY extends VIC_Cycle
	{
		public void cycle()
		{
			if (fetch_idle & cycle == screenX)
			{
				fetch_cycle = fetch;
				fetch_idle = false;
				textcols = pending_text_cols;
			}
		}

		public void end_of_line()
		{
			// The row-within-character counter wraps at 64.
			ycounter++;
			ycounter &= 63;
			// cycle() never sees cycle 0, so an origin of 0 is started here.
			if (fetch_idle & screenX == 0)
			{
				fetch_cycle = fetch;
				fetch_idle = false;
				textcols = pending_text_cols;
			}
			// At each character boundary the row counter advances, and the area ends once
			// text_lines rows are done.
			if ((ycounter & char_mask) == 0)
			{
				if (ycounter < 24)
				{
					ycounter = 0;
					VCBASE = VC;
				}
				if (screenX == 4 & textcols == 32)
				{
					VCBASE += char_height;
				}
				if (++row_counter == text_lines)
				{
					vic_cycle = vic_area_done;
				}
			}
			// Every line restarts fetching from VCBASE.
			memptr = VC = VCBASE;
			super.end_of_line();
		}
	}

	private final VIC_Cycle vic_area_done = new VIC_Cycle();
	private VIC_Cycle vic_cycle = vic_area_idle;

	/**
	 * Clears all counters and puts both state forms back to idle before the next frame.
	 */
	private void vic_cycle_end_of_frame()
	{
		VCBASE = 0;
		VC = 0;
		memptr = 0;
		ycounter = 0;
		raster = 0;
		row_counter = 0;
		vic_cycle = vic_area_idle;
		state = VIC_AREA_IDLE;
		if (interlace_on)
		{
			// flip the last_line setting between even/odd interlaced vertical
			// size
			last_line = last_line ^ 1;
			// let's also flip the oddline indicator here...
			video_out.odd_line = (last_line & 1) == 1;
		}
	}

	/**
	 * Called once per cycle; the same tail at cycle 1, 4 and 7 and the fetch step run whichever
	 * state form is active.
	 */
	public class Raster extends Support_Cycle
	{

		/**
		 * Latches the row count from register 3 into text_lines when run through schedule_cycle at
		 * the start of raster 0.
		 */
		private final Integrated_Circuit.Support_Cycle_update text_lines_set = register_support_cycle(new Support_Cycle()
		{
			@Override
			public void execute()
			{
				text_lines = rows;
			}
		});

		public void execute()
		{

			// note cycle counting is 0-...

			if (testmode)
			{
				// The same logic as the VIC_Cycle classes, driven by the int state constants.
				if (state == VIC_AREA_IDLE & raster >> 1 == screenY)
				{
					state = text_lines == 0 ? VIC_AREA_DONE : VIC_AREA_PENDING;
				}

				// End of line: the display state steps its row counters, then raster advances and
				// may end the frame.
				if (++cycle == model.cycles_per_line)
				{
					cycle = 0;
					if (state == VIC_AREA_DISPLAY)
					{
						ycounter++;
						ycounter &= 63;
						if (fetch_idle & screenX == 0)
						{
							fetch_cycle = fetch;
							fetch_idle = false;
							textcols = pending_text_cols;
						}
						if ((ycounter & char_mask) == 0)
						{
							if (ycounter < 24)
							{
								ycounter = 0;
								VCBASE = VC;
							}
							if (screenX == 4 & textcols == 32)
							{
								VCBASE += char_height;
							}
							if (++row_counter == text_lines)
							{
								state = VIC_AREA_DONE;
							}
						}
						memptr = VC = VCBASE;

					}

					if (++raster == last_line)
					{
						vic_cycle_end_of_frame();
					}
				}
				// Starts the fetch chain at the origin; a pending area becomes displaying here.
				if (fetch_idle & cycle == screenX & (state == VIC_AREA_DISPLAY | state == VIC_AREA_PENDING))
				{
					fetch_cycle = fetch;
					fetch_idle = false;
					if (state == VIC_AREA_PENDING)
					{
						state = VIC_AREA_DISPLAY;
						if (screenX == 4 & textcols == vic_model.maxcols)
						{
							VCBASE += char_height;
							ycounter = 24;
						}
					}
					textcols = pending_text_cols;
				}
			}
			else
			{

				// The last cycle of a line goes to end_of_line, which resets cycle to 0; every
				// other cycle goes to cycle().
				if (++cycle == model.cycles_per_line)
				{
					vic_cycle.end_of_line();
				}
				else
				{
					vic_cycle.cycle();
				}
			}

			if (cycle == 1)
			{
				// Read once per line and capped at maxcols: register 2 = 0x96 gives 22 columns,
				// and 0x7F gives 32 on the PAL model.
				pending_text_cols = (register[0x02] & 0x7f) > vic_model.maxcols ? vic_model.maxcols : register[0x02] & 0x7f;
				if (raster == 0)
				{
					schedule_cycle(text_lines_set);
				}
			}
			else if (cycle == 4)
			{
				// The border comes back at cycle 4 of every line.
				borderON = true;
			}
			else if (cycle == 7 && raster == 1)
			{
				// The finished frame is painted once, at cycle 7 of raster 1.
				paintscreen();
			}
			// Runs every cycle, so four pixels are always written.
			fetch_cycle.cycle();
		}
	}

	private final Fetch_cycle idle = new Fetch_cycle();

	/**
	 * Idle step: border only, and it installs no successor.
	 */
	private class Fetch_cycle
	{
		public void cycle()
		{
			drawpixels.draw.border4();
		}
	}

	/**
	 * Fetch_init(2) chains to Fetch_init(1), then Fetch_init(0), then Fetch_start, giving four
	 * border cycles before the first screen fetch; the chain is built once and reused.
	 */
	private final Fetch_cycle fetch = new Fetch_init(2);
	private Fetch_cycle fetch_cycle = idle;

	private class Fetch_init extends Fetch_cycle
	{
		private final Fetch_cycle next;

		public Fetch_init(int c)
		{
			next = c != 0 ? new Fetch_init(c - 1) : new Fetch_start();
		}

		public void cycle()
		{
			drawpixels.draw.border4();
			fetch_cycle = next;
		}
	}

	private class Fetch_start extends Fetch_cycle
	{
		private final Fetch_cycle next = new Fetch_matrix_init();

		public void cycle()
		{
			// A column count of 0 drops straight back to idle.
			textcols = pending_text_cols;
			if (textcols > 0)
			{
				fetch_cycle = next;
				buf_offset = 0;
			}
			else
			{
				fetch_cycle = idle;
				fetch_idle = true;
			}
			drawpixels.draw.border4();
		}
	}

	private class Fetch_matrix_init extends Fetch_cycle
	{
		private final Fetch_cycle next = new Fetch_chargen_start();

		public void cycle()
		{
			// The first screen-code fetch also opens the display window and latches that code's
			// colour.
			borderON = false;
			addr = VM + memptr + buf_offset;
			vbuf = vic_cycle_do_fetch(addr);
			drawpixels.draw.border4();
			CDATAHIGH = colorram[addr & 0x3ff];
			fetch_cycle = next;
		}
	}

	private class Fetch_chargen_start extends Fetch_cycle
	{
		private final Fetch_cycle next = new Fetch_matrix_start();

		public void cycle()
		{
			// Pattern address = CM + code × char_height + row: code 1 with height 8 at row 3 reads
			// CM + 11.
			DATA = vic_cycle_do_fetch(CM + (vbuf * char_height + (ycounter & char_mask)));
			buf_offset++;
			VC++;
			// On the last row of a character, VCBASE follows VC, so the next line starts after
			// this row's codes.
			if (ycounter == char_mask)
			{
				VCBASE = VC;
			}
			drawpixels.draw.border4();
			fetch_cycle = next;
		}
	}

	private class Fetch_matrix_start extends Fetch_cycle
	{
		public void cycle()
		{
			// After buf_offset reaches textcols, the last pattern is drawn through completing.
			fetch_cycle = buf_offset >= textcols ? completing : chargen;
			drawpixels.draw.border4();
			drawpixels.draw.updatepipe();
		}
	}

	/**
	 * Characters alternate two steps: chargen fetches the pattern and draws the high nibble, then
	 * Fetch_matrix draws the low nibble and reads the next code.
	 */
	private final Fetch_cycle chargen = new Fetch_cycle()
	{
		private final Fetch_cycle next = new Fetch_matrix();

		public void cycle()
		{
			DATA = vic_cycle_do_fetch(CM + (vbuf * char_height + (ycounter & char_mask)));
			buf_offset++;
			VC++;
			if (ycounter == char_mask)
			{
				VCBASE = VC;
			}
			drawpixels.draw.pixel();
			// Moves the low nibble up for the second draw.
			GDATA <<= 4;
			fetch_cycle = next;
		}
	};

	private class Fetch_matrix extends Fetch_cycle
	{
		public void cycle()
		{
			fetch_cycle = buf_offset >= textcols ? completing : chargen;
			drawpixels.draw.pixel();
			drawpixels.draw.updatepipe();
		}
	}

	/**
	 * Two draw cycles finish the last character without new fetches, then the chain returns to
	 * idle.
	 */
	private final Fetch_cycle completing = new Fetch_cycle()
	{
		private final Fetch_cycle next = new Fetch_cycle()
		{
			public void cycle()
			{
				drawpixels.draw.pixel();
				fetch_idle = true;
				fetch_cycle = idle;
			}
		};

		public void cycle()
		{
			drawpixels.draw.pixel();
			GDATA <<= 4;
			fetch_cycle = next;
		}
	};

	float gammasrc;
	float gammatgt;

	/**
	 * States for the testmode raster logic.
	 */
	private final int VIC_AREA_IDLE = 0;
	private final int VIC_AREA_PENDING = 1;
	private final int VIC_AREA_DISPLAY = 2;
	private final int VIC_AREA_DONE = 3;

	private int state;

	private int vic_cycle_do_fetch(int addr)
	{
		// Keeps bits 0–12 and puts bit 13, inverted, at bit 15: 0x1000 maps to 0x9000 and 0x3000
		// to 0x1000; the byte also becomes memory.data.
		memory.data = memory.bank.getByte(~((addr & 0x2000) << 2) & 0x8000 | addr & 0x1fff);
		return memory.data;
	}

	@Override
	public String get_name()
	{
		return "vic";
	}

	public int[] screen_ratio()
	{
		return vic_model.screen_ratio();
	}

	@Override
	protected void switch_model()
	{
		// The pixel buffer and the clocks are refreshed only after the new model's init has set
		// PAL and last_line.
		model = vic_model = vic_models[model_number];
		model.init();
		if (active)
		{
			video_out.default_screen();
		}
		pixels = model.pixel_buffers[0];
		memory.cpu.clock_signal.adjust_clocks.execute();
	}

	@Override
	public void snapshot()
	{
		// Each snapshot() call either saves or restores one field, so this order is the format;
		// registers go back through setByte so derived fields are rebuilt.
		for (int l = 0; l < register.length; l++)
		{
			setByte(l, snapshot(BYTE, register[l]));
		}
		int loadcycle = snapshot(DWORD, cycle);
		snapshot(DWORD, 0);
		int loadraster = snapshot(DWORD, raster);
		// a beam position the current model lacks is taken as its last one
		if (loadcycle >= model.cycles_per_line)
			loadcycle = model.cycles_per_line - 1;
		if (loadraster >= last_line)
			loadraster = last_line - 1;
		// The beam is stepped forward by simulation, not assigned, so all pipeline state follows.
		while (raster != loadraster | cycle != loadcycle)
		{
			support_cycle.execute();
		}
		memptr = snapshot(DWORD, memptr);
		ycounter = snapshot(WORD, ycounter);
		text_lines = snapshot(BYTE, text_lines);
		snapshot(BYTE, 0);

		fetch_idle = snapshot(BYTE, fetch_idle ? 1 : 0) == 1;
		// A running fetch resumes at the start of the fetch chain.
		fetch_cycle = fetch_idle ? idle : fetch;
		pending_text_cols = snapshot(BYTE, pending_text_cols);
		row_counter = snapshot(BYTE, row_counter);
		buf_offset = snapshot(BYTE, buf_offset);
		VC = snapshot(BYTE, VC);
		VCBASE = snapshot(BYTE, VCBASE);
	}

	public void reset()
	{
		// Because setByte skips unchanged values, only registers holding nonzero values see their
		// side effects here.
		for (int l = 0; l < register.length; l++)
		{
			setByte(l, 0);
		}
	}

	@Override
	protected boolean internal_colors()
	{
		int brightness = 50;
		int contrast = 100;
		int saturation = 50;
		boolean scanLines = true;
		boolean hanoverBars = true;
		boolean delayLine = true;
		boolean chromaSubsampling = true;
		boolean earlyLuma = false;
		gammasrc = 2.8f;
		gammatgt = 2.2f;
		float phase = 0;
		float odd = 22.5f;
		float scanshade = 1f / 3f;
		float sub = 64.0f;
		float contrastBoost = 0.2f;
		boolean invert = false;

		System.out.println("contrastBoost=" + contrastBoost);
		internal_colors = new int[16][3];
		resultyuv = new double[16][3];
		// With these settings con = 1.2 and sat = 50 / 1.25 = 40.
		double con = contrast / 100. + contrastBoost;
		double sat = saturation / 1.25;
		int bri = brightness - 50;

		int[] lumas = new int[16];
		int[] angles = new int[16];

		lumas[0x00] = 0;
		angles[0x00] = 0;
		lumas[0x01] = 32;
		angles[0x01] = 0;
		lumas[0x02] = 8;
		angles[0x02] = 4;
		lumas[0x03] = 24;
		angles[0x03] = 12;
		lumas[0x04] = 12;
		angles[0x04] = 2;
		lumas[0x05] = 20;
		angles[0x05] = 10;
		lumas[0x06] = 7;
		angles[0x06] = 15;
		lumas[0x07] = 26;
		angles[0x07] = 7;
		lumas[0x08] = 14;
		angles[0x08] = 5;
		lumas[0x09] = 23;
		angles[0x09] = 5;
		lumas[0x0A] = 21;
		angles[0x0A] = angles[0x02];
		lumas[0x0B] = 28;
		angles[0x0B] = angles[0x03];
		lumas[0x0C] = lumas[0x09];
		angles[0x0C] = angles[0x04];
		lumas[0x0D] = 27;
		angles[0x0D] = angles[0x05];
		lumas[0x0E] = 19;
		angles[0x0E] = angles[0x06];
		lumas[0x0F] = 30;
		angles[0x0F] = angles[0x07];

		for (int i = 0; i < 16; i++)
		{
			// Luma is scaled ×8, then ×1.20: table value 32 gives 307.2.
			resultyuv[i][0] = (luma(lumas[i])) * 1.20;
			double u, v;
			// A zero angle means no chroma at all.
			if (angles[i] == 0)
			{
				u = v = 0;
			}
			else
			{
				u = sat * Math.cos(angle(angles[i], phase));
				v = sat * Math.sin(angle(angles[i], phase)) * (invert ? -1 : 1);
			}

			// Indices 9–15 get chroma reduced by 1.25.
			if (i > 8)
			{
				u = u / 1.25;
				v = v / 1.25;
			}

			resultyuv[i][1] = u * 1.20;
			resultyuv[i][2] = v * 1.20;
		}
		return true;
	}

	public double angle(double input, double phs)
	{
		double factor = 22.5;
		double degree = Math.PI / 180;
		double rotate = factor / 2 + phs;
		// Index n maps to (22.5·n + 11.25 + phase) degrees in radians, so 4 gives 101.25° at zero
		// phase.
		return (input * factor + rotate) * degree;
	}

	public double luma(double input)
	{
		double factor = 8.0;
		// Plain ×8 scale, applied before the ×1.20 in internal_colors.
		return input * factor;
	}
}
