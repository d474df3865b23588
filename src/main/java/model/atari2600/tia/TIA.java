/*
 * Emulates the TIA video and sound chip one CPU cycle at a time. A ring of 76 TIA_cycle objects is
 * stepped by the clock_cycle callback, and each step sends zero to three pixels through the
 * current ColorGenerator into the pixel buffer. A CPU write goes through setByte, which picks one
 * of 64 register entries and swaps in the update callback, so the next step applies the write
 * part-way through its pixels (update) and after them (end_of_cycle). Players, missiles and ball
 * are MOB state machines clocked per pixel; each ORs its own bit into a shared pixel mask, which
 * decides colour priority and indexes a collision table. HMOVE hands out extra object clocks
 * during horizontal blank, VSYNC closes a frame and adapts the line count, and TIAsound plays
 * waveform tables built from polynomial counters.
 */
package model.atari2600.tia;

import common.Integrated_Circuit;
import common.Microprocessor;
import common.Sound_chip;
import common.Video_chip;

import input.Inputdevice;

import zalrito.cpu.Core6502;

/**
 * Inner register, cycle and object classes read and change fields such as pixel, pos, pen,
 * collisions and the playfield index directly, so the order of calls inside one step decides what
 * is drawn.
 */
public class TIA extends Video_chip {
  private int test;

  /**
   * Mask of the objects showing at the current pixel. In mask order player 0 is 1, missile 0 is 2,
   * player 1 is 4, missile 1 is 8, ball is 16 and playfield is 32, so the value stays in 0–63 and
   * indexes collision.
   */
  private int pixel;
  private boolean debug;
  private CTRLPF ctrlpf;
  private VBLANK vblank;

  /**
   * update runs for one step after a register write and then puts noupdate back; noupdate only
   * advances the ring.
   */
  private Integrated_Circuit.Clock_cycle update;
  private Integrated_Circuit.Clock_cycle noupdate;

  private TIA_cycle tia_cycle;
  /**
   * Writes index this table with the low six address bits; reads only reach entries 48–63.
   */
  private final TIA_Register[] registers = new TIA_Register[64];
  /**
   * Most recently written register; the following step calls its update() and end_of_cycle(), so
   * only the latest write in a step gets them.
   */
  private TIA_Register register;

  private Color colup0;
  private Color colup1;
  private Color colupf;
  private Color colubk;

  private final ColorGenerator draw;
  private final HBLANK hblank;
  /**
   * Pixel generator currently in use: draw normally, or hblank for eight pixels after a late
   * HMOVE.
   */
  private ColorGenerator pen;
  public final TIAsound audio;
  private final Graphic_bit[] playfield_bits;
  private Graphic_bit playfield_bit;
  public final INPT[] inpt;
  /**
   * Stepped by sign before each fetch, so a start of -1 with sign 1 reads 0..19 and a start of 20
   * with sign -1 reads 19..0.
   */
  private int playfield_bit_pos;
  private boolean playfieldmirror;
  private int sign = 1;
  private final HMOVE hmove;
  private final Player0 player0;
  private final Player1 player1;
  private boolean pen_off;
  private final BALL ball;
  private final int playfield_mask;
  private int collisions;
  private boolean right_side;
  private final Microprocessor cpu;
  /**
   * The End_of_Line step of the ring; RSYNC jumps here so the following step is Start_of_Line.
   */
  private TIA_cycle rsync_reset_cycle;
  private int[] collision;
  /**
   * Holds 68, 160, 37, 192 at first; VSYNC rescales the last two in place, and the model's
   * default_screen returns this same array.
   */
  private final int[] viewable_screen;
  /**
   * Set by an HMOVE write; it blanks eight extra pixels only if it is still true when RHB runs.
   */
  private boolean lrhb;
  private int next_cycle_id;
  /**
   * Lines per frame as adopted by VSYNC; a value above 290 selects PAL colours and clock.
   */
  private int scanlines;
  private int last_raster_count;
  private boolean sync_request;

