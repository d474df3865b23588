/*
 * Emulates a character and bitmap video controller that has its own 64 KB RAM and advances one
 * character clock per call of support_cycle.execute(). The host picks a register through
 * register_address, then calls set_data or get_data; writes decode into timing fields, address
 * latches, colours and the current GFX_mode, and registers 30 and 31 start block transfers or
 * auto-incrementing RAM access. On each clock, Pixel_Mode.execute draws through the current HBLANK
 * object and GFX_mode, and at line end update_line steps the row counters, vertical adjust and
 * vertical sync. v_sync counts the rasters in a frame, and resize_screen then locks onto the
 * display and sizes viewable_screen. The inner classes share the outer state: pos, raster, pixels,
 * gfx_data and draw_data.
 */
package zalrito.video;

import common.Memory;
import common.Support_Cycle;
import common.Video_chip;

public class MOS8563 extends Video_chip {

    private boolean double_pixel_mode = false; //Otherwise normal pixel mode.
    /**
     * XORed into character_base_address on glyph fetches: 8192 when characters have more than 16
     * scan lines, else 0. The _att variant is half of that XOR 4096, and is used for characters
     * whose attribute bit 7 is set.
     */
    private int char_adjuster, char_adjuster_att;
    /**
     * XORed with interlace_on on each line, so with interlace on the bitmap base advances every
     * other line; without interlace it keeps whatever value the frame start gave it.
     */
    private boolean update_bitmap_base;
    /**
     * Flips every frame while interlaced; only a lower frame resets the bitmap base, and an upper
     * frame in bitmap mode keeps char_base.
     */
    private boolean lower_frame = true;
    /**
     * Bit 0x20 is set once vertical_displayed rows have been shown and cleared when vertical
     * adjust ends; get_status adds bit 7 separately.
     */
    private int status = 1;
    private int horizontal_total, horizontal_displayed, horizontal_sync_position,
            vertical_sync_width, horizontal_sync_width,
            vertical_total, vertical_adjust_total,
            vertical_displayed, vertical_sync_position, interlace_mode,
            character_total_vertical, character_shift, top_scan_line_for_cursor,
            cursor_rate, bottom_scan_line_for_cursor, display_start,
            display_start_latch, cursor_position, location,
            attribute_memory, attribute_memory_latch, character_vertical_size,
            Y_SCROLL, blinking_rate;
    private boolean block_write;
    private boolean reverse;
    private int X_SCROLL;
    private boolean bit_mode;
    private int address_row_increment;
    private int character_base_address;
    private int underline_pos;
    private int data;
    private int block_start, right_h_blank, left_h_blank;
    /**
     * Every RAM index is ANDed with this; + binds tighter than &, so the whole sum wraps into the
     * 64 KB array.
     */
    private final int mask = 0xffff;
    private int command;
    private boolean busy;
    private int word_count;
    /**
     * Index into registers, so it must be 0 to 63; both set_data and get_data switch on it.
     */
    public int register_address;
    /**
     * Raw copy of the last value stored for each register; unhandled indices are never written by
     * set_data, so 37 to 63 read back 0xff.
     */
    private final int[] registers = new int[64];
    private final int[] ram = new int[65536];
    /**
     * Read as {x offset, width, y offset, height}: get_ratio and get_w_h use indices 1 and 3, and
     * border mode 1 replaces the offsets with 0. resize_screen recomputes all four values.
     */
    private final int[] viewable_screen = {
        104,
        800,
        15, 280 + 6 - 16};
    /**
     * Rasters per frame that were last accepted by v_sync; set to 0 while sync is lost.
     */
    private int scan_lines = 1;
    /**
     * character_counter is the column within the current line and wraps at 256; char_base is the
     * offset of the current character row, added to display_start.
     */
    private int character_counter, char_base;
    private int bitmap_pos, bit_map_base;
    private boolean v_blank, h_sync_on;
    private int sync_line_count, h_sync_count;
    private boolean HDispEnable, screen_on, vertical_adjust_on, blink_on,
            cursor_on;
    /**
     * rc counts down the scan lines left in a character row, row_count counts character rows, and
     * char_line_count selects the glyph line to fetch.
     */
    private int rc, row_count, vertical_adjuster, char_line_count, gfx_data,
            draw_data, frame_counter;
    /**
     * Either h_blank_off, which draws normally and waits for left_h_blank, or h_blank_on, which
     * draws zero pixels until right_h_blank.
     */
    private HBLANK h_blank;
    private final HBLANK h_blank_on, h_blank_off;
    private GFX_mode gfx_mode;
    private int attr;
    /**
     * sync_off is used while no stable frame has been found; sync_on once resize_screen has
     * accepted one.
     */
    private final Support_Cycle sync_on, sync_off;
    /**
     * Indexed by register 25 bits 7 and 6: 0 fetches text only, 1 text with attributes, 2 bitmap
     * bytes, 3 bitmap bytes with attributes.
     */
    private final GFX_mode[] gfx_modes = new GFX_mode[4];
    /**
     * Chosen by the register 25 mode; set_pen maps them onto bit_on and bit_off, swapping them
     * when reverse is set.
     */
    private Simple_Color mode_background, mode_foreground;
    private final Simple_Color background = new Simple_Color(),
            foreground = new Simple_Color(),
            attr_background = new Simple_Color(),
            attr_foreground = new Simple_Color();
    private Simple_Color bit_off, bit_on;
    private Pixel_Mode pixel_mode;
    private final Pixel_Mode single_pixel, double_pixel;