  /**
   * hmove must exist before the object constructors, which take their mask bits from it, and
   * initcolors can only run once every mask is assigned.
   */
  public TIA(Core6502 cpu, String host_name) {
    model = new Video_chip_model(400, 76, 3) {
      @Override
      public int[] screen_ratio() {
        return new int[]{2, 1};
      }

      @Override
      public int[][] getColors() {
        // scanlines starts at 0, so NTSC colours are used until a frame longer than 290 lines is
        // adopted.
        return scanlines > 290 ? TIApalette.PAL : TIApalette.NTSC;
      }

      @Override
      protected int[] default_screen() {
        return viewable_screen;
      }
    };
    pixels = model.pixel_buffers[0];
    palettes = new Palette[3];
    palettes[0] = new Palette("PAL", TIApalette.PAL, 2.2);
    palettes[1] = new Palette("NTSC", TIApalette.NTSC, 2.2);
    // An empty 128-entry table, one slot per 7-bit colour index from the Color registers.
    palettes[2] = new Palette("Custom", new int[128][4], 2.2);
    // Index 1 is NTSC; VSYNC switches between 0 and 1 when the PAL flag changes.
    current_palette = 1;
    clock_cycle = noupdate = new Integrated_Circuit.Clock_cycle() {
      @Override
      public void cycle() {
        tia_cycle = tia_cycle.next;
        tia_cycle.cycle();
      }
    };
    // update_cycle applies the written register between pixels, and end_of_cycle only after all of
    // the step's pixels.
    update = new Integrated_Circuit.Clock_cycle() {
      @Override
      public void cycle() {
        tia_cycle = tia_cycle.next;
        tia_cycle.update_cycle();
        register.end_of_cycle();
        clock_cycle = noupdate;
      }
    };
    this.cpu = cpu;
    memory = cpu.memory;
    audio = new TIAsound(cpu);
    inpt = new INPT[6];
    hmove = new HMOVE();
    player0 = new Player0(0);
    player1 = new Player1(1);
    ball = new BALL();
    // Taken after both players, both missiles and the ball have taken bits 1–16, so the playfield
    // gets 32.
    playfield_mask = hmove.get_mask();
    int l = 0;
    while (l < 64) {
      switch (l) {
        case 0:
          registers[l] = new VSYNC();
          break;
        case 1:
          registers[l] = vblank = new VBLANK();
          break;
        case 2:
          registers[l] = new WSYNC();
          break;
        case 3:
          registers[l] = new RSYNC();
          break;
        case 4:
          registers[l] = player0.NUSIZ;
          break;
        case 5:
          registers[l] = player1.NUSIZ;
          break;
        case 6:
          registers[l] = colup0 = new Color("COLUP0");
          break;
        case 7:
          registers[l] = colup1 = new Color("COLUP1");
          break;
        case 8:
          registers[l] = colupf = new Color("COLUPF");
          break;
        case 9:
          registers[l] = colubk = new Color("COLUBK");
          break;
        case 10:
          registers[l] = ctrlpf = new CTRLPF();
          break;
        case 11:
          registers[l] = player0.REF;
          break;
        case 12:
          registers[l] = player1.REF;
          break;
        case 13:
          registers[l] = new PF0();
          break;
        case 14:
          registers[l] = new PF1();
          break;
        case 15:
          registers[l] = new PF2();
          break;
        case 16:
          registers[l] = player0.RES;
          break;
        case 17:
          registers[l] = player1.RES;
          break;
        case 18:
          registers[l] = player0.missile.RES;
          break;
        case 19:
          registers[l] = player1.missile.RES;
          break;
        case 20:
          registers[l] = ball.RES;
          break;
        case 21:
          registers[l] = audio.voice[0].audc;
          break;
        case 22:
          registers[l] = audio.voice[1].audc;
          break;
        case 23:
          registers[l] = audio.voice[0].audf;
          break;
        case 24:
          registers[l] = audio.voice[1].audf;
          break;
        case 25:
          registers[l] = audio.voice[0].audv;
          break;
        case 26:
          registers[l] = audio.voice[1].audv;
          break;
        case 27:
          registers[l] = player0;
          break;
        case 28:
          registers[l] = player1;
          break;
        case 29:
          registers[l] = player0.missile;
          break;
        case 30:
          registers[l] = player1.missile;
          break;
        case 31:
          registers[l] = ball;
          break;
        case 32:
          registers[l] = player0.HM;
          break;
        case 33:
          registers[l] = player1.HM;
          break;
        case 34:
          registers[l] = player0.missile.HM;
          break;
        case 35:
          registers[l] = player1.missile.HM;
          break;
        case 36:
          registers[l] = ball.HM;
          break;
        case 37:
          registers[l] = player0.VDEL;
          break;
        case 38:
          registers[l] = player1.VDEL;
          break;
        case 39:
          registers[l] = ball.VDEL;
          break;
        case 40:
          registers[l] = player0.RESM;
          break;
        case 41:
          registers[l] = player1.RESM;
          break;
        case 42:
          registers[l] = hmove;
          break;
        case 43:
          registers[l] = new HMCLR();
          break;
        case 44:
          registers[l] = new CXCLR();
          break;
        // Entries 45–47, 62 and 63 fall through to the default NOT_USED register.
        case 48:
          registers[l] = new CX("CXM0P", 0);
          break;
        case 49:
          registers[l] = new CX("CXM1P", 1);
          break;
        case 50:
          registers[l] = new CX("CXP0FB", 2);
          break;
        case 51:
          registers[l] = new CX("CXP1FB", 3);
          break;
        case 52:
          registers[l] = new CX("CXM0FB", 4);
          break;
        case 53:
          registers[l] = new CX("CXM1FB", 5);
          break;
        case 54:
          registers[l] = new CX("CXBLPF", 6);
          break;
        case 55:
          registers[l] = new CX("CXPPMM", 7);
          break;
        case 56:
          registers[l] = new POT_PORT("INPT0");
          break;
        case 57:
          registers[l] = new POT_PORT("INPT1");
          break;
        case 58:
          registers[l] = new POT_PORT("INPT2");
          break;
        case 59:
          registers[l] = new POT_PORT("INPT3");
          break;
        case 60:
          // l & 7 maps 60 and 61 to inpt[4] and inpt[5]; inpt[0] to inpt[3] stay null.
          registers[l] = inpt[l & 7] = new INPT("INPT4");
          break;
        case 61:
          registers[l] = inpt[l & 7] = new INPT("INPT5");
          break;
        default:
          registers[l] = new TIA_Register("NOT_USED");
          break;
      }
      ++l;
    }
    // Building this first cycle builds the whole 76-step ring recursively and stores it in
    // tia_cycle; the ring is reachable only from that field.
    new Start_of_Line();
    hblank = new HBLANK();
    pen = draw = new ColorGenerator();
    playfield_bits = new Graphic_bit[20];
    l = 0;
    while (l < playfield_bits.length) {
      playfield_bits[l] = new Graphic_bit();
      ++l;
    }
    playfield_bit = playfield_bits[0];
    l = 0;
    for (int i = 0; i < registers.length; ++i) {
      Integrated_Circuit.Register r = registers[i];
      System.out.println(hex(2, l++) + ":" + r.name);
    }
    viewable_screen = new int[4];
    viewable_screen[0] = 68;
    viewable_screen[1] = 160;
    viewable_screen[2] = 37;
    viewable_screen[3] = 192;
    initcolors();
  }

  private boolean testbit(int value, int mask) {
    return (value & mask) == mask;
  }

  // Collision latch bits for every combination of object masks
  private void initcolors() {
    // Bits come in pairs 21/20, 19/18, … 9/8 and 7/6 so that CX register n reads bits 21-2n and
    // 20-2n; bit 8 is never set. Example: c = 33 (player 0 plus playfield) sets only bit 17, which
    // CXP0FB returns as D7.
    collision = new int[64];
    int c = 0;
    while (c < 64) {
      boolean p0 = testbit(c, player0.hm_mask);
      boolean p1 = testbit(c, player1.hm_mask);
      boolean m0 = testbit(c, player0.missile.hm_mask);
      boolean m1 = testbit(c, player1.missile.hm_mask);
      boolean bl = testbit(c, ball.hm_mask);
      boolean pfd = testbit(c, playfield_mask);
      if (m0 && p1)
        collision[c] |= (1 << 21);
      if (m0 && p0)
        collision[c] |= 1 << 20;
      if (m1 && p0)
        collision[c] |= 1 << 19;
      if (m1 && p1)
        collision[c] |= 1 << 18;
      if (p0 && pfd)
        collision[c] |= 1 << 17;
      if (p0 && bl)
        collision[c] |= 1 << 16;
      if (p1 && pfd)
        collision[c] |= 1 << 15;
      if (p1 && bl)
        collision[c] |= 1 << 14;
      if (m0 && pfd)
        collision[c] |= 1 << 13;
      if (m0 && bl)
        collision[c] |= 1 << 12;
      if (m1 && pfd)
        collision[c] |= 1 << 11;
      if (m1 && bl)
        collision[c] |= 1 << 10;
      if (bl && pfd)
        collision[c] |= 1 << 9;
      if (p0 && p1)
        collision[c] |= 1 << 7;
      if (m0 && m1)
        collision[c] |= 1 << 6;
      ++c;
    }
  }