    public MOS8563(Memory memory) {
        super(new String[]{"vdc_deft"});
        this.memory = memory;
        bit_on = foreground;
        bit_off = background;
        h_blank = h_blank_off = new HBLANK();
        h_blank_on = new HBLANK() {
            @Override
            public void execute() {
                // Ends blanking at the right edge; until then draw writes 8 zero pixels, or 16 in
                // double pixel mode.
                if (character_counter == right_h_blank) {
                    h_blank = h_blank_off;
                }
            }

            @Override
            public void draw() {
                pixel_mode.draw_8((byte) 0);
            }
        };
        model = new Video_chip.Video_chip_model(800, 256, 8) {

            //PAL model	
            @Override
            public void init() {
                // Keeps the clock's PAL flag equal to scan_lines > 290, e.g. 312 lines gives true
                // and 262 gives false.
                if (memory.clock_signal.PAL != scan_lines > 290) {
                    memory.clock_signal.PAL = !memory.clock_signal.PAL;
                }
            }

            /**
             * Gets the aspect ratio of the screen
             */
            @Override
            public double get_ratio() {
                // Height times 806 over twice the width times 286; the start values {104, 800, 15,
                // 270} give 217620 / 457600, about 0.476.
                return viewable_screen[3] * 806 / (viewable_screen[1] * 286 * 2.0);
            }

            @Override
            protected int[] default_screen() {
                return viewable_screen;
            }

            @Override
            public int[] get_screen_dimensions() {
                switch (border_mode) {
                    case 0:
                        return default_screen();
                    case 1:
                        // Full line width (horizontal_total clocks times pixels_per_cycle, doubled
                        // in double pixel mode) by every measured raster.
                        return new int[]{0, horizontal_total * pixels_per_cycle * (double_pixel_mode ? 2 : 1), 0, scan_lines};
                    default:
                        return default_screen();
                }
            }

            @Override
            public int get_frequency() {
                return 2000000;
            }

            @Override
            public double get_h() {
                // Both operands are int, so the division truncates before widening:
                // horizontal_total 126 gives 2000000 / 127 = 15748.
                return get_frequency() / (horizontal_total + 1);
            }

            @Override
            public double get_v() {
                // The * 1.0 makes this a floating division, e.g. 2000000 / (127 * 312) is about
                // 50.47 frames per second.
                return get_frequency() / ((horizontal_total + 1) * (scan_lines) * 1.0);
            }

            /**
             * Get screen dimensions scaled by magnification. This represents
             * the visible portion of the screen. The aspect_ratio is the true
             * ratio of the viewable screen. HACK Cap the x/y ratio to force it
             * to be more sane.
             *
             * @param expand The magnification, 1 = normal.
             * @param screenshot True for a screen shot, false otherwise.
             * @return the scaled width and height
             */
            @Override
            public int[] get_w_h(int expand, boolean screenshot) {
                double r = get_ratio();
                // Ratios below .45 fall back to a fixed 400 by 300 window times expand.
                if (r < .45) {
                    return new int[]{400 * expand, 300 * expand};
                }
                int[] dimensions = get_screen_dimensions();
                // The XOR flips the choice for screenshots: on screen a ratio of at most 1 scales
                // the width by r, otherwise the height is divided by r. The start values give 380
                // by 270 at expand 1.
                return (r <= 1 ^ screenshot)
                        ? new int[]{(int) (expand * dimensions[1] * r), expand * dimensions[3]}
                        : new int[]{expand * dimensions[1], (int) (expand * dimensions[3] / r)};
            }

        };
        pixel_mode = single_pixel = new Pixel_Mode();
        double_pixel = new Double_Pixel_Mode();
        gfx_mode = gfx_modes[0] = new GFX_mode();
        gfx_modes[1] = new MC_TEXT();
        gfx_modes[2] = new BM_mode();
        gfx_modes[3] = new BM_MC_Mode();

        pixels = model.pixel_buffers[0];
        // Without sync, pixel_mode.execute draws nothing and never resets pos, so pos just counts
        // clocks and the screen is repainted every 40001 calls.
        sync_off = support_cycle = new Support_Cycle() {
            @Override
            public void execute() {
                pixel_mode.execute();
                if (pos++ >= 40000) {
                    pos = 0;
                    paintscreen();
                }
            }
        };
        sync_on = new Support_Cycle() {
            @Override
            public void execute() {
                pixel_mode.execute();
            }
        };
        // Registers from 37 up and all of RAM start as 0xff.
        for (int i = 37; i < 64; i++) {
            registers[i] = 0xff;
        }
        for (int i = 0; i < ram.length; i++) {
            ram[i] = 0xff;
        }
    }