  /**
   * Mirrors the 64 registers over the address space, so 0x42 selects WSYNC. An overriding setByte
   * acts at once; update() and end_of_cycle() follow on the next step.
   */
  public void setByte(int address, int data) {
    register = registers[address & 0x3F];
    clock_cycle = update;
    register.setByte(data);
  }

  /**
   * Only the low four bits count, mapped to 48–63: 0x02 reads CXP0FB, 0x0C reads INPT4, and 0x0E
   * and 0x0F land on NOT_USED.
   */
  public int getByte(int address) {
    return registers[address & 15 | 48].getByte();
  }

  private void VSYNC() {
    if (debug) {
      System.out.println();
      debug = false;
    }
    // When the frame came out shorter than the last one, rows from raster up to last_raster_count
    // are zeroed so no stale lines stay on screen.
    if (scanlines != raster) {
      if (raster < last_raster_count) {
        int a = get_pixel_pos(0, raster), end = get_pixel_pos(0, last_raster_count);
        while (a < end)
          pixels[a++] = 0;
      }
      last_raster_count = raster;
      // A new count is adopted only after a real VSYNC pulse, above 200 lines and more than 12
      // away from the current count. Offset and height scale from the 312-line values, so 262
      // lines give 37*262/312 = 31 and 262*262/312 = 220.
      if (sync_request && raster > 200 && Math.abs(scanlines - raster) > 12) {
        scanlines = raster;
        viewable_screen[2] = 37 * scanlines / 312;
        viewable_screen[3] = 262 * scanlines / 312;
        // The clock's PAL flag and the palette change only when the side of 290 changes, with
        // palette 0 for PAL and 1 for NTSC.
        if (cpu.clock_signal.PAL != (scanlines > 290)) {
          cpu.clock_signal.PAL = !cpu.clock_signal.PAL;
          current_palette = cpu.clock_signal.PAL ? 0 : 1;
          video_out.switch_colors();
        }
        video_out.default_screen();
      }
    }
    sync_request = false;
    paintscreen();
    raster = 0;
    pos = 0;
  }

  /**
   * Drops the playfield bit from pixel, moves one step through playfield_bits and sets the bit
   * again if that entry is on. Callers run it only when pos is a multiple of 4, so each of the 40
   * playfield cells spans four pixels.
   */
  private void getPlayfieldPixel() {
    pixel &= (255 - playfield_mask);
    playfield_bit = playfield_bits[(playfield_bit_pos += sign)];
    if (playfield_bit.set)
      pixel |= playfield_mask;
  }

  /**
   * Rows are cycles_per_line * pixels_per_cycle apart; with 76 steps of three positions that is
   * 228, matching the 228 that RSYNC uses.
   */
  private int get_pixel_pos(int x, int y) {
    return y * model.cycles_per_line * model.pixels_per_cycle + x;
  }

  /**
   * Base for every register: reads return memory.data, and end_of_cycle and reset do nothing
   * unless overridden.
   */
  public class TIA_Register extends Integrated_Circuit.Register {
    public TIA_Register(String name) {
      super(name);
    }

    @Override
    public int getByte() {
      return memory.data;
    }

    @Override
    public void end_of_cycle() {
    }

    public void reset() {
    }
  }

  /**
   * Tracks bit 1 and reacts only to changes. A 1 to 0 change sets sync_request, so the frame ends
   * at the next Start_of_Line, not mid-line.
   */
  private class VSYNC extends TIA_Register {
    private boolean VSYNC;

    public VSYNC() {
      super("VSYNC");
    }

    @Override
    public void setByte(int data) {
      if (((data & 2) == 2) ^ VSYNC) {
        VSYNC = !VSYNC;
        if (!VSYNC) {
          sync_request = true;
        }
      }
    }
  }

  /**
   * set blanks every drawn pixel to 0. The latch mode for INPT4/5 comes from bit 6 of memory.data,
   * and each write arms both input latches again.
   */
  private class VBLANK extends TIA_Register {
    public boolean set;
    public boolean INTPT4_5;
    public boolean INTPT0_3;

    public VBLANK() {
      super("VBLANK");
    }

    @Override
    public void setByte(int data) {
      set = (data & 2) == 2;
      INTPT4_5 = (memory.data & 0x40) == 0x40;
      inpt[4].latch = inpt[5].latch = true;
    }
  }

  /**
   * Stops the CPU clock; Start_of_Line starts it again, so the CPU resumes at the start of the
   * next line.
   */
  private class WSYNC extends TIA_Register {
    public WSYNC() {
      super("WSYNC");
    }

    @Override
    public void setByte(int data) {
      memory.cpu.clock_cycle.stop();
    }
  }

  /**
   * Acts once the write's step is done: pos moves to the start of the next 228-position row and
   * the ring jumps to End_of_Line, whose successor is Start_of_Line.
   */
  private class RSYNC extends TIA_Register {
    public RSYNC() {
      super("RSYNC");
    }

    @Override
    public void end_of_cycle() {
      pos = (raster + 1) * 228;
      tia_cycle = rsync_reset_cycle;
    }
  }

  /**
   * Drops bit 0 and keeps seven bits, giving a 0–127 index; 0x1E becomes 15. The index, not a
   * colour value, is what goes into pixels.
   */
  private class Color extends TIA_Register {
    public byte color;

    public Color(String name) {
      super(name);
    }

    @Override
    public void setByte(int data) {
      value = data >> 1;
      update();
    }

    @Override
    public void update() {
      color = (byte) (value & 0x7F);
    }
  }

  /**
   * Bits 4–5 give a ball sizemask of 0, 1, 3 or 7. score_mode needs bit 1 set and bit 2 clear, so
   * 0x02 turns it on and 0x06 does not.
   */
  private class CTRLPF extends TIA_Register {
    public boolean priority;
    public boolean score_mode;

    public CTRLPF() {
      super("CTRLPF");
    }

    @Override
    public void setByte(int data) {
      playfieldmirror = (data & 1) == 1;
      ball.sizemask = (1 << (data >> 4 & 3)) - 1;
      priority = (data & 4) == 4;
      score_mode = (data & 6) == 2;
    }
  }

  /**
   * PF0 bits 4–7 become playfield cells 0–3; like PF1 and PF2, the change lands after the write's
   * step has drawn its pixels.
   */
  private class PF0 extends TIA_Register {
    public PF0() {
      super("PF0");
    }

    @Override
    public void end_of_cycle() {
      playfield_bits[0].set = (value & 0x10) == 0x10;
      playfield_bits[1].set = (value & 0x20) == 0x20;
      playfield_bits[2].set = (value & 0x40) == 0x40;
      playfield_bits[3].set = (value & 0x80) == 0x80;
    }
  }

  /**
   * Loaded in reverse: bit 7 goes to cell 4 and bit 0 to cell 11.
   */
  private class PF1 extends TIA_Register {
    public PF1() {
      super("PF1");
    }

    @Override
    public void end_of_cycle() {
      playfield_bits[4].set = (value & 0x80) == 0x80;
      playfield_bits[5].set = (value & 0x40) == 0x40;
      playfield_bits[6].set = (value & 0x20) == 0x20;
      playfield_bits[7].set = (value & 0x10) == 0x10;
      playfield_bits[8].set = (value & 8) == 8;
      playfield_bits[9].set = (value & 4) == 4;
      playfield_bits[10].set = (value & 2) == 2;
      playfield_bits[11].set = (value & 1) == 1;
    }
  }

  /**
   * Bit 0 goes to cell 12 and bit 7 to cell 19, so cells 0–19 run left to right through PF0, PF1
   * and PF2 as getPlayfieldPixel reads them.
   */
  private class PF2 extends TIA_Register {
    public PF2() {
      super("PF2");
    }

    @Override
    public void end_of_cycle() {
      playfield_bits[12].set = (value & 1) == 1;
      playfield_bits[13].set = (value & 2) == 2;
      playfield_bits[14].set = (value & 4) == 4;
      playfield_bits[15].set = (value & 8) == 8;
      playfield_bits[16].set = (value & 0x10) == 0x10;
      playfield_bits[17].set = (value & 0x20) == 0x20;
      playfield_bits[18].set = (value & 0x40) == 0x40;
      playfield_bits[19].set = (value & 0x80) == 0x80;
    }
  }

  private class HMOVE extends TIA_Register {
    private boolean started;
    private boolean triggered;
    private int poly;
    /**
     * For each object, hmv[i] holds its bit except at slot 15 - hm. execute ANDs the latch with
     * hmv[poly], so an object loses its extra clocks once poly reaches its slot.
     */
    public final int[] hmv = new int[16];
    private int latch;
    private int next_available_mask = 1;

    public HMOVE() {
      super("HMOVE");
    }

    /**
     * Hands out 1, 2, 4 and so on in call order.
     */
    public int get_mask() {
      final int mask = next_available_mask;
      next_available_mask <<= 1;
      return mask;
    }

    /**
     * latch = 31 marks all five objects for extra clocks, and poly restarts at 15 and counts down
     * once per execute.
     */
    @Override
    public void end_of_cycle() {
      triggered = true;
      latch = (poly = 15) << 1 | 1;
      // A write landing in cycle 21 does not set lrhb, and End_of_Line clears it for writes in
      // cycles 22–74 before the next RHB.
      if (tia_cycle.id != 21) {
        lrhb = true;
      }
    }

    /**
     * Example: HM = 0x00 gives hm 8 and slot 7, so the object keeps its bit for poly 15 down to 8
     * and gets eight extra clocks; 0x70 gives slot 0 and fifteen clocks, and 0x80 gives slot 15
     * and none. Clocks are given only while pen_off, and the collisions they cause are latched.
     */
    public void execute() {
      if (latch != 0) {
        latch &= hmv[poly];
        if (pen_off) {
          if ((latch & player0.hm_mask) == player0.hm_mask) {
            player0.cycle.execute();
          }
          if ((latch & player1.hm_mask) == player1.hm_mask) {
            player1.cycle.execute();
            --test;
          }
          if ((latch & player0.missile.hm_mask) == player0.missile.hm_mask)
            player0.missile.cycle.execute();
          if ((latch & player1.missile.hm_mask) == player1.missile.hm_mask)
            player1.missile.cycle.execute();
          if ((latch & ball.hm_mask) == ball.hm_mask)
            ball.cycle.execute();
          collisions |= collision[pixel];
        }
      }
      // After 16 calls poly is back at 15 and the sequence ends until the next HMOVE write.
      if (triggered && --poly < 0) {
        triggered = false;
        poly = 15;
      }
    }
  }

  /**
   * Puts every object back at hm 8 and rebuilds hmv so all five share slot 7: every entry is 31
   * except hmv[7], which is 0.
   */
  private class HMCLR extends TIA_Register {
    public HMCLR() {
      super("HMCLR");
      update();
    }

    @Override
    public void end_of_cycle() {
      player0.HM.reset();
      player1.HM.reset();
      player0.missile.HM.reset();
      player1.missile.HM.reset();
      ball.HM.reset();
      for (int l = 0; l < 16; ++l) {
        hmove.hmv[l] = 31;
      }
      hmove.hmv[7] = 0;
    }
  }

  /**
   * Clears every latched collision in update(), during the step after the write.
   */
  private class CXCLR extends TIA_Register {
    public CXCLR() {
      super("CXCLR");
    }

    @Override
    public void update() {
      collisions = 0;
    }
  }

  /**
   * Example: id 2 (CXP0FB) shifts by 10, bringing bits 17 and 16 (player 0 with playfield, player
   * 0 with ball) to D7 and D6; the low seven bits come from memory.data.
   */
  private class CX extends TIA_Register {
    private final int id;

    public CX(String name, int id) {
      super(name);
      this.id = id;
    }

    @Override
    public int getByte() {
      return (collisions >> 14 - (id << 1) & 192) | (memory.data & 0x7F);
    }
  }

  /**
   * Has no getByte override, so a read returns memory.data.
   */
  private class POT_PORT extends TIA_Register {
    private boolean latch;

    private final Inputdevice device = new Inputdevice();

    public POT_PORT(String name) {
      super(name);
    }
  }

  /**
   * In latch mode (VBLANK bit 6), D7 drops once the device's bit 4 reads 0 and stays low until
   * VBLANK is written again. Otherwise bit 4 goes straight to D7, since 16 << 3 = 128.
   */
  public class INPT extends TIA_Register {
    private boolean latch;