    private void set_pen() {
        // With reverse set, set bits take the mode background and clear bits take the mode
        // foreground.
        bit_on = reverse ? mode_background : mode_foreground;
        bit_off = reverse ? mode_foreground : mode_background;
    }

    private class Pixel_Mode {

        public void draw_8(byte color) {
            // Java evaluates each array index left to right before assigning, so this chain fills
            // 8 consecutive pixels and leaves pos 8 further on.
            pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++]
                    = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = color;
        }

        public void draw_chars() {
            // Shifts draw_data out MSB first. At pixel X_SCROLL the next fetched glyph is loaded,
            // e.g. X_SCROLL 3 starts a new character after the fourth pixel, and 7 keeps
            // characters aligned. The load happens only in displayed columns, or at any column in
            // bitmap mode.
            for (int i = 0; i < 8; i++) {
                pixels[pos++] = ((draw_data & 128) == 128) ? bit_on.value : bit_off.value;
                draw_data = draw_data << 1;
                if (i == X_SCROLL && (character_counter < horizontal_displayed || bit_mode)) {
                    gfx_mode.set_char();
                }
            }
        }

        public void execute() {
            // Drawing happens only once sync is found; get_char fetches the byte for this column
            // that draw_chars will load at the X_SCROLL pixel.
            if (sync_found) {
                if (screen_on && HDispEnable) {
                    gfx_mode.get_char();
                }
                h_blank.draw();
            }
            if (character_counter == horizontal_displayed) {
                HDispEnable = false;
            }
            if (character_counter > horizontal_total) {
                // A frame longer than the model allows drops back to unsynced mode and clears the
                // picture until resize_screen locks on again.
                if (++raster >= model.lines_per_screen && sync_found) {
                    //Turn off screen if the current line > max screen size
                    clearscreen();
                    sync_found = false;
                    scan_lines = 0;
                    support_cycle = sync_off;
                }
                update_line();
                // Interlace advances two glyph lines per raster, except on the line after vertical
                // sync and during vertical adjust.
                if (interlace_on && !reject_line_update && !vertical_adjust_on) {
                    update_line();
                }
                if (screen_on) {
                    // Primes the shift register for the new line; the pre-shift of 7 - X_SCROLL
                    // matches the point where draw_chars loads the next byte, so X_SCROLL 7 needs
                    // no shift.
                    gfx_mode.get_char();
                    gfx_mode.set_char();
                    draw_data = draw_data << (7 - X_SCROLL);
                }
                reject_line_update = false;
            }
            character_counter++;
            character_counter = character_counter & 0xff;
            h_blank.execute();
            // h_sync_on lasts until h_sync_count passes horizontal_sync_width clocks after the
            // sync position.
            if (h_sync_on && ++h_sync_count > horizontal_sync_width) {
                h_sync_count = 0;
                h_sync_on = false;
            }
            if (character_counter == horizontal_sync_position) {
                h_sync_on = true;
                if (sync_found) {
                    // Realigns pos to the start of pixel row raster each line, so drawing after
                    // this point lands in that row.
                    pos = raster * model.cycles_per_line * model.pixels_per_cycle;
                }
            }
            // Block transfers move one byte per character clock.
            if (busy) {
                transfer();
            }

        }
    }

    private class Double_Pixel_Mode extends Pixel_Mode {

        private boolean execute_this_cycle;

        @Override
        public void execute() {
            //Advance the display every second cycle; block transfers continue on the others.
            if (execute_this_cycle = !execute_this_cycle) {
                super.execute();
            } else if (busy) {
                transfer();
            }
        }

        /**
         * Writes 16 pixels, so each displayed character covers twice the width while the display
         * advances only every other clock.
         */
        @Override
        public void draw_8(byte color) {
            pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++]
                    = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++]
                    = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++]
                    = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = color;

        }

        @Override
        public void draw_chars() {
            for (int i = 0; i < 8; i++) {
                // Each shifted bit fills two adjacent pixels.
                pixels[pos++] = pixels[pos++] = ((draw_data & 128) == 128) ? bit_on.value : bit_off.value;
                draw_data = draw_data << 1;
                if (i == X_SCROLL && (character_counter < horizontal_displayed || bit_mode)) {
                    gfx_mode.set_char();
                }
            }
        }
    }

    private class GFX_mode {

        public void get_char() {
            int char_location = char_base + character_counter;
            int gfx_address = char_location + display_start & mask;
            gfx_data = ram[(ram[gfx_address] << character_shift) + char_line_count
                    + (character_base_address ^ char_adjuster) & mask];
            // Inverts the byte at the cursor address on lines from top up to, but not including,
            // bottom; when the two are equal, every line from top down is inverted.
            if (cursor_on && cursor_position == gfx_address
                    && char_line_count >= top_scan_line_for_cursor
                    && (char_line_count < bottom_scan_line_for_cursor || top_scan_line_for_cursor == bottom_scan_line_for_cursor)) {
                gfx_data = gfx_data ^ 0xff;
            }
        }

        public void set_char() {
            draw_data = gfx_data;
        }
    }

    private class MC_TEXT extends GFX_mode {

        @Override
        public void get_char() {
            int char_location = char_base + character_counter;
            // The attribute byte sits at the same offset from attribute_memory as the screen code
            // sits from display_start.
            attr = ram[char_location + attribute_memory & mask];
            int gfx_address = char_location + display_start & mask;
            gfx_data = ram[(ram[gfx_address] << character_shift) + char_line_count
                    + (character_base_address ^ ((attr & 0x80) == 0x80 ? char_adjuster_att : char_adjuster)) & mask];
            // Applied in order: underline forces all bits on, blink then clears them, the reverse
            // bit inverts, and the cursor inverts last.
            if ((attr & 0x20) == 0x20 && char_line_count == underline_pos) {
                gfx_data = 0xff;
            }
            if (blink_on && (attr & 0x10) == 0x10) {
                gfx_data = 0;
            }
            if ((attr & 0x40) == 0x40) {
                gfx_data = gfx_data ^ 0xff;
            }
            if (cursor_on && cursor_position == gfx_address
                    && char_line_count >= top_scan_line_for_cursor
                    && (char_line_count < bottom_scan_line_for_cursor || top_scan_line_for_cursor == bottom_scan_line_for_cursor)) {
                gfx_data = gfx_data ^ 0xff;
            }
        }

        @Override
        public void set_char() {
            // The low nibble of the attribute becomes the foreground at load time, so the colour
            // changes in step with the pixels.
            attr_foreground.value = (byte) (attr & 15);
            draw_data = gfx_data;
        }
    }

    private class BM_mode extends GFX_mode {

        @Override
        public void get_char() {
            // Bitmap bytes are read one after another, from display_start + bitmap_pos, for each
            // character clock.
            gfx_data = ram[bitmap_pos + display_start & mask];
            bitmap_pos++;
        }
    }

    private class BM_MC_Mode extends GFX_mode {

        @Override
        public void get_char() {
            gfx_data = ram[bitmap_pos + display_start & mask];
            attr = ram[char_base + character_counter + attribute_memory & mask];
            bitmap_pos++;
        }

        @Override
        public void set_char() {
            // Low nibble is foreground and high nibble background, both taken from the attribute
            // of the current column.
            attr_foreground.value = (byte) (attr & 15);
            attr_background.value = (byte) (attr >> 4);
            draw_data = gfx_data;
        }
    }

    private class HBLANK extends Support_Cycle {

        @Override
        public void execute() {
            // Blanking starts at left_h_blank only when the two edges differ.
            if (allow_blanking && character_counter == left_h_blank) {
                h_blank = h_blank_on;
            }
        }

        public void draw() {
            if (screen_on && HDispEnable) {
                pixel_mode.draw_chars();
            } else {
                pixel_mode.draw_8(background.value);
            }
        }
    }
    private boolean allow_blanking, check_h_sync, set_latches;

    private void calculate_h_blank() {
        // Register 0x22 minus 6 and register 0x23 minus 5, wrapped by horizontal_total when not
        // positive: 0x7d gives 119 and 0x64 gives 95. Equal edges turn blanking off.
        right_h_blank = registers[0x22] - 6;
        if (right_h_blank <= 0) {
            right_h_blank += horizontal_total;
        }
        left_h_blank = registers[0x23] - 5;
        if (left_h_blank <= 0) {
            left_h_blank += horizontal_total;
        }
        allow_blanking = right_h_blank != left_h_blank;
        if (!allow_blanking) {
            h_blank = h_blank_off;
        }
    }
    /**
     * out_of_sync_count counts vertical syncs whose raster count disagrees with scan_lines.
     */
    private int test_offset = 0, out_of_sync_count;
    private boolean sync_found, reject_line_update, test;
    private int displayed_lines_end, displayed_lines_start;

    private void update_line() {
        if (test) {
            test_offset += horizontal_displayed;
        }
        character_counter = 0;
        HDispEnable = true;
        if (screen_on) {
            // After char_line_count reaches character_total_vertical, the next row starts: with
            // height 7, 80 columns and increment 0, char_base moves from 0 to 80 every 8 lines.
            if (char_line_count++ >= character_total_vertical) {
                char_base += horizontal_displayed + address_row_increment;
                char_line_count = 0;
            }
            if (update_bitmap_base ^= interlace_on) {
                bit_map_base += horizontal_displayed + address_row_increment;
                bitmap_pos = bit_map_base;
            }
        }
        if (set_latches) {
            set_latches = false;
            display_start = display_start_latch;
            attribute_memory = attribute_memory_latch;
        }
        // rc passes 0 once per character row, and only then are the row counters checked.
        if (rc-- == 0) {
            rc = character_total_vertical;
            // Rows past vertical_displayed are blank: status bit 0x20 is set and the raster where
            // display ended is recorded.
            if (++row_count == vertical_displayed) {
                status |= 0x20;
                screen_on = false;
                displayed_lines_end = raster;
			}
			if (row_count == vertical_sync_position && (character_total_vertical != 0 || !screen_on)) {
				v_blank = true;
			}
			// After vertical_total + 1 rows, vertical adjust begins. Without interlace it lasts
			// vertical_adjust_total + 1 lines; with interlace the adjuster starts at its end
			// value, so it finishes on the same call.
			if (row_count > vertical_total && !vertical_adjust_on) {
				vertical_adjust_on = true;
				vertical_adjuster = interlace_on ? vertical_adjust_total : 0;
			}
		}
		if (vertical_adjust_on) {
			if (vertical_adjuster++ == vertical_adjust_total) {
				status &= ~0x20;
				vertical_adjust_on = false;
				row_count = 0;
				// New frame: char_base restarts unless an upper frame is in bitmap mode, and the
				// first glyph line comes from Y_SCROLL.
				if (lower_frame || !bit_mode) {
					char_base = 0;
				}
				char_line_count = Y_SCROLL;
				if (lower_frame) {
					update_bitmap_base = true;
					// In interlace the lower frame starts half a character row in, e.g. height 7
					// with 80 columns gives 4 * 80 = 320.
					bitmap_pos = bit_map_base = interlace_on ? ((character_total_vertical + 1) >> 1) * (horizontal_displayed + address_row_increment) : 0;
					if (interlace_on && char_line_count++ >= character_total_vertical) {
						char_base += horizontal_displayed + address_row_increment;
						char_line_count = 0;
					}
				}
				if (interlace_on) {
					if (active) {
						video_out.odd_line = lower_frame;
					}
					lower_frame = !lower_frame;
				}
				screen_on = true;
				rc = character_total_vertical;
				displayed_lines_start = raster;
				if (test) {
					test = false;
					display_start += test_offset;
					display_start &= mask;
					attribute_memory += horizontal_displayed;
					attribute_memory &= mask;
				}
			}
			// Keeps the adjuster in 5 bits like the register it counts to.
			vertical_adjuster &= 0x1f;

		}
		if (v_blank) {
			v_blank();
		}
	}

	private void v_blank() {
		// v_sync fires after vertical_sync_width + 1 blanked lines; the counter is kept to 5 bits.
		if (sync_line_count++ == vertical_sync_width) {
			sync_line_count = 0;
			v_sync();
			v_blank = false;
            //Reject the next line.
			reject_line_update = true;
		}
		sync_line_count &= 0x1f;
	}

	private void v_sync() {
		// Frames are measured only past 200 rasters or after a timing register has changed. A
		// pending change resizes on the fourth vertical sync; otherwise scan_lines adopts a count
		// that differs by more than 1 once out_of_sync_count reaches 3. Only an exact match resets
		// it.
		if (raster > 200 || check_h_sync) {
			if (check_h_sync) {
				if (out_of_sync_count++ >= 3) {
					check_h_sync = false;
					resize_screen();
				}
			} else {
				if (scan_lines != raster) {
					if (Math.abs(scan_lines - raster) > 1 && out_of_sync_count++ >= 3) {
						scan_lines = raster;
						resize_screen();
					}
				} else {
					out_of_sync_count = 0;
				}
			}
			paintscreen();
			frame_counter++;
			// A rate of 15 toggles blink every 16 frames and 7 every 8; a cursor_rate of 0 leaves
			// the cursor state fixed.
			if ((frame_counter & blinking_rate) == 0) {
				blink_on = !blink_on;
			}
			if (cursor_rate > 0 && (frame_counter & cursor_rate) == 0) {
				cursor_on = !cursor_on;
			}
		}
		// Every vertical sync restarts drawing at the top-left pixel.
		pos = 0;
		raster = 0;
	}

	private void resize_screen() {
		//Turn on the screen if we are inside the region.
		if (scan_lines < model.lines_per_screen && scan_lines > 200) {
			if (!sync_found) {
				sync_found = true;
				pos = 0;
				support_cycle = sync_on;
			}
			// With horizontal_total 126 and 312 lines: offset 133, width 126 * 400 * 8 / 504 =
			// 800, y offset 20, height 286.
			viewable_screen[0] = horizontal_total + (horizontal_total - 95) / 4;
			if (viewable_screen[0] < 1) {
				viewable_screen[0] = 1;
			}
			viewable_screen[1] = horizontal_total * 400 * (double_pixel_mode ? 16 : 8) / 504;
			viewable_screen[2] = 17 * scan_lines / 312 + 3;
			viewable_screen[3] = 286 * scan_lines / 312;
			if (active) {
				video_out.default_screen();
				if (memory.clock_signal.PAL != scan_lines > 290) {
					memory.clock_signal.PAL = !memory.clock_signal.PAL;
				}
			}
			System.out.println("Resize for MOS8563 = " + raster + " scan lines");
		} else if (sync_found) {
			sync_found = false;
			support_cycle = sync_off;
			scan_lines = 0;
		}
	}

	public int get_status() {
		// Bit 7 reads high when no block transfer is running.
		return status | (busy ? 0 : 128);
	}

	public void set_data(int data) {
		// Each case decodes its value and then falls through to store the raw byte in registers;
		// cases that return skip the store.
		switch (register_address) {
			case 0://8563
				// Any change to horizontal timing sets check_h_sync so that the next frames
				// remeasure the screen.
				check_h_sync |= horizontal_total != data;
				horizontal_total = data;
				calculate_h_blank();
				break;
			case 1://8563
				horizontal_displayed = data;
				break;
			case 2://8563
				check_h_sync |= horizontal_sync_position != data;
				horizontal_sync_position = data;
				break;
			case 3://8563
				check_h_sync |= horizontal_sync_width != (data & 15);
				// High nibble is the vertical sync width and low nibble the horizontal.
				vertical_sync_width = data >> 4;
				horizontal_sync_width = data & 15;
				break;
			case 4://8563
				vertical_total = data;
				break;
			case 5://8563
				vertical_adjust_total = data & 0x1f;
				break;
			case 6://8563
				vertical_displayed = data;
				break;
			case 7://8563
				vertical_sync_position = data;
				break;
			case 8://8563
				interlace_mode = data & 3;
				// Interlace is on only for mode 3, and the renderer is told only when that
				// changes; each change restarts on a lower frame.
				if (interlace_on ^ interlace_mode == 3) {
					interlace_on = !interlace_on;
					if (active) {
						video_out.interlace_mode(interlace_on);
					}
					lower_frame = true;
				}
				break;
			case 9://8563
				if (character_total_vertical != (data & 0x1f)) {
					if (char_line_count == character_total_vertical) {
						char_base += 3;
					}
					character_total_vertical = data & 0x1f;
					// Character heights over 16 lines use 32-byte glyphs: data 7 gives shift 4,
					// adjuster 0, attribute adjuster 4096; data 31 gives shift 5, adjuster 8192,
					// attribute adjuster 0.
					character_shift = character_total_vertical > 15 ? 5 : 4;
					char_adjuster = character_total_vertical > 15 ? 8192 : 0;
					char_adjuster_att = char_adjuster >> 1;
					char_adjuster_att ^= 4096;
					if (rc == 0 && !screen_on) {
						rc = 32 - character_total_vertical;
						test = true;
						test_offset = 0;
						v_blank = true;
					}
				}
				break;
			case 10://8563
				top_scan_line_for_cursor = data & 0x1f;
				// registers[10] still holds the old value here, so the cursor mode is applied only
				// when bits 5 and 6 change: 0 steady on, 1 off, 2 blinks every 8 frames, 3 every
				// 16.
				if (((registers[10] ^ data) & 0x60) != 0) {
					switch ((data & 0x60) >> 5) {
						case 0:
							cursor_rate = 0;
							cursor_on = true;
							break;
						case 1:
							cursor_rate = 0;
							cursor_on = false;
							break;
						case 2:
							cursor_rate = 7;
							break;
						case 3:
							cursor_rate = 15;
							break;
					}
				}
				break;
			case 11://8563
				bottom_scan_line_for_cursor = data & 0x1f;
				break;
			case 12://8563
				// 16-bit addresses are split over register pairs, with the high byte first; each
				// write keeps the other byte.
				display_start_latch = (data << 8) | (display_start_latch & 255);
				break;
			case 13://8563
				display_start_latch &= 0xff00;
				display_start_latch |= data;
				break;
			case 14://8563
				cursor_position = (data << 8) | (cursor_position & 255);
				break;
			case 15://8563
				cursor_position &= 0xff00;
				cursor_position |= data;
				break;
			case 18://8563
				location = (data << 8) | (location & 255);
				break;
			case 19://8563
				location &= 0xff00;
				location |= data;
				break;
			case 20://8563
				attribute_memory_latch = (data << 8) | (attribute_memory_latch & 255);
				break;
			case 21://8563
				attribute_memory_latch &= 0xff00;
				attribute_memory_latch |= data;
				break;
			case 22://8563
			case 36:
				break;
			case 23://8563
				character_vertical_size = data & 0x1f;
				break;
			case 24://8563
				Y_SCROLL = data & 0x1f;
				blinking_rate = (data & 0x20) == 0x20 ? 15 : 7;
				reverse = (data & 0x40) == 0x40;
				set_pen();
				// Decides which command the next register 30 write starts: set means copy from
				// block_start, clear means fill.
				block_write = (data & 0x80) == 0x80;
				break;
			case 25://8563
				X_SCROLL = data & 0xf;
				// Values 8 to 15 are clamped to 7.
				if (X_SCROLL > 7) {
					X_SCROLL = 7;
				}

				// Changing pixel width changes the screen size, so a resize is forced.
				if (double_pixel_mode != ((data & 0x10) == 16)) {
					check_h_sync = true;
					double_pixel_mode = !double_pixel_mode;
					pixel_mode = double_pixel_mode ? double_pixel : single_pixel;
				}
				if ((data & 32) == 32) {
					System.out.println("Semigraphic on");
				}
				bit_mode = (data & 128) == 128;
				int mode = data >> 6;
				/*
				 take the foreground color from register 26 unless it has been selected to be from the attribute.
				 The background color is taken from register 26 except in attribute bitmap mode, where it is drawn from attribute info.
				 */
				mode_foreground = (mode & 1) == 0 ? foreground : attr_foreground;
				mode_background = mode == 3 ? attr_background : background;
				gfx_mode = gfx_modes[mode];
				set_pen();
				break;
			case 26://8563
				background.value = (byte) (data & 15);
				foreground.value = (byte) (data >> 4);
				break;
			case 27://8563
				address_row_increment = data;
				break;
			case 28://8563
				character_base_address = (data & 224) << 8;
				break;
			case 29://8563
				underline_pos = (data & 31);
				break;
			case 30://8563
				// Writing 0 means 256 bytes; the transfer then runs one byte per clock in
				// Pixel_Mode.execute.
				word_count = (data == 0) ? 256 : data;
				busy = true;
				command = block_write ? 0 : 1;
				break;
			case 31://8563
				// The byte is also kept as the fill value for block writes; location advances and
				// wraps after the write.
				this.data = data;
				ram[location & mask] = data;
				location++;
				location &= mask;
				break;
			case 32://8563
				block_start = (data << 8) | (block_start & 255);
				break;
			case 33://8563
				block_start &= 0xff00;
				block_start |= data;
				break;
			case 0x22://8563	
			case 0x23:
				// Stored before calculate_h_blank, which reads the edges from registers.
				registers[register_address] = data;
				calculate_h_blank();
				break;
			default:
				// Unhandled registers are not stored, so they keep reading back their start
				// values.
				return;
		}
		registers[register_address] = data;
	}

	public int get_data() {
		switch (register_address) {
			case 8://8563
				// Unused bits read back as 1.
				return interlace_mode | 252;
			case 10://8563
				return registers[10] | 128;
			case 18://8563
				return location >> 8;
			case 19://8563
				return location & 255;
			case 23://8563
				return character_vertical_size | 224;
			case 24://8563
				return registers[register_address];
			case 31://8563
				// Reads share location with writes and transfers and advance it in the same way.
				int return_value = ram[location & mask];
				location++;
				location &= mask;
				return return_value;
			default:
				return registers[register_address];
		}
	}

	public void reset() {
		// Fills RAM with alternating 0xff and 0x00 bytes; registers and timing are left as they
		// are.
		int v = 0xff;
		for (int i = 0; i < ram.length; i++) {
			ram[i] = v;
			v ^= 0xff;
		}
		lower_frame = true;
	}

	/*
	 Command is one of the following
	 0: Block copy
	 1: Block Write

	 Do the command one byte at at time.
	 */
	/*
	 start location - word_count is the entire block, so the last block byte read is at position (block_start + (word_count - 1))
	 */
	private void transfer() {
		switch (command) {
            // Copies from block_start and advances the source; case 1 fills with the last byte
            // written to register 31.
            case 0: //Copy word count bytes from start to end.
                ram[location & mask] = ram[block_start & mask];
                block_start++;
                block_start &= mask;
                break;
            case 1: //Write byte to all locations.
                ram[location & mask] = data;
                break;
		}
		location++;
		location &= mask;
		// location always advances; busy drops once word_count reaches 0, so a count of 3 takes
		// three calls.
		busy = --word_count > 0;
	}

	public String stat() {
		int displayed_total = displayed_lines_end - displayed_lines_start;
		// When display ended before it started within the frame, the span wraps by scan_lines.
		if (displayed_total < 0) {
			displayed_total += scan_lines;
		}
		String t = "\n" + memory.clock_signal.master_clock.tick + " " + raster + "/" + scan_lines + " displayed=" + displayed_lines_start + "==>" + displayed_lines_end + "=" + (displayed_total) + ":" +
				", character counter=" + character_counter + ",row counter =" + row_count + " char_line_count=" + char_line_count + " rc=" + rc;
		t += "\n" + "Address=" + register_address + " Display start=" + hex(4, display_start) + ", color start=" + hex(4, attribute_memory) + "\n";
		for (int i = 0; i < 16; i++) {
			t += hex(2, registers[i]) + " ";
		}
		t += "\n";
		for (int i = 16; i < 32; i++) {
			t += hex(2, registers[i]) + " ";
		}
		t += "\n";
		for (int i = 32; i < 38; i++) {
			t += hex(2, registers[i]) + " ";
		}
		t += "\n";
		t += "\n";
		// Expected rasters from the registers, e.g. 39 rows of 8 lines plus 0 adjust gives 312.
		t += "\n" + "Calculated scan lines=" + ((vertical_total + 1) * (character_total_vertical + 1) + vertical_adjust_total);
		return t;
	}

	public String mem(int start) {
		String t = "";
		// Eight rows of 8 bytes: hex values first, then the same bytes as bit patterns.
		for (int i = start; i < start + 64; i += 8) {
			t = t + "\n" + hex(4, i) + ":";
			String bitmap = "";
			for (int j = 0; j < 8; j++) {
				t = t + hex(2, ram[i + j & mask]) + " ";
				bitmap = bitmap + bool(8, ram[i + j & mask], 0) + " ";
			}
			t = t + bitmap;
		}
		return t + "\n";
	}

	public String char_map(int start) {
		String t = "\n";
		String[] rows = new String[16];
		for (int i = 0; i < 16; i++) {
			rows[i] = "";
			t += pad(9, hex(4, start + (i * 16)));
		}
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				// Column j shows byte start + j*16 + i, so each column draws one 16-byte glyph
				// downward under its address header.
				rows[i] += bool(8, ram[start + i + j * 16 & mask], 0, "+", " ") + " ";
			}
		}
		for (String r : rows) {
			t += "\n" + r;
		}
		return t + "\n";
	}

    @Override
	public String get_name() {
		return "vdc";
	}
}