    public Inputdevice device = new Inputdevice();

    public INPT(String name) {
      super(name);
    }

    @Override
    public int getByte() {
      if (vblank.INTPT4_5) {
        latch &= ((device.getValue() & 16) << 3) != 0;
        return (latch ? 128 : 0) | (memory.data & 0x7F);
      } else
        return ((device.getValue() & 16) << 3) | (memory.data & 0x7F);
    }
  }

  /**
   * Replaces bits_off with a version that has no copy triggers: drawing starts each time poly_pos
   * wraps to 0.
   */
  private class BALL extends MOB {
    public BALL() {
      super("ENAMBL", "BL", 158);
      bits_off = new MOB_cycle() {
        @Override
        public void execute() {
          increment_poly();
          if (poly_pos == 0)
            get_bits.start();
        }
      };
    }
  }

  private class Player0 extends MOB {
    private boolean hide_missile;
    private boolean res_missile;

    final Graphic_bit[] databits;
    public final TIA_Register REF;
    public final TIA_Register NUSIZ;
    public final TIA_Register RESM;
    private int reflect;
    public final MOB missile;

    public Player0(int id) {
      super("GRP" + id, "P" + id, 158);
      missile = new MOB("ENAM" + id, "M" + id, 158);
      REF = new TIA_Register("REFP" + id) {
        @Override
        public void end_of_cycle() {
          // reflect is XORed into the bit index: 7 reads databits 7 down to 0 (bit 7 first), and 0
          // reads 0 up to 7 when REFP bit 3 is set.
          reflect = (value & 8) == 8 ? 0 : 7;
        }
      };
      // The low three bits pick copies and size: 1 is a close copy (start_plot[0], poly 12), 2
      // medium ([1], 28), 3 both, 4 wide ([2], 60), 6 medium and wide. 5 and 7 stretch the player
      // with sizemask 1 and 3. The missile gets the same copies and its own width from bits 4–5.
      NUSIZ = new TIA_Register("NUSIZ" + id) {
        @Override
        public void update() {
          missile.sizemask = (1 << ((value >> 4) & 3)) - 1;
          value &= 7;
          start_plot[0].ready = missile.start_plot[0].ready = value == 1 || value == 3;
          start_plot[1].ready = missile.start_plot[1].ready = value == 2 || value == 3 || value == 6;
          start_plot[2].ready = missile.start_plot[2].ready = value == 4 || value == 6;
          if (value == 5)
            sizemask = 1;
          else if (value == 7)
            sizemask = 3;
          else
            sizemask = 0;
        }
      };
      // Acts only when bit 1 changes. Setting it hides the missile by parking it on the idle pause
      // cycle; clearing it arms res_missile, which places the missile again during the player's
      // next drawing.
      RESM = new TIA_Register("RESM" + id) {
        @Override
        public void setByte(int data) {
          boolean flag = (data & 2) == 2;
          if (flag ^ hide_missile) {
            hide_missile = flag;
            if (!flag)
              res_missile = true;
            else
              missile.pause.start();
          }
        }
      };
      databits = new Graphic_bit[8];
      int d = 0;
      while (d < databits.length) {
        databits[d] = new Graphic_bit();
        ++d;
      }
      get_bits = new MOB_cycle() {
        @Override
        public void start() {
          cycle = this;
          data_pos = 0;
        }

        @Override
        public void execute() {
          // Moves to the next graphics bit when (poly_pos - 1) & sizemask is 0: every clock at
          // sizemask 0, every second at 1 and every fourth at 3.
          if ((poly_pos - 1 & sizemask) == 0) {
            pixel &= (255 - hm_mask);
            if (data_pos < 8) {
              bit = databits[data_pos++ ^ reflect];
              if (bit.set) pixel |= hm_mask;
              // After the player's fourth bit, the missile is set to poly 159 and made idle, so it
              // starts again in step with the middle of the player.
              if (res_missile && data_pos == 4) {
                missile.poly_pos = 159;
                missile.bits_off.start();
                res_missile = false;
              }
            } else {
              data_pos = 8;
              bits_off.start();
            }
          }
          increment_poly();
        }
      };
      sizemask = 0;
    }

    /**
     * The mask bit is cleared, the eight GRP bits are loaded, and then the mask is set from bit,
     * so a change to the bit being drawn shows at once.
     */
    @Override
    public void updatebits() {
      pixel &= (255 - hm_mask);
      databits[0].set = (value & 1) == 1;
      databits[1].set = (value & 2) == 2;
      databits[2].set = (value & 4) == 4;
      databits[3].set = (value & 8) == 8;
      databits[4].set = (value & 0x10) == 0x10;
      databits[5].set = (value & 0x20) == 0x20;
      databits[6].set = (value & 0x40) == 0x40;
      databits[7].set = (value & 0x80) == 0x80;
      update_pending = false;
      if (bit.set) pixel |= hm_mask;
    }

    /**
     * A GRP0 write commits GRP0 unless it is vertically delayed, and also commits any GRP1 value
     * that is waiting.
     */
    @Override
    public void update() {
      update_pending = true;
      if (!VDELP)
        updatebits();
      if (player1.update_pending)
        player1.updatebits();
    }
  }

  private class Player1 extends Player0 {
    public Player1(int number) {
      super(number);
    }

    /**
     * A GRP1 write also commits waiting GRP0 and ENABL values.
     */
    @Override
    public void update() {
      update_pending = true;
      if (!VDELP)
        updatebits();
      if (player0.update_pending)
        player0.updatebits();
      if (ball.update_pending)
        ball.updatebits();
    }
  }

  /**
   * A movable object clocked once per pixel through cycle: bits_off counts poly_pos through 0–159
   * and fires copy triggers, Start_plot waits four clocks, get_bits draws, and pause idles.
   */
  private class MOB extends TIA_Register {
    public final Start_plot[] start_plot;
    int data_pos = 0;
    int poly_pos;

    private final Graphic_bit data_bit;

    Graphic_bit bit;
    Graphic_bit bit_off;
    int sizemask;
    MOB_cycle get_bits;
    protected boolean ready;
    MOB_cycle bits_off;
    public final TIA_Register RES;
    public final TIA_Register VDEL;
    public final TIA_Register HM;
    public final int hm_mask;
    boolean VDELP;
    public boolean update_pending;
    public MOB_cycle cycle;
    public final MOB_cycle pause;

    public MOB(String name, String short_name, int reset_pos) {
      super(name);
      // reset_pos_adjust is one position earlier, wrapping 0 to 159; RES uses it for resets during
      // horizontal blank.
      final int reset_pos_adjust = reset_pos == 0 ? 159 : reset_pos - 1;
      data_bit = new Graphic_bit();
      start_plot = new Start_plot[4];
      start_plot[0] = new Start_plot();
      start_plot[1] = new Start_plot();
      start_plot[2] = new Start_plot();
      // The main copy is always ready whatever NUSIZ holds; it starts drawing four clocks after
      // poly 156, at 0.
      start_plot[3] = new Start_plot() {
        @Override
        public void execute() {
          increment_poly();
          if (--count == 0)
            get_bits.start();
        }
      };
      start_plot[3].ready = true;

      hm_mask = hmove.get_mask();
      HM = new TIA_Register("HM" + short_name) {
        private int hm;

        @Override
        public void end_of_cycle() {
          // The bit is put back in the old slot before being cleared in the new one, so only one
          // slot per object is moved.
          hmove.hmv[15 - hm] |= hm_mask;
          hm = (value >> 4 ^ 8) & 0xF;
          hmove.hmv[15 - hm] &= (255 - hm_mask);
        }

        @Override
        public void reset() {
          hm = 8;
        }
      };
      RES = new TIA_Register("RES" + short_name) {
        @Override
        public void end_of_cycle() {
          // A reset during cycles below 22 gives 157, otherwise 158. From 158, bits_off reaches
          // 156 after 158 clocks and start_plot[3] starts drawing four clocks later, at 0.
          poly_pos = tia_cycle.id < 22 ? reset_pos_adjust : reset_pos;
          // While HMOVE is still giving this object extra clocks, the reset grants one more at
          // once, except on cycles whose id & 3 is 3.
          if ((hmove.latch & hm_mask) == hm_mask && (tia_cycle.id & 3) != 3) {
            cycle.execute();
            System.out.println("Reset during hmove " + tia_cycle.id);
          }
        }
      };
      // Bit 0 turns the delay on; turning it off applies a waiting value at once.
      VDEL = new TIA_Register("VDEL" + short_name) {
        @Override
        public void update() {
          VDELP = (value & 1) == 1;
          if (update_pending && !VDELP)
            updatebits();
        }
      };
      // Idle state: counts poly_pos and offers copy triggers at 12, 28, 60 and 156;
      // Start_plot.start ignores the ones not marked ready.
      bits_off = new MOB_cycle() {
        @Override
        public void start() {
          bit = bit_off;
          cycle = this;
        }

        @Override
        public void execute() {
          increment_poly();
          switch (poly_pos) {
            case 12:
              start_plot[0].start();
              break;
            case 28:
              start_plot[1].start();
              break;
            case 60:
              start_plot[2].start();
              break;
            case 156:
              start_plot[3].start();
              break;
          }
        }
      };
      bit = bit_off = new Graphic_bit();
      // Shows the enable bit from the start position until poly_pos & sizemask comes round again:
      // at sizemask 0 it drops after one clock, at 3 after four.
      get_bits = new MOB_cycle() {
        private int mask;

        @Override
        public void start() {
          cycle = this;
          bit = data_bit;
          if (bit.set) pixel |= hm_mask;
          mask = poly_pos & sizemask;
        }

        @Override
        public void execute() {
          increment_poly();
          if ((poly_pos & sizemask) == (mask & sizemask)) {
            bit = bit_off;
            cycle = bits_off;
            pixel &= (255 - hm_mask);
          }
        }
      };
      pause = new MOB_cycle();
      cycle = bits_off;
    }

    void increment_poly() {
      if (++poly_pos >= 160)
        poly_pos = 0;
    }

    /**
     * For missiles and ball the enable is bit 1 of the written value.
     */
    public void updatebits() {
      pixel &= (255 - hm_mask);
      data_bit.set = (value & 2) == 2;
      update_pending = false;
      if (bit.set) pixel |= hm_mask;
    }

    @Override
    public void update() {
      update_pending = true;
      if (!VDELP)
        updatebits();
    }

    /**
     * The base start hides the object, clears its mask bit and makes itself current; the empty
     * execute is what pause relies on to freeze the object.
     */
    public class MOB_cycle {
      public void start() {
        bit = bit_off;
        pixel &= (255 - hm_mask);
        cycle = this;
      }

      public void execute() {
      }
    }

    /**
     * A copy trigger takes effect only if ready. After four clocks it draws, or, if NUSIZ cleared
     * ready in the meantime, goes back to bits_off without drawing.
     */
    private class Start_plot extends MOB_cycle {
      public boolean ready;
      int count;

      @Override
      public void start() {
        if (ready) {
          count = 4;
          cycle = this;
        }
      }

      @Override
      public void execute() {
        increment_poly();
        if (--count == 0) {
          if (ready)
            get_bits.start();
          else {
            bit = bit_off;
            cycle = bits_off;
          }
        }
      }
    }
  }

  private class Graphic_bit {
    public boolean set;
  }

  public class TIAsound extends Sound_chip {
    public final Voice[] voice = new Voice[2];

    public TIAsound(Microprocessor cpu) {
      super(cpu.clock_signal, false);
      voice[0] = new Voice(0);
      voice[1] = new Voice(1);
    }

    /**
     * Runs only while limit_speed is on. Amps are at most 2048*15 in size, so the mean of the two
     * fits 16 bits, stored big-endian with the high byte taken from the two's-complement value.
     */
    @Override
    public void getwaveform() {
      if (memory.clock_signal.limit_speed) {
        final int out = ((voice[0].amp + voice[1].amp) >> 1);
        buffer[index++] = (byte) ((out & 65280) >> 8);
        buffer[index++] = (byte) (out & 255);
        if (index == DEFAULT_INTERNAL_BUFSIZ)
          audioout();
      }
    }

    /**
     * Start_of_Line and CNT call this, so it runs twice per line.
     */
    @Override
    public void generate() {
      voice[0].generate();
      voice[1].generate();
    }

    /**
     * count is shared by all patterns of a voice, so changing AUDC keeps the position and getshape
     * wraps it when it is past the new length.
     */
    public class Voice {
      private int count = 0;
      public int amp = 0;
      private int AUDFcount = 1;
      private final TIAAUDCpattern[] pattern = new TIAAUDCpattern[16];
      private int poly4bit = 15;
      private int poly5bit = 31;
      private int poly9bit = 511;
      public final TIA_Register audc;
      public final TIA_Register audf;
      public final TIA_Register audv;

      public Voice(int id) {
        int j, l;
        boolean c;
        // Patterns 0 and 11 hold a single true entry, giving a constant output.
        pattern[0] = pattern[11] = new TIAAUDCpattern(1);
        pattern[0].shape[0] = true;
        // The first 15 poly4 outputs from seed 15.
        pattern[1] = new TIAAUDCpattern(15);
        poly4bit = 15;
        j = 0;
        while (j < 15) {
          pattern[1].shape[j] = poly4();
          ++j;
        }
        // 465 = 15 × 31: each pattern-1 value is held for a 31-step stretch, with a fresh one
        // taken at step 18. Reading through getshape also moves the voice's shared count.
        pattern[2] = new TIAAUDCpattern(465);
        j = 0;
        while (j < 15) {
          c = pattern[1].getshape();
          l = 0;
          while (l < 31) {
            if (l == 18) {
              c = pattern[1].getshape();
            }
            pattern[2].shape[j * 31 + l] = c;
            ++l;
          }
          ++j;
        }
        // poly4 advances only when poly5 outputs 1, so each poly4 value lasts a varying number of
        // steps.
        pattern[3] = new TIAAUDCpattern(465);
        poly5bit = 31;
        poly4bit = 15;
        c = poly4();
        j = 0;
        while (j < 465) {
          if (poly5())
            c = poly4();
          pattern[3].shape[j] = c;
          ++j;
        }
        pattern[4] = pattern[5] = new TIAAUDCpattern(2);
        pattern[4].shape[0] = true;
        pattern[4].shape[1] = false;
        // 18 entries on and 13 off, the same split as in pattern 2.
        pattern[6] = pattern[10] = new TIAAUDCpattern(31);
        j = 0;
        while (j < 31) {
          pattern[6].shape[j] = j < 18;
          ++j;
        }
        pattern[7] = pattern[9] = new TIAAUDCpattern(31);
        poly5bit = 31;
        j = 0;
        while (j < 31) {
          pattern[7].shape[j] = poly5();
          ++j;
        }
        pattern[8] = new TIAAUDCpattern(511);
        poly9bit = 511;
        j = 0;
        while (j < 511) {
          pattern[8].shape[j] = poly9();
          ++j;
        }
        // Each entry tripled: patterns 12 and 13 become 6 long, and patterns 14 and 15 become 93.
        pattern[12] = pattern[13] = patternX3(pattern[4]);
        pattern[14] = patternX3(pattern[6]);
        pattern[15] = patternX3(pattern[7]);
        // These override setByte so the masked value (4, 5 and 4 bits) is stored at once, with no
        // wait for end_of_cycle.
        audc = new TIA_Register("AUDC" + id) {
          @Override
          public void setByte(int data) {
            value = data & 15;
          }
        };
        audf = new TIA_Register("AUDF" + id) {
          @Override
          public void setByte(int data) {
            value = data & 31;
          }
        };
        audv = new TIA_Register("AUDV" + id) {
          @Override
          public void setByte(int data) {
            value = data & 15;
          }
        };
      }

      /**
       * Java evaluates the three index expressions left to right before assigning, so each v fills
       * pos, pos+1 and pos+2.
       */
      private TIAAUDCpattern patternX3(TIAAUDCpattern pattern) {
        final TIAAUDCpattern newpattern = new TIAAUDCpattern(pattern.shape.length * 3);
        int pos = 0;
        for (boolean v : pattern.shape) {
          newpattern.shape[pos++] = newpattern.shape[pos++] = newpattern.shape[pos++] = v;
        }
        return newpattern;
      }

      /**
       * Divides by AUDF + 1: with AUDF 3 the count runs 1, 2, 3, 4 and fires at 4, every fourth
       * call. amp is +2047 or -2048 scaled by AUDV 0–15, so AUDV 0 is silence.
       */
      public void generate() {
        if (++AUDFcount > audf.value) {
          AUDFcount = 0;
          amp = (pattern[audc.value].getshape() ? 2047 : -2048) * audv.value;
        }
      }

      /**
       * Outputs bit 0, shifts right and feeds bit 0 XOR bit 1 into bit 3; from 15 the first
       * outputs are 1, 1, 1, 1, 0.
       */
      private boolean poly4() {
        boolean output = (poly4bit & 1) == 1, z = ((poly4bit & 2) == 2) ^ output;
        poly4bit >>= 1;
        if (z)
          poly4bit |= 8;
        return output;
      }

      /**
       * Same scheme on five bits: bit 0 XOR bit 2 is fed into bit 4.
       */
      private boolean poly5() {
        boolean output = (poly5bit & 1) == 1, z = ((poly5bit & 4) == 4) ^ output;
        poly5bit >>= 1;
        if (z)
          poly5bit |= 16;
        return output;
      }

      /**
       * Nine-bit version: bit 0 XOR bit 4 is fed into bit 8.
       */
      private boolean poly9() {
        boolean output = (poly9bit & 1) == 1, z = ((poly9bit & 16) == 16) ^ output;
        poly9bit >>= 1;
        if (z)
          poly9bit |= 256;
        return output;
      }

      private class TIAAUDCpattern {
        public final boolean[] shape;

        public TIAAUDCpattern(int size) {
          shape = new boolean[size];
        }

        /**
         * Pre-increments, so the first read from count 0 returns shape[1].
         */
        public boolean getshape() {
          if (++count >= shape.length)
            count = 0;
          return shape[count];
        }
      }
    }
  }

  public class TIA_cycle {
    final TIA_cycle next;
    public final int id;

    /**
     * Each constructor takes the next id and builds its successor before returning. Ids 1–21 are
     * blank steps, with 2, 6, 10, 14 and 18 doing nothing and the rest running hmove.execute. 22
     * is RHB, 49 is CNT, the rest of 23–74 are STANDARD, and 75 is End_of_Line, whose next is the
     * id-0 Start_of_Line already stored in tia_cycle.
     */
    public TIA_cycle() {
      System.out.println(next_cycle_id);
      id = next_cycle_id++;
      if (next_cycle_id < 22) {
        if (next_cycle_id == 1)
          tia_cycle = this;
        if ((next_cycle_id & 3) == 2) {
          next = new TIA_cycle();
        } else
          next = new TIA_cycle() {
            @Override
            public void cycle() {
              hmove.execute();
            }
          };
      } else if (next_cycle_id == 22) {
        next = new RHB();
      } else if (next_cycle_id == 49) {
        next = new CNT();
      } else if (next_cycle_id > 22 && next_cycle_id < 75) {
        next = new STANDARD();
      } else if (next_cycle_id == 75) {
        next = rsync_reset_cycle = new End_of_Line();
      } else if (next_cycle_id == 76)
        next = tia_cycle;
      else {
        System.out.println("ERROR " + next_cycle_id);
        next = new TIA_cycle();
      }
    }

    public void cycle() {
    }

    /**
     * Steps that draw no pixels apply the write after their own work.
     */
    public void update_cycle() {
      cycle();
      register.update();
    }
  }

  /**
   * Three pixels per step; in update_cycle the written register takes effect after the first of
   * them.
   */
  private class STANDARD extends TIA_cycle {
    @Override
    public void cycle() {
      pen.getColor();
      pen.getColor();
      pen.getColor();
    }

    @Override
    public void update_cycle() {
      pen.getColor();
      register.update();
      pen.getColor();
      pen.getColor();
    }
  }

  /**
   * Mid-line step: RHB's one pixel plus 26 STANDARD steps make 79 pixels, so this step draws
   * pixels 79–81. The playfield index is reset before pixel 80's aligned fetch, and right_side
   * flips after pixel 79, so score mode changes colour from pixel 80.
   */
  private class CNT extends TIA_cycle {
    @Override
    public void cycle() {
      audio.generate();
      if (!playfieldmirror)
        playfield_bit_pos = -1;
      else {
        sign = -1;
        playfield_bit_pos = 20;
      }
      pen.getColor();
      right_side = true;
      pen.getColor();
      pen.getColor();
    }

    @Override
    public void update_cycle() {
      audio.generate();
      if (!playfieldmirror)
        playfield_bit_pos = -1;
      else {
        sign = -1;
        playfield_bit_pos = 20;
      }
      pen.getColor();
      register.update();
      right_side = true;
      pen.getColor();
      pen.getColor();
    }
  }

  /**
   * First drawing step, with one pixel at offset 68. It restarts the playfield left to right, then
   * either gives the pen to hblank after a late HMOVE or ends HMOVE extra clocks by clearing
   * pen_off.
   */
  private class RHB extends TIA_cycle {
    @Override
    public void cycle() {
      if (hmove.started)
        if (!lrhb) {
          System.out.print(test - 8 + " ");
          hmove.started = false;
        }
      sign = 1;
      playfield_bit_pos = -1;
      if (lrhb)
        hblank.start();
      else
        pen_off = false;
      pen.getColor();
    }

    @Override
    public void update_cycle() {
      sign = 1;
      playfield_bit_pos = -1;
      if (lrhb)
        hblank.start();
      else
        pen_off = false;
      register.update();
      pen.getColor();
    }
  }

  private class End_of_Line extends TIA_cycle {
    @Override
    public void cycle() {
      // Clears the late-HMOVE flag so it does not carry into the next line's RHB.
      lrhb = false;
      pen.getColor();
      pen.getColor();
      pen.getColor();
    }

    @Override
    public void update_cycle() {
      lrhb = false;
      pen.getColor();
      register.update();
      pen.getColor();
      pen.getColor();
    }
  }

  /**
   * Line start: allows HMOVE extra clocks, restarts the CPU after WSYNC and ends the frame on
   * sync_request or once raster passes 340. raster++ runs only when no request is pending. It then
   * skips the 68 blank positions, which cycles 1–21 never write.
   */
  private class Start_of_Line extends TIA_cycle {
    @Override
    public void cycle() {
      pen_off = true;
      memory.cpu.clock_cycle.start();
      if (sync_request || raster++ >= 340)
        VSYNC();
      audio.generate();
      pos += 68;
      hmove.execute();
      right_side = false;
    }
  }

  /**
   * Writes 0 for eight pixels without clocking any object, but still fetches the playfield on
   * aligned pixels so the playfield index keeps in step. It runs HMOVE once, on the first pixel,
   * and on the eighth gives the pen back to draw and clears pen_off.
   */
  private class HBLANK extends ColorGenerator {
    private int count;

    public void start() {
      pen = this;
      count = 8;
    }

    @Override
    public void getColor() {
      if ((pos & 3) == 0) {
        getPlayfieldPixel();
      }
      if (--count == 0) {
        pen = draw;
        pen_off = false;
        if (hmove.started) {
          System.out.print(test + " ");
          hmove.started = false;
        }
      }
      if (count == 7) {
        hmove.execute();
      }
      pixels[pos++] = 0;
    }
  }

  /**
   * Per pixel: fetch the playfield at every fourth position, otherwise run HMOVE at positions with
   * remainder 1 (skipped in cycle 75), clock all five objects, choose a colour and latch
   * collisions.
   */
  private class ColorGenerator {
    public void getColor() {
      if ((pos & 3) == 0) {
        getPlayfieldPixel();
      } else if ((pos & 3) == 1 && tia_cycle.id != 75) {
        hmove.execute();
      }
      player0.cycle.execute();
      player1.cycle.execute();
      player0.missile.cycle.execute();
      player1.missile.cycle.execute();
      ball.cycle.execute();
      // VBLANK writes 0. CTRLPF priority puts playfield and ball over the players; otherwise the
      // order is player 0 or missile 0, then player 1 or missile 1, then ball, then playfield
      // (score mode uses COLUP0 left and COLUP1 right), then background.
      if (vblank.set) {
        pixels[pos++] = 0;
      } else if (ctrlpf.priority && (playfield_bit.set || ball.bit.set)) {
        pixels[pos++] = colupf.color;
      } else {
        if (player0.bit.set || player0.missile.bit.set)
          pixels[pos++] = colup0.color;
        else if (player1.bit.set || player1.missile.bit.set)
          pixels[pos++] = colup1.color;
        else if (ball.bit.set)
          pixels[pos++] = colupf.color;
        else if (playfield_bit.set) {
          if (ctrlpf.score_mode)
            pixels[pos++] = right_side ? colup1.color : colup0.color;
          else
            pixels[pos++] = colupf.color;
        } else
          pixels[pos++] = colubk.color;
      }
      // Collisions only build up by OR until CXCLR clears them.
      collisions |= collision[pixel];
    }
  }
}
