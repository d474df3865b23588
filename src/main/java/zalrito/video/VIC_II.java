/*
 * Emulates a raster video chip one bus cycle at a time. Each cycle draws eight pixels into the
 * inherited pixels buffer at pos and, when needed, takes bus cycles from the MOS6510 it is built
 * with. Each cycle runs mode.cycle(), where mode is modes[drawmode]; the drawmode bits select
 * sprite drawing, border drawing, a register whose effect lands some pixels after the write, and
 * an end-of-cycle hook for the last written register. The active Display_mode then executes
 * vic_ii_cycle, one node of a ring of VIC_II_cycle objects built by the chosen model; the node
 * does that cycle's memory fetches, renders pixels and points vic_ii_cycle at its successor. The
 * line-start node calls update_raster, which advances raster, moves the vertical border and
 * badline state at fixed lines, and paints the frame after vertical sync. Bus ownership is tracked
 * by the BA_signal shift register together with the swappable aec_signal handler.
 */
package zalrito.video;

import common.Integrated_Circuit;
import common.Support_Cycle;
import common.Video_chip;

import zalrito.cpu.MOS6510;

public class VIC_II extends Video_chip {

    /**
     * When set, the end of the next vertical sync ORs 0x10 into every pixel from reverse_start up
     * to pos, then clears this flag and reverse_start.
     */
    public boolean            invert_colors;
    int                       reverse_start;
    /**
     * Number of whole lines update_raster may wrap pos back over, once the pixel buffer is full,
     * before it forces a paint.
     */
    private final int         max_raster_overflow = 800;
    public boolean            d030_test_bit;
    public boolean            valid_clock_cycle = true;
    /**
     * When false, stop_cpu leaves the CPU clock running and the AEC handler unchanged, so badlines
     * and sprite DMA do not halt the processor.
     */
    public boolean            allow_bus_control = true;
    /**
     * Mask of sprites whose X lies in the current 8-pixel group and may begin shifting;
     * processbitsstart clears a sprite's bit once its exact X is reached.
     */
    private int               start_sprite_shift;
    private final MOS6510     cpu;
    /**
     * Per DMA mask, the BA pattern to load: each sprite s in the mask adds three set bits at
     * positions 2s+2 to 2s+4. Example: mask 0x01 gives 7 << 2 = 0x1C, and mask 0x03 gives 0x1C |
     * 0x70 = 0x7C.
     */
    private final int         ba_signal[] = new int[256];
    /**
     * Shift register of pending bus requests; every shift_BA moves it right one place, and a
     * nonzero low nibble means the chip wants the bus within the next few shifts. Bit 3 is set for
     * badline cycles.
     */
    int                       BA_signal;

    /**
     * Handler for the current bus state, swapped between aec_rdy_t (CPU owns the bus), aec_rdy_f
     * (CPU clock stopped but CPU still holds AEC) and aec_false (chip owns the bus); it decides
     * what get_c, refreshDRAM and shift_BA do.
     */
    AEC_signal                aec_signal;
    final AEC_signal          aec_rdy_t   = new AEC_signal();
    private final AEC_signal         aec_rdy_f   = new AEC_signal_RDY_false();
    /**
     * Colour cells of the current graphics mode, indexed by the two-bit pixel code taken from
     * gbuf; replaced by setmode, borderon and borderoff.
     */
    private Simple_Color[]    pen;
    private final int         IRQnumber;
    /**
     * Edge detector for the raster compare: cleared when the interrupt fires and set again only
     * once raster differs from rasterlatch, so one match fires at most once.
     */
    private boolean           rastercantrigger;
    /**
     * Table turning a fetched graphics byte into the 16-bit shifter word placed in gbuf; points at
     * gfxtable, gfxtableMC or gfxtableMTM depending on the mode and on mcshifter.
     */
    private int               gfxbits[];
    private int               mcstate[];
    /**
     * Two bits per pixel, first pixel in the low pair: byte bit 7 lands in bit 1 and byte bit 0 in
     * bit 15, so pixels leave through gbuf >> 2. Example: 0x80 maps to 0x0002 and 0x01 to 0x8000.
     */
    private final int         gfxtable[]  = new int[256];
    /**
     * Multicolour form of gfxtable: each byte bit pair becomes two identical two-bit codes, as
     * HIRES_MC produces.
     */
    private final int         gfxtableMC[] = new int[256];
    /**
     * gfxtable with each high bit copied into the low bit of its pair, so a set pixel reads code 3
     * and a clear one code 0. Example: 0x80 maps to 0x0003.
     */
    private final int         gfxtableMTM[] = new int[256];
    private final Color       border      = new Color("BORDER");
    private final Color[]     background  = new Color[4];
    private final Color       MM0         = new Color("MM0");
    private final Color       MM1         = new Color("MM1");
    private final Sprite[]    sprites;
    private final SpriteCollision    spr_spr     = new SpriteCollision("SPRITE_SPRITE_COLLISION");
    private final SpriteCollision    spr_bgd     = new SpriteCollision("SPRITE_BACKGROUND_COLLISION");
    private boolean           bitmap;
    private boolean           bm_hi_lo;
    Display_mode              mode;
    /**
     * Index into gfxmodes: bit 0 mirrors CTR2 bit 4, bit 1 CTR1 bit 5, bit 2 CTR1 bit 6, and bit 3
     * is set while the border covers the graphics. Starts at -1 so the first setmode(0) sees a
     * change in the low three bits.
     */
    public int                displaymode = -1;
    /**
     * Index into modes: bit 0 sprites active, bit 1 border drawn, bit 2 a register update waits on
     * a pixel count, bit 3 the last written register needs its end_of_cycle.
     */
    private int               drawmode;
    /**
     * Sprites whose display is live on this line; while nonzero, drawmode bit 0 stays set and
     * sprites are processed per pixel.
     */
    private int               spriteready;
    /**
     * Mask of sprites whose current shifted bit is set, i.e. that cover the pixel being drawn;
     * zero lets the pixel loops skip every sprite lookup.
     */
    private int               spritecol;
    /**
     * Address of sprite pointer 0: 0x3F8 inside the current video matrix; PTR() ORs in the sprite
     * number.
     */
    private int               spritePTRbase;
    /**
     * Sprites that have started shifting and not yet emptied their data; Sprite_Register.updatereg
     * uses it to decide which gate bits a delayed write may change.
     */
    private int               Xshift;
    public int                DMA;
    /**
     * Per sprite, whether MCBASE moves on in cycle 16; sprites without Y expansion keep their bit
     * set, expanded ones toggle it each line in mobcheckDMA_2.
     */
    private int               flipflop;
    private int               sprdisplay;
    /**
     * Indexed by an X coordinate rounded down to a multiple of 8, giving the sprites that start in
     * that 8-pixel group; ypos is indexed by the low byte of a Y coordinate. Slot 0 of each starts
     * as 0xFF because every sprite's stored coordinate is 0 at construction.
     */
    private final int         xpos[];
    private final int         ypos[]      = new int[256];
    /**
     * Interrupt latch: low four bits are the sources (raster 0x01, sprite-background 0x02,
     * sprite-sprite 0x04, light pen 0x08) and bit 7 shows whether any enabled source is pending.
     */
    private int               IFR;
    private int               IER;
    /**
     * Set just before each memory.bank.getGFXByte() call, whose byte is then read from
     * memory.data.
     */
    public int                  AB;
    /**
     * Last value on the chip's data bus: register reads and writes store it, sprite DMA uses it
     * while the CPU still holds the bus, and several steps reset it to 0xFF.
     */
    private int               viciibus;
    /**
     * X coordinate of the pixel being processed: set from spriteX at the start of each cycle in
     * Display_mode.cycle and incremented per pixel by process().
     */
    private int               x;
    /**
     * Raster compare value: low byte from register 0x12, bit 8 from CTR1 bit 7.
     */
    private int               rasterlatch;
    /**
     * True while the current character uses the multicolour shifter; CTR2 edits use it to decide
     * how to convert the bits already in gbuf.
     */
    private boolean           mcshifter;
    private final GFXmode     gfxmodes[]  = new GFXmode[16];
    private GFXmode           gfxmode;
    private boolean           RSEL;
    private boolean           CSEL;
    private boolean           DEN;
    private boolean           DENset;
    boolean                   badline;
    /**
     * Video matrix base: memptr bits 4-7 shifted left by 6. Example: memptr 0x14 gives 0x0400.
     */
    private int               VM;
    private int               VCBASE;
    /**
     * Kept as CB | RC by memset and the row logic, so each g-address picks the row inside a
     * character.
     */
    private int               CharBase;
    private int               CB;
    /**
     * Refresh counter: each refresh reads address ref, decrements it and forces bits 8-13 back on,
     * so it cycles through 0x3F00-0x3FFF. Example: 0x3F00 is read, becomes 0x3EFF, then 0x3FFF.
     */
    private int               ref         = 0x3FFF;
    /**
     * ANDed into every graphics address; 0x39FF clears bits 9 and 10 while CTR1 bit 6 is set.
     */
    private int               mask        = 0x3FFF;
    /**
     * Colour and screen bytes of the current row; slots 1-40 are used because VMLI restarts at 1
     * each line.
     */
    private final byte        cbuf[]      = new byte[41];
    private final int         vbuf[]      = new int[41];
    /**
     * Pixel code at the low end of gbuf, recorded before each pixel during a pending update so
     * CTR2 can keep the pixel already in flight.
     */
    private int               mcbit;
    private int               XSCROLL;
    private int               YSCROLL;
    private boolean           displaystate;
    private int               VMLI;
    private int               VC;
    private int               RC;
    /**
     * Two-stage fetch pipeline: low byte is the fetched data, bits 8 and up the VMLI it belongs
     * to; drawGFX7 loads from pipe1.
     */
    private int               pipe0;
    private int               pipe1;
    /**
     * Pixel shifter: two bits per pixel, consumed from the low end.
     */
    private int               gbuf;
    private int               pipe_VMLI;
    /**
     * Sprite X coordinate at the first pixel of each cycle id: starts at 384, steps by 8 and wraps
     * to 0 after 496. Example: id 1 is 392, id 14 is 496, id 15 is 0, id 16 is 8.
     */
    private final int         spriteX[];
    /**
     * Value MC is reset to from MCBASE when Y expansion is written in cycle 16, computed as (0x2A
     * & (m & (m+3))) | (0x15 & (m | (m+3))). Example: m = 0 gives 1, m = 1 gives 5.
     */
    private final int         sc[];
    /**
     * gfxON renders graphics, gfxOFF only background or border colour; borderflipflop holds the
     * one chosen by raster line, and plot the one in use for the current line.
     */
    private final Pixels      gfxON       = new GFX();
    private final Pixels      gfxOFF      = new Pixels();
    private Pixels            borderflipflop;
    private Pixels            plot;
    public byte            colorram[];
    /**
     * Value ORed into the sprite-sprite collision register for a sprite-pixel mask: the mask
     * itself when two or more bits are set, else 0. Example: 0x05 gives 0x05, 0x04 gives 0.
     */
    private final int         SSCollision[] = new int[256];
    /**
     * For each 8-bit sprite mask, the sprites in it ordered from lowest number up, so sprites[0]
     * is the highest-priority sprite covering a pixel.
     */
    private final ProcessSprites processGFX[] = new ProcessSprites[256];
    /**
     * Index 0 and 1 use 0x40 and 0x41 cycles per line with 0x106 and 0x107 lines; index 2 has 0x3F
     * cycles and 312 lines.
     */
    VIC_II_model        vic_ii_model;
    private final VIC_II_model[] vic_ii_models = new VIC_II_model[3];
    /**
     * Multicolour enable register; once the delayed write lands, each sprite recomputes its
     * bitmask so getColor reads the new pixel width from that pixel on.
     */
    private final Sprite_Register spr_mc = new Sprite_Register("SPR_MC"){
       @Override
        public void updatereg()
        {
            super.updatereg();
            for (Sprite s:sprites)
            	s.setMultiColor();
        }
    };

    private final Sprite_Register spr_x_expand = new Sprite_Register("SPR_X_EXPAND");
    /**
     * When set, a colour register write shows colour 0x0F on the pixel before the new colour takes
     * effect.
     */
    protected boolean           grey_dot;
    private final Display_mode         modes[] = new Display_mode[16];
    /**
     * Cycle node to execute next; each node's execute() sets it to its successor.
     */
    VIC_II_cycle     vic_ii_cycle;
    int               raster_skip_count;
    /**
     * Lines counted inside the vertical sync window of the current frame; compared with the
     * previous frame's count to detect interlace.
     */
    private int               sync_count = 3;
    private int               additional_scanlines;
    /**
     * Index of the next raster_compare entry update_raster waits for.
     */
    private int               rastercomparecount;
    private final AEC_signal         aec_false   = new AEC_signal_false();
    private final Register spr_en       = new Register("SPRITE_ENABLE");
    /**
     * Y expansion register. A write in cycle 16 reloads MC from sc[MCBASE] for sprites clear in
     * both the new value and flipflop; afterwards every sprite not Y-expanded gets its flipflop
     * bit set.
     */
    private final Register sprY_exp     = new Register("SPRITE_Y_EXPAND"){
        @Override
        public void setByte(int data) 
        {
            value = data;
            if (vic_ii_cycle.id==16)
            {
                for (Sprite s : processGFX[~(value|flipflop) & 0xff].sprites)
                {
                    s.MC=sc[s.MCBASE];
                }
            }

            flipflop |= (~value & 0xFF);
        }
    };
    /**
     * Memory pointer register; bit 0 always reads 1. Example: writing 0x14 gives VM 0x0400 and
     * sprite pointers from 0x07F8, and memset derives the graphics base.
     */
    private final Register memptr       = new Register("MEM_PTR") {
        @Override
        public void setByte(int data)
        {
            value = data | 0x01;
            VM=(value & 0xf0) << 6;
            spritePTRbase=0x03F8|VM;
            memset();
        }
    };

    private boolean           lp_can_trigger;
    private float             gammasrc;
    private float             gammatgt;

    /**
     * Builds the lookup tables, the 64 register slots, the mode tables and the cycle rings, then
     * selects model 2 with the border drawn.
     */
    public VIC_II(MOS6510 cpu, byte colorram[], String host_name) {
        super(new String[] {"Default", "Pepto_PAL"});
        this.cpu = cpu;
        memory = cpu.memory;
        this.colorram = colorram;
        this.IRQnumber = cpu.IRQ.getStateNumber();
        spriteX = new int[66];
        sc = new int[64];
        // Local start value for spriteX; it shadows the field x.
        int x = 384;
        sprites = new Sprite[8];
        xpos = new int[512];
        xpos[0] = ypos[0] = 255;
        for (int loop = 0; loop < 8; loop++)
            sprites[loop] = new Sprite(loop);
        // One pass per 8-bit mask fills SSCollision, ba_signal, the three graphics tables and
        // processGFX together.
        for (int i = 0; i < 256; i++) {
            int count = Integer.bitCount(i);
            SSCollision[i] = count>1?i:0;
            Sprite setsprites[] = new Sprite[count];
            // Scans sprite bits from 7 down, filling setsprites from the end so the lowest sprite
            // ends at index 0; the same loop builds gfxtable by shifting in byte bit 7 - s as the
            // high bit of a new pair.
            for (int s = 7; s >= 0; s--) {
                if ((i & (1 << s)) == (1 << s)) {
                    setsprites[--count] = sprites[s];
                    ba_signal[i] |= 7 << ((s + 1) * 2);
                }
                gfxtable[i] <<= 2;
                gfxtable[i] |= ((i & (1 << (7 - s))) >> (7 - s)) << 1;
            }
            gfxtableMC[i] = HIRES_MC(gfxtable[i]);
            gfxtableMTM[i] = gfxtable[i]|(gfxtable[i]>>1);
            processGFX[i] = new ProcessSprites(setsprites);
        }
        mcstate = gfxbits = gfxtable;
        registers = new Integrated_Circuit.Register[0x40];
        for (int l = 0; l < 0x40; l++) {
            spriteX[l] = x;
            x += 8;
            if (x > 511 - 15)
                x = 0;
            sc[l] = (0x2A & (l & (l + 3))) | (0x15 & (l | (l + 3)));
            switch (l) {
                case 0x0:
                case 0x2:
                case 0x4:
                case 0x6:
                case 0x8:
                case 0xA:
                case 0xC:
                case 0xE:
                    // Even addresses 0x00-0x0E are sprite X low bytes and odd ones sprite Y, so
                    // address l belongs to sprite l >> 1.
                    registers[l] = sprites[l >> 1].X;
                    break;
                case 0x1:
                case 0x3:
                case 0x5:
                case 0x7:
                case 0x9:
                case 0xB:
                case 0xD:
                case 0xF:
                    registers[l] = sprites[l >> 1].Y;
                    break;
                case 0x10:
                    // Bit 8 of every sprite X; applied at end of cycle through setXhi, which
                    // re-files each sprite in xpos.
                    registers[l] = new Register("SPRITE_HI_X") {
                        @Override
                        public void setByte(int data) {
                            value = data;
                            enable_eoc();
                        }

                        @Override
                        public void end_of_cycle() {
                            for (Sprite s : sprites)
                                s.setXhi();
                        }

                    };
                    break;
                case 0x11:
                    // CTR1. Changes to bits 5 and 6 reach the display mode pixel by pixel (d011_3,
                    // d011_4, d011_5 when the pixel count reaches 3, 4 and 5), while the address
                    // mask, raster compare, scroll, enable and border decisions act at once;
                    // raster and badline checks run at end of cycle.
                    registers[l] = new VICII_Register("CTR1") {
                        private int bitchange;

                        @Override
                        public void setByte(int data) {
                            update_pending = true;
                            // Remembers the flipped bits for d011_4, which acts only if bit 6
                            // changed.
                            bitchange = (value ^ data);
                            value = data;
                            update_reg();
                            pixelpos=0;
                            updatepos = 3;
                            // Bit 6 narrows the address mask at once; clearing it restores the
                            // full mask at once only when mode bits 0-2 equal 4 and CB is below
                            // 0x2000, otherwise d011_3 does so a few pixels later.
                            if ((value & 0x40) == 0x40) {
                                mask = 0x39FF;
                            }
                            else if ((displaymode & 7) == 4) {
                                if (CB < 0x2000) {
                                    mask = 0x3FFF;
                                }
                            }
                            // Setting bit 5 switches the fetch address to bitmap layout now;
                            // clearing it marks this cycle with bm_hi_lo, which fetchG_C_start and
                            // d011_5 handle and end_of_cycle resets.
                            if ((bitchange & 0x20) == 0x20)
                                if ((value & 0x20) == 0x20) {
                                    bitmap = true;
                                    memset();
                                }
                                else
                                    bm_hi_lo = true;
                            rasterlatch = (rasterlatch & 0xFF) | ((value & 0x80) << 1);
                            YSCROLL = (value & 7);
                            DENset |= (DEN = (value & 0x10) == 0x10) && raster == 0x30;
                            RSEL = (value & 8) == 8;
                            if (vic_ii_cycle.id != 1) {
                                if (raster == (RSEL ? 0xFB : 0xF7))
                                    borderflipflop = gfxOFF;
                                else if (raster == (RSEL ? 0x33 : 0x37)) {
                                    if (DEN)
                                        borderflipflop = gfxON;
                                }
                            }
                            enable_eoc();
                        }

                        @Override
                        public int getByte() {
                            // Bit 7 reads back raster bit 8 rather than the written bit.
                            return ((value & 0x7F) | (raster & 0x100) >> 1);
                        }
                        
                        protected void updatereg()
                        {
                            switch (updatepos)
                            {
                                case 3: d011_3(); updatepos++; break;
                                case 4: d011_4(); updatepos++; break;
                                case 5: d011_5(); break;
                                default:
                            }
                        }
                        
                        private void d011_3()
                        {
                            // ORs CTR1 bits 5 and 6 into displaymode bits 1 and 2; clearing is
                            // left to d011_4 and d011_5.
                            setmode(displaymode | ((value >> 4) & 6));
                            bitmap = (value & 0x20) == 0x20;
                            memset();
                            mask = (value&0x40) == 0x40?0x39FF:0x3FFF;
                        }

                        private void d011_4()
                        {
                            // When bit 6 changed, clears displaymode bit 1 unless CTR1 bit 5 is
                            // set.
                            if ((bitchange&0x40)==0x40)
                                    setmode(displaymode&((value>>4&2)|0xFFFFFFFD));
                            
                        }

                        private void d011_5()
                        {
                                // Makes displaymode bits 1 and 2 equal CTR1 bits 5 and 6.
                                setmode(displaymode&((value>>4&6)|0xFFFFFFF9));
                                // When bit 5 was cleared this cycle in a mode whose low two bits
                                // are 01 and the shifter is hires, each pixel pair in gbuf becomes
                                // 00 or 11 from its high bit; pipe0 (XSCROLL 0) or pipe1 (XSCROLL
                                // 6 or 7) get the same treatment while keeping their VMLI bits.
                                if (!mcshifter && bm_hi_lo && ((displaymode & 3)==1)) {
                                    gbuf=gbuf&0xAAAA;
                                    gbuf=gbuf|(gbuf>>1);
                                    if (XSCROLL == 0) {
                                        pipe0 = (pipe0 & 0xfaa);
                                        pipe0 = pipe0 | ((pipe0 & 0xff) >> 1);
                                    }
                                    if (XSCROLL >= 6) {
                                        pipe1 = (pipe1 & 0xfaa);
                                        pipe1 = pipe1 | ((pipe1 & 0xff) >> 1);
                                    }
                                }
                                // Re-evaluates the badline against the new YSCROLL, only once
                                // DENset has latched.
                                if (DENset)
                                    badline = (raster & 7) == YSCROLL;
                            update_pending = false;
                        }
                        
                        // Commits a multicolour table switch, drops the bm_hi_lo marker, checks
                        // raster compare except in cycle 2 and turns display state on for a
                        // badline; in cycles 13-55 a badline halts the CPU and sets BA bit 3, a
                        // non-badline restarts it and clears BA_signal.
                        @Override
                        public void end_of_cycle() {
                            if (mcshifter)
                                gfxbits = mcstate;
                            bm_hi_lo = false;
                            if (d030_test_bit)
                                return;
                            if (vic_ii_cycle.id != 2 ) {
                                checkRasterMatches();
                                displaystate |= badline;
                            }
                            if (vic_ii_cycle.id > 12 && vic_ii_cycle.id < 56) {
                                if (badline) {
                                    stop_cpu();
                                    BA_signal |= 8;
                                }
                                else {
                                    start_cpu();
                                    BA_signal = 0;
                                }
                            }
                        }

                    };
                    break;

                case 0x12:
                    // Raster compare low byte; reads return the current raster's low byte, and the
                    // compare is rechecked at end of cycle so writing the current line can fire at
                    // once.
                    registers[l] = new Register("RASTER_LATCH_LO") {
                        @Override
                        public void setByte(int data) {
                            value = data;
                            rasterlatch = rasterlatch & 0x100 | data;
                            enable_eoc();
                        }

                        @Override
                        public int getByte() {
                            return raster & 0xFF;
                        }

                        @Override
                        public void end_of_cycle() {
                            checkRasterMatches();
                        }

                    };
                    break;
                case 0x13:
                    // Light pen latches, filled by trigger_lp.
                    registers[l] = new Register("LPX");
                    break;
                case 0x14:
                    registers[l] = new Register("LPY");
                    break;
                case 0x15:
                    registers[l] = spr_en;
                    break;
                case 0x16:
                    // CTR2. Only a change of bit 4 takes the pixel-timed path: setting it runs
                    // case 3 at pixel 3 then case 6 at pixel 6, clearing it runs case 4 at pixel 4
                    // then case 7 at pixel 7. Bits 6-7 read as 1, CSEL applies at once and XSCROLL
                    // waits for end of cycle.
                    registers[l] = new VICII_Register("CTR2") {
                        @Override
                        public void setByte(int data) {
                            if (((data ^ value) & 0x10) == 0x10) {
                                update_reg();
                                pixelpos=0;
                                update_pending=true;
                                updatepos = (data & 0x10) == 0x10 ? 3 : 4;
                            }
                            value = data|0xc0;
                            CSEL = (value & 8) == 8;
                            enable_eoc();
                        }

                        @Override
                        protected void updatereg()
                        {
                            switch (updatepos)
                            {
                                // Sets mode bit 0 and, for a hires shifter, copies each high bit
                                // into the low bit of its pair so pixels in flight read code 0 or
                                // 3 until the table switch at pixel 6.
                                case 3: updatepos=6; setmode(displaymode|1); if (!mcshifter) gbuf=gbuf|(gbuf>>1&0x5555); break;
                                case 4: updatepos=7; setmode(displaymode&~1); break;
                                // Switches to multicolour tables; a multicolour shifter converts
                                // the pixels behind the current one with HIRES_MC and keeps the
                                // current code, saved in mcbit, at the bottom.
                                case 6: mcstate=gfxtableMC;  
                                        if (mcshifter)
                                        {
                                            gbuf=HIRES_MC(gbuf>>2);
                                            gbuf=gbuf<<2;
                                            gbuf=gbuf|mcbit;
                                            gfxbits = mcstate;
                                        }
                                        update_pending=false;
                                        break;
                                // Back to hires tables; a multicolour shifter converts gbuf with
                                // MC_HIRES, first re-aligning it by one pair when XSCROLL is odd.
                                case 7: gfxbits=mcstate=gfxtable;                               
                                        if (mcshifter)
                                        {
                                            if ((XSCROLL&1)==1)
                                            {
                                                gbuf=MC_HIRES(gbuf<<2|(gbuf&3));
                                                gbuf=gbuf>>2;
                                            } else gbuf=MC_HIRES(gbuf);
                                        }
                                        update_pending=false;
                                }
                        }
                        
                        @Override
                        public void end_of_cycle() {
                            XSCROLL = value & 7;
                        }
                    };
                    break;

                case 0x17:
                    registers[l] = sprY_exp;
                    break;

                case 0x18:
                    registers[l] = memptr;
                    break;
                case 0x19:
                    // Interrupt flag register: writing 1 to a low bit clears that source, bits 4-6
                    // read as 1, and the CPU interrupt state is recomputed at end of cycle.
                    registers[l] = new Register("IFR") {
                        @Override
                        public void setByte(int data) {
                            value = data;
                            IFR = IFR & ~(data & 0xF);
                            enable_eoc();
                        }

                        @Override
                        public int getByte() {
                            return IFR | 0x70;
                        }

                        @Override
                        public void end_of_cycle() {
                            updateIRQ();
                        }

                    };
                    break;
                case 0x1A:
                    // Interrupt enable mask, low four bits only; upper bits read as 1.
                    registers[l] = new Register("IER") {
                        @Override
                        public void setByte(int data) {
                            value = data;
                            IER = data & 0xF;
                            enable_eoc();
                        }

                        @Override
                        public int getByte() {
                            return IER | 0xF0;
                        }

                        @Override
                        public void end_of_cycle() {
                            updateIRQ();
                        }

                    };
                    break;
                case 0x1B:
                    // Sprite-background priority; applied when the pixel count after the write
                    // reaches 5.
                    registers[l] = new VICII_Register("SPR_PRI") {
                        {
                            updatepos = 5;
                        }

                        @Override
                        public void setByte(int data) {
                            value = data;
                            update_reg();
                            pixelpos=0;
                            update_pending = true;
                        }

                        @Override
                        public void updatereg() {
                            update_pending=false;
                            for (Sprite s : sprites) s.set_priority();
                        }
                    };
                    break;
                case 0x1c:
                    registers[l] = spr_mc;
                    break;
                case 0x1d:
                    registers[l] = spr_x_expand;
                    break;
                case 0x1e:
                    registers[l] = spr_spr;
                    break;
                case 0x1f:
                    registers[l] = spr_bgd;
                    break;

                case 0x20:
                    registers[l] = border;
                    break;
                case 0x21:
                case 0x22:
                case 0x23:
                case 0x24:
                    registers[l] = background[l-0x21] = new Color("BACKGROUND_"+(l-0x21));
                    break;
                case 0x25:
                    registers[l] = MM0;
                    break;
                case 0x26:
                    registers[l] = MM1;
                    break;
                case 0x27:
                case 0x28:
                case 0x29:
                case 0x2A:
                case 0x2B:
                case 0x2C:
                case 0x2D:
                case 0x2E:
                    registers[l] = sprites[l - 0x27].sprite_color;
                    break;
                default:
                    // Unused addresses read 0xFF and ignore writes.
                    registers[l] = new Register("NOT_USED") {
                        @Override
                        public void setByte(int data) {
                            value = 0xFF;
                        }
                    };
                    registers[l].value = 0xFF;
                    break;
            }
        }

        // Shared colour cells: the per-mode arrays below hold references to them, so setcolors
        // only changes .value and pen sees it at once. Each array is indexed by the two-bit pixel
        // code.
        Simple_Color cbufcolor = new Simple_Color();
        Simple_Color cbuf8 = new Simple_Color();
        Simple_Color vbuflo = new Simple_Color();
        Simple_Color vbufhi = new Simple_Color();
        Simple_Color ecmcolor = new Simple_Color();
        Simple_Color nocolor = new Simple_Color();
        Simple_Color stm[] = { background[0].color, background[0].color,
                cbufcolor, cbufcolor };
        Simple_Color mtm[] = { background[0].color,background[1].color,background[2].color,
                cbuf8 };
        Simple_Color bmm[] = { vbuflo, vbuflo, vbufhi, vbufhi };
        Simple_Color mbm[] = { background[0].color,vbufhi, vbuflo, cbufcolor };
        Simple_Color ecm[] = { ecmcolor, ecmcolor, cbufcolor, cbufcolor };
        Simple_Color ill[] = { nocolor, nocolor, nocolor, nocolor };
        Simple_Color bor[] = { border.color, border.color, border.color,
                border.color };
        // gfxmodes is indexed by displaymode; setcolors loads the colour cells for the character
        // at pipe_VMLI just before its byte enters gbuf.
        gfxmodes[0x0] = new GFXmode(stm) {
            public void setcolors()
            {
                cbufcolor.value = cbuf[pipe_VMLI];
            }
        };
        // Colour nibble bit 3 selects the multicolour shifter per character; otherwise gfxtableMTM
        // maps set pixels to code 3, which shows the low three bits of the colour nibble.
        gfxmodes[0x01] = new GFXmode(mtm) {
            
            public void setcolors()
            {
                mcshifter=(cbuf[pipe_VMLI]&8)==8;
                cbuf8.value = (byte) (cbuf[pipe_VMLI] & 7);
                gfxbits = mcshifter?mcstate:gfxtableMTM;                
            }
        };
        gfxmodes[0x02] = new GFXmode(bmm) {
            public void setcolors()
            {
                vbuflo.value = (byte) (vbuf[pipe_VMLI] & 0x0F);
                vbufhi.value = (byte) (vbuf[pipe_VMLI] >> 4);
            }
        };
        gfxmodes[0x03] = new GFXmode(mbm) {
            public void setcolors()
            {
                vbuflo.value = (byte) (vbuf[pipe_VMLI] & 0x0F);
                vbufhi.value = (byte) (vbuf[pipe_VMLI] >> 4);
                cbufcolor.value = cbuf[pipe_VMLI];
            }
        };
        // The top two bits of the screen byte pick one of the four background registers for codes
        // 0 and 1. Example: 0xC5 selects background 3.
        gfxmodes[0x04] = new GFXmode(ecm) {
            public void setcolors()
            {
                colors[0] = colors[1] = background[vbuf[pipe_VMLI] >> 6].color;
                cbufcolor.value = cbuf[pipe_VMLI];
            }
        };
        // Modes 5-7 draw all four codes from nocolor; mode 5 still follows colour nibble bit 3 to
        // choose the shifter table.
        gfxmodes[0x05] = new GFXmode(ill){
            public void setcolors() {
                mcshifter = (cbuf[pipe_VMLI] & 8) == 8;
                gfxbits = mcshifter ? mcstate : gfxtableMTM;
            }};
        gfxmodes[0x07] = gfxmodes[0x06] = new GFXmode(ill);
        // With bit 3 set every code shows the border colour; 0x09 and 0x0D still follow the
        // multicolour flag so shifting stays in step.
        gfxmodes[0x0f] = gfxmodes[0x0e] = gfxmodes[0x0c] = gfxmodes[0x0b] = gfxmodes[0x0a] = gfxmodes[0x08] = new GFXmode(bor);
        gfxmodes[0x0d] = gfxmodes[0x09] = new GFXmode(bor) {
            public void setcolors() {
                mcshifter = (cbuf[pipe_VMLI] & 8) == 8;
                gfxbits = mcshifter ? mcstate : gfxtableMTM;
            }
        };
        borderflipflop = plot = gfxOFF;
        aec_signal= aec_rdy_t;
        // modes by drawmode: without sprites (0, 2) the lighter GFX_model runs; 1 draws graphics
        // with sprites; 3 sprites under the border; 4-7 step pixel by pixel for a pending update;
        // 8-15 add the end-of-cycle call.
        modes[0] = modes[2] = new GFX_model();
        modes[1] = new Display_mode();  //gfx drawing
        modes[3] = new Sprite_Display_mode_BorderON();
        Display_mode updatemode = new Display_mode_update();
        for (int m=0;m<4;m++) modes[m+4]=updatemode;  //updatemode
        // Runs the mode for the low three bits, then lets the last written register finish its
        // cycle, then drops bit 3.
        Display_mode updatemode_eoc = new Display_mode_update()
        {
            public void cycle()
            {
                modes[drawmode&7].cycle();
                register.end_of_cycle();
                end_eoc();
            }
        };
        for (int m=0;m<8;m++) modes[m+8]=updatemode_eoc;
        

        vic_ii_models[0] = new Model_6567(0x106, 0x40);
        vic_ii_models[1] = new Model_6567(0x107, 0x41);
        vic_ii_models[2] = new VIC_II_model(0x12F, 2, 312, 0x3f);
        // setmode must come before borderon, which ORs bit 3 into the chosen displaymode.
        setmode(0);
        borderon();
        support_cycle = default_cycle();
        set_model(2);
        switch_model_cycle.execute();
    }
    
    /**
     * Flags drawmode bit 3 so this cycle ends with register.end_of_cycle().
     */
    public void enable_eoc()
    {
        mode=modes[drawmode|=8];
    }
    private void end_eoc()
    {
        mode=modes[drawmode&=0xFFFFFFF7];
    }

    protected Support_Cycle default_cycle()
    {
        return new Support_Cycle() {
            public void execute()
            {
                mode.cycle();
            }
        };
    }
    
    /**
     * True when the current cycle id is 12 to 16.
     */
    public boolean refresh_dram()
    {
        return vic_ii_cycle.refresh_dram;
    }
    
    private void spriteon() {
         mode=modes[drawmode|=1];
    }

    /**
     * Selects the border entry of gfxmodes, so every pixel code shows the border colour, and sets
     * drawmode bit 1.
     */
    private void borderon() {
        gfxmode = gfxmodes[displaymode |= 8];
        pen = gfxmode.colors;
        mode=modes[drawmode|=2];
    }

    /**
     * Reloads colours before drawing, because character colours may have changed while the border
     * was shown.
     */
    private void borderoff() {
        gfxmode = gfxmodes[displaymode &= 0xFFFFFFF7];
        gfxmode.setcolors();
        pen = gfxmode.colors;
        mode=modes[drawmode&=0xFFFFFFFD];
    }
    
    private void update_reg() {
        mode=modes[drawmode|=4];
   }

    private void end_update() {
        mode=modes[drawmode&=0xFFFFFFFB];
    } 
    
    /**
     * Acts only when the low three mode bits change, so bit 3 alone never rebuilds the palette;
     * entering a mode with low bits 11 forces the multicolour shifter on.
     */
    private void setmode(int m) {
        if ((m&7) != (displaymode&7))
        {
        displaymode= m;
        gfxmode=gfxmodes[displaymode];
        gfxmode.setcolors();
        pen = gfxmode.colors;
        mcshifter |= (displaymode & 3) == 3;
    }
    }

    /**
     * The written register is kept in register, so the update and end-of-cycle modes act on the
     * last one written this cycle.
     */
    public void setByte(int address, int data) {
        register = registers[address & 0x3F];
        viciibus = data;
        register.setByte(data);
    }

    @Override
    public int getcycle() {
        // Cycle 1 is reported as the last cycle of the line. Example with 63 cycles: id 1 gives
        // 63, id 2 gives 1.
        return (vic_ii_cycle.id==1?model.cycles_per_line:vic_ii_cycle.id - 1);
    }

    /**
     * Starts DMA for enabled sprites whose Y equals the raster's low byte and that are not yet
     * fetching; their flipflop bit is set so MCBASE advances from the first line.
     */
    private void dma_on() {
        final int new_dma = (spr_en.value & ypos[raster & 0xff]) & ~DMA;
        flipflop |= new_dma;
        DMA |= new_dma;
        spriteon();
    }

    /**
     * Stops the CPU clock and switches to the RDY-low handler; the CPU keeps AEC until a later
     * shift_BA takes it away.
     */
    void stop_cpu() {
        if (allow_bus_control) {
            cpu.clock_cycle.stop();
            aec_signal=aec_rdy_f;
        }
    }


    void start_cpu() {
        cpu.clock_cycle.start();
        cpu.AEC=true;
        aec_signal= aec_rdy_t;
    }

    public int getByte(int address) {
        return viciibus = registers[address & 0x3F].getByte();
    }

    public String memptr_status() {
        return hex(4, VM) + " " + hex(4, CharBase);
    }
    
    /**
     * In display state the c-access runs through aec_signal, the g-address is CharBase | (VC or
     * screen code) << 3 within mask, and VC advances within 10 bits; in idle state the address is
     * mask. Example: CharBase 0x1002 and screen code 0x41 give 0x120A.
     */
    private void fetchG_C_start()
    {
        if (displaystate)
        {
            aec_signal.get_c();
            AB=(CharBase | (bitmap ? VC : vbuf[VMLI]) << 3) & mask;
            // In the cycle CTR1 bit 5 is cleared, a bitmap address with bit 12 clear takes bits
            // 8-13 from the text-mode address when that one has bit 12 set.
            if (bm_hi_lo)
            {
                int to = ((memptr.value&0xe) << 10) | (vbuf[VMLI] << 3);
                if (((AB&0x1000)==0)&&((to&0x1000)==0x1000))
                    AB=(AB&0xc0ff | to&0x3f00) & mask;
            }
            VC++;
            VC &= 0x3FF;
        } else AB = mask;        
        memory.bank.getGFXByte();
    }
    
    private void idle()
    {
        AB=0x3FFF;
        memory.bank.getGFXByte();
    }

    /**
     * Graphics base from memptr: bitmap mode uses only bit 3, text mode bits 1-3, shifted left 10.
     * Example: 0x14 gives 0x1000 in text mode and 0 in bitmap mode.
     */
    private void memset()
    {
        CB=(memptr.value & (bitmap?8:14)) << 10;
        CharBase=CB|RC;
    }
    
    /**
     * Clears every register, points the pending-register field at the unused slot 0x3F, then runs
     * cycles until raster returns to 0.
     */
    public void reset() {
        for (final Register r : registers) {
            r.write(0);
        }
        spritecol = 0;
        register = registers[0x3F];
        while (raster != 0) support_cycle.execute();

    }

    /**
     * One pixel of sprite work: start sprites whose X equals x, shift the active ones, record
     * sprite-sprite collisions, then advance the X-expansion and multicolour gates and x.
     */
    private void process() {
        for (Sprite s : processGFX[start_sprite_shift].sprites) {
            s.processbitsstart();
        }
        // spr_x_expand.shifter marks sprites allowed to shift on this pixel; an X-expanded sprite
        // is allowed only every other pixel.
        if (spr_x_expand.shifter>0)
        {
            for (Sprite s : processGFX[spr_x_expand.shifter].sprites) {
                s.processbits();
            }
            spr_spr.value |= SSCollision[spritecol];
            // The multicolour gate toggles only for sprites that shifted, so a multicolour sprite
            // picks a new colour every second shift.
            spr_mc.shift(spr_x_expand.shifter);
        }
        spr_x_expand.shift(Xshift);        
        x++;
    }

    /**
     * Recomputes bit 7 from IER & IFR and sets the CPU interrupt state to match; does nothing
     * while the test bit is set.
     */
    private void updateIRQ() {
        if (d030_test_bit) return;
        if ((IER & IFR) != 0) {
            IFR |= 0x80;
            cpu.IRQ.clearstate(IRQnumber);
        } else {
            IFR &= 0x7F;
            cpu.IRQ.setstate(IRQnumber);
        }
    }

    /**
     * Latches the source in IFR; the CPU state changes only when that source is enabled, and it is
     * never released here.
     */
    private void triggerIRQ(int mask) {
        if (d030_test_bit) return;
        IFR |= mask;
        if ((IER & mask) == mask) {
            IFR |= 0x80;
            cpu.IRQ.clearstate(IRQnumber);
        }
    }

    private void checkRasterMatches() {
        if (raster == rasterlatch) {
            if (rastercantrigger) {
                rastercantrigger = false;
                triggerIRQ(0x01);
            }
        } else
            rastercantrigger = true;
    }

    /**
     * Fires at most once per frame (v_blank_cycle re-arms it) and latches the halved X of the next
     * cycle with bit 0 set, plus the raster low byte. Example: in cycle 1, spriteX[2] is 400, so
     * LPX reads 201.
     */
    public void trigger_lp() {
        if (lp_can_trigger) {
            triggerIRQ(0x08);
            lp_can_trigger = false;
            registers[0x13].value = (spriteX[vic_ii_cycle.id==model.cycles_per_line?1:vic_ii_cycle.id+1] >> 1)|0x01;
            registers[0x14].value = raster & 0xFF;
        }
    }

    // converts multicolor pixel pairs back to the hires bit layout
    private int MC_HIRES(int value) {
        value &= 0xCCCC;
        value |= value >> 2 & 0x2222;
        value &= 0x7777;
        value |= value << 1 & 0x8888;
        value &= 0xAAAA;
        return value;
    }

    // converts hires pixel bits to the multicolor pixel pair layout
    private int HIRES_MC(int value) {
        value &= 0xAAAA;
        value >>= 1;
        value |= value << 3 & 0x8888;
        value &= 0xCCCC;
        value |= value >> 2;
        return value;
    }

    /**
     * Each field is assigned the result of snapshot(...). Registers come first, then the chip runs
     * until raster and cycle match the stored beam position, and only then is internal state
     * assigned, so those cycles cannot overwrite it.
     */
    @Override
    public void snapshot() {
        for (int l = 0; l <= 0x2E; l++)
            registers[l].write(snapshot(BYTE, registers[l].value));
        int loadcycle = snapshot(BYTE, vic_ii_cycle.id);
        // A cycle outside 1..cycles_per_line becomes the last cycle and a raster past the frame
        // the last line, so the loop below can end.
        if (loadcycle > model.cycles_per_line || loadcycle < 1)
            loadcycle = model.cycles_per_line;
        int loadraster = snapshot(WORD, raster);
        if (loadraster >= model.lines_per_screen)
            loadraster = model.lines_per_screen - 1;
        // run the chip until it reaches the stored beam position
        while (raster != loadraster || vic_ii_cycle.id != loadcycle)
            support_cycle.execute();
        IFR = snapshot(BYTE, IFR);
        for (int l = 1; l <= 40; l++)
            vbuf[l] = snapshot(BYTE, vbuf[l]);
        for (int l = 1; l <= 40; l++)
            cbuf[l] = (byte) snapshot(BYTE, cbuf[l]);
        pipe1 = snapshot(BYTE, pipe1);
        DENset = snapshot(BYTE, DENset ? 1 : 0) == 1;
        spr_spr.value = snapshot(BYTE, spr_spr.value);
        spr_bgd.value = snapshot(BYTE, spr_bgd.value);
        VCBASE = snapshot(WORD, VCBASE);
        VC = snapshot(WORD, VC);
        RC = snapshot(BYTE, RC);
        VMLI = snapshot(BYTE, VMLI);
        badline = snapshot(BYTE, badline ? 1 : 0) == 1;
        snapshot(WORD, registers[0x13].value);
        snapshot(WORD, registers[0x14].value);
        DMA = snapshot(BYTE, DMA);
        snapshot(colorram);
        for (int s = 0; s < 8; s++) {
            sprites[s].data = snapshot(DWORD, sprites[s].data);
            sprites[s].MC = snapshot(BYTE, sprites[s].MC);
            sprites[s].MCBASE = snapshot(BYTE, sprites[s].MCBASE);
            // Only the pointer's block number is stored; it is shifted back to an address.
            sprites[s].PTR = snapshot(BYTE, sprites[s].PTR >> 6) << 6;
        }
        updateIRQ();
        end_update();
    }

    /**
     * Builds a YUV entry for each of the 16 colours: luma from lumas scaled by con and clamped to
     * 255, chroma of length sat rotated by angle, or none when the angle index is 0. Example:
     * colour 1 has luma 32, 32 * 256 / 32.5 * 1.2 ≈ 302.5, clamped to 255.
     */
    @Override
    protected boolean internal_colors() {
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
        float phase = 0.0f;
        float odd = 22.5f;
        float scanshade = 0.33333334f;
        float sub = 64.0f;
        float contrastBoost = 0.2f;
        boolean invert = false;
        internal_colors = new int[16][3];
        // With the fixed settings above, con = 100/100 + 0.2 = 1.2 and sat = 50/1.25 = 40.
        double con = contrast / 100.0 + contrastBoost;
        double sat = saturation / 1.25;
        int bri = brightness - 50;
        int[] lumas = new int[16];
        if (earlyLuma) {
            lumas[0] = 0;
            lumas[1] = 32;
            lumas[2] = 8;
            lumas[3] = 24;
            lumas[4] = 16;
            lumas[5] = lumas[4];
            lumas[6] = lumas[2];
            lumas[7] = lumas[3];
            lumas[8] = lumas[4];
            lumas[9] = lumas[2];
            lumas[10] = lumas[4];
            lumas[11] = lumas[2];
            lumas[12] = lumas[4];
            lumas[13] = lumas[3];
            lumas[14] = lumas[4];
            lumas[15] = lumas[3];
        } else {
            lumas[0] = 0;
            lumas[1] = 32;
            lumas[2] = 10;
            lumas[3] = 20;
            lumas[4] = 12;
            lumas[5] = 16;
            lumas[6] = 8;
            lumas[7] = 24;
            lumas[8] = lumas[4];
            lumas[9] = lumas[6];
            lumas[10] = lumas[5];
            lumas[11] = lumas[2];
            lumas[12] = 15;
            lumas[13] = lumas[7];
            lumas[14] = lumas[12];
            lumas[15] = lumas[3];
        }
        int[] angles = new int[16];
        angles[0] = 0;
        angles[1] = 0;
        angles[2] = 4;
        angles[3] = 12;
        angles[4] = 2;
        angles[5] = 10;
        angles[6] = 15;
        angles[7] = 7;
        angles[8] = 5;
        angles[9] = 6;
        angles[10] = angles[2];
        angles[11] = 0;
        angles[12] = 0;
        angles[13] = angles[5];
        angles[14] = angles[6];
        angles[15] = 0;
        for (int i = 0; i < 16; i++) {
            resultyuv[i][0] = Math.min(luma(lumas[i]) * con, 255.0);
            if (angles[i] == 0) {
                resultyuv[i][1] = resultyuv[i][2] = 0.0;
            } else {
                resultyuv[i][1] = sat * Math.cos(angle(angles[i], phase)) * con;
                resultyuv[i][2] = sat * Math.sin(angle(angles[i], phase)) * (invert ? -1 : 1) * con;
            }
        }
        return true;
    }

    /**
     * Angle index in steps of 22.5 degrees, plus half a step and the phase, in radians. Example:
     * index 4 with phase 0 is 101.25 degrees.
     */
    private double angle(double input, double phs) {
        double factor = 22.5;
        double degree = Math.PI / 180.0;
        double rotate = factor / 2.0 + phs;
        return (input * factor + rotate) * degree;
    }

    private double luma(double input) {
        return input * 256.0 / 32.5;
    }

    @Override
    public String get_name() {
        return "vicii";
    }

    @Override
    protected void switch_model() {
        model = vic_ii_model = vic_ii_models[model_number];
        vic_ii_model.init();
        if (active)
            video_out.default_screen();
        pixels = model.pixel_buffers[0];
        cpu.clock_signal.adjust_clocks.execute();
    }

    public boolean is_valid_cycle() {
        return true;
    }

    private class GFXmode {

        public final Simple_Color[] colors;

        public GFXmode(Simple_Color[] c) {
            colors = c;
        }
        
        public void setcolors(){}
    }

    /**
     * Sprite register whose write applies when the pixel count reaches 6; shifter holds per-sprite
     * gate bits advanced by shift().
     */
    private class Sprite_Register extends VICII_Register {

        int new_value;
        private int shifter;
        
        public Sprite_Register(String name)
        {
            super(name);
            updatepos=6;
        }
        
        public void setByte(int data)
        {
            new_value=data;
            update_reg();
            pixelpos=0;
            update_pending=true;
        }
        
        public void updatereg(){
            update_pending = false;
            // For sprites already shifting, a changed bit does not restart the gate: shifter takes
            // the old register bit for them, then the new value is stored.
            final int changed_bits = ((value ^ new_value) & Xshift);
            shifter = (shifter & ~changed_bits) | (changed_bits & value);
            value = new_value;
        }
        
        public void shift(int mask)
        {
            // Toggles gate bits in mask where the register bit is set or the gate is 0. Example:
            // with the register bit 0 a gate of 0 turns 1 and then stays 1; with it 1 the gate
            // alternates on each call.
            shifter^=(value|~shifter)&mask;
        }
    }

    /**
     * Register applied after a pixel delay: subclass setByte zeroes pixelpos and
     * Display_mode_update calls update() once per pixel, so updatereg runs when the count reaches
     * updatepos.
     */
    private class VICII_Register extends Register {

        public int pixelpos;
        public int updatepos;

        public VICII_Register(String name)
        {
            super(name);
        }

        void updatereg(){}

        @Override
        public void update()
        {
            if (pixelpos++ == updatepos)
                updatereg();
        }
    }

    protected class VIC_II_cycle extends Support_Cycle {

        final int id;
        final boolean refresh_dram;
        
        public VIC_II_cycle(int id)
        {
            this.id=id;
            this.refresh_dram=id>11&&id<17;
        }
    }

    /**
     * Pixel strategy while the vertical border is open: draws gbuf through drawGFX7 and opens
     * (enable, CSELstart) or closes (CSELend0, CSELend1) the side border at CSEL-dependent pixels.
     */
    private class GFX extends Pixels {

        @Override
        public void enable() {
            if (CSEL)
                borderoff();
        }
        
        /**
         * With CSEL clear the border opens after seven pixels of this cycle; with CSEL set
         * enable() already opened it at the start of cycle 17.
         */
        @Override
        public void CSELstart()
        {
            mode.drawGFX7();
            if (!CSEL) borderoff();
            mode.getprocessGFX(1);
        }

        @Override
        public void gfx0_7() {
            mode.drawGFX7();
            mode.getprocessGFX(1);            
        }

        /**
         * With CSEL clear the border closes after seven pixels of cycle 0x38; with CSEL set idle2
         * closes it after cycle 0x39 has drawn.
         */
        @Override
        public void CSELend0()
        {
            mode.drawGFX7();
            if (!CSEL) borderon();
            mode.getprocessGFX(1);
        }

        /**
         * Flushes eight more pixels of gbuf and switches plot back to gfxOFF until the next line's
         * start_screen.
         */
        @Override
        public void CSELend1()
        {
            mode.getprocessGFX(8);
            plot=gfxOFF;
        }

        /**
         * Moves the previous fetch to pipe1 and stores this one, tagged with its VMLI in bits 8
         * and up, in pipe0.
         */
        @Override
        public void updateGFXpipe() {
            pipe1 = pipe0;
            pipe0 = memory.data;
            if (displaystate) {
                pipe0 |= VMLI << 8;
                VMLI++;
            }            
        }
    }

    /**
     * Pixel strategy while the vertical border is closed: no graphics shifting, only background or
     * border colour, but VMLI still advances in display state.
     */
    private class Pixels {

        public Pixels() {
        }

        public void enable() {
        }
        
        public void gfx0_7() {
            mode.pixel8();                   
        }

        public void CSELstart()
        {
            mode.pixel8();
        }

        public void CSELend0()
        {
            mode.pixel(7);
            if (!CSEL) borderon();
            mode.pixel(1);
        }

        public void CSELend1()
        {
            mode.pixel8();
        }

        public void updateGFXpipe() {
            if (displaystate) {
                VMLI++;
            }
        }

    }


    /**
     * Collision register: writes are ignored; a read returns the bits and, at end of cycle, clears
     * them and re-arms the interrupt.
     */
    private class SpriteCollision extends Register {
        public SpriteCollision(String name) {
            super(name);
        }

        public void setByte(int data) {
        }

        public boolean can_trigger;
        
        public int getByte() {
            register = this;
            enable_eoc();
            return value;
        }

        public void end_of_cycle() {
            value = 0;
            can_trigger=true;
        }
    }

    /**
     * Colour register: reads return the nibble with the upper bits set, and the new colour reaches
     * color on the next pixel, through update().
     */
    private class Color extends Register {

        public Color(String name) {
            super(name);
        }
        public final Simple_Color color = new Simple_Color();

        @Override
        public void setByte(int data) {
            value = (data | 0xF0);
            update_reg();
            if (grey_dot)
                color.value = 0x0F;
            update_pending=true;
        }

        @Override
        public void update() {
            if (update_pending) {
                update_pending = false;
                color.value = (byte) (value & 0x0F);
            }
        }
    }
    
    private class Model_6567 extends VIC_II_model {

        public Model_6567(int lines,int cycles)
            {
                super(0x11, 3, lines, cycles);
            }
            
        protected int[] default_screen() {
            return new int[]{94, 396, 0x07, 247};
        }

        protected int[] vice_default_screen() {
            return new int[]{96, 384, 7, 247};
        }
            
        public int get_frequency() {
            return 1022727;
        }
            
        /**
         * Sprite 0's pointer is fetched and sprite display checked between two four-pixel halves;
         * bit 0 is masked out of start_sprite_shift.
         */
        void check_spr_display()
        {
            sprdisplay |= spr_en.value & ypos[raster & 0xFF];
            sprdisplay &= DMA;
            sprites[0].PTR();
            mode.pixel(4);
            start_sprite_shift = sprdisplay & xpos[352]&0xFE;
            if ((spriteready|=sprdisplay)!=0)
                spriteon();
            mode.pixel(4);
            aec_signal.shift_BA();
        }
        
        /**
         * Tail of the line from cycle 55: graphics fetch, two idle cycles with sprite DMA checks,
         * VC/RC update, sprite display check, then sprite DMA for sprite 0.
         */
        protected VIC_II_cycle model_cycles()
        {
            final VIC_II_cycle start_sprite_dma=new sprite_dma_0_1(0x3C,0);
            final VIC_II_cycle check_spr_display=new VIC_II_cycle(0x3B) {
                
                public void execute() {                    
                    Model_6567.this.check_spr_display();
                    vic_ii_cycle=start_sprite_dma;
                }
            };

            final VIC_II_cycle vc_vc_base=new VIC_II_cycle(0x3A) {
                
                public void execute() {
                    idle();
                    VC_BASE_VC();
                    vic_ii_cycle=check_spr_display;
                }
            };
            
            final VIC_II_cycle idle2=new VIC_II_cycle(0x39) {
                
                public void execute() {
                    idle();                    
                    plot.gfx0_7();
                    pipe1=pipe0;
                    if (CSEL) borderon();
                    mobcheckDMA_2();
                    vic_ii_cycle=vc_vc_base;
                }
            };

            final VIC_II_cycle idle1=new VIC_II_cycle(0x38) {
                
                public void execute() {
                    idle();
                    plot.CSELend0();
                    pipe1=pipe0;
                    pipe0=pipe0&0xFF00;
                    mobcheckDMA();
                    vic_ii_cycle=idle2;
                }
            };
            
            return new VIC_II_cycle(55){
                public void execute()
                {
                    fetchG_C_start();
                    plot.gfx0_7();
                    plot.updateGFXpipe();
                    // Restarts the CPU here if its ready line is low.
                    if (!cpu.data_bus.RDY)
                    {
                    cpu.clock_cycle.start();
                    cpu.AEC=true;
                    aec_signal= aec_rdy_t;
                }
                    vic_ii_cycle=idle1;
                }
            };
}
        
        /**
         * With 64 cycles the base ending is used; otherwise an extra refresh cycle follows sprite
         * 7's last DMA before refresh2.
         */
        protected VIC_II_cycle sprite_dma_2_final(int id)
        {
            if (cycles_per_line==64) return super.sprite_dma_2_final(id);
            final VIC_II_cycle refresh1=new VIC_II_cycle(id+1) {
                
                public void execute() {
                    aec_rdy_t.refreshDRAM();
                    mode.pixel8();
                    vic_ii_cycle=refresh2;
                }
            };
            return new VIC_II_cycle(id) {
                
                public void execute() {
                    mode.pixel(2);
                    sprites[7].xshiftOFF();
                    mode.pixel(5);
                    sprites[7].haltbitOFF();
                    sprites[7].DMA2();                    
                    mode.pixel(1);
                    idle();
                    vic_ii_cycle=refresh1;
                }
            };
        }
    }
    
    /**
     * Model data plus its cycle ring: the constructor links cycles 12 to 19, Fetch_g_c links the
     * graphics cycles up to 0x36, and model_cycles with the sprite DMA classes close the ring back
     * to refresh2.
     */
    class VIC_II_model extends Video_chip_model {

        private final int start_of_v_sync;
        private final int end_of_v_sync;
        private final int v_sync_size;
        private VIC_II_cycle start_of_cycles;
        private final boolean PAL;
        private final int[] raster_compare;
        final VIC_II_cycle refresh2;
        
        public VIC_II_model(int start_of_v_sync, int v_sync_size, int lines_per_screen,int cycles_per_line) {
            super(lines_per_screen, cycles_per_line,8);
        
        this.start_of_v_sync = start_of_v_sync;
        this.v_sync_size = v_sync_size;
        // Sync ends one line after the window. Example: 0x12F + 2 + 1 = 0x132.
        end_of_v_sync = start_of_v_sync + v_sync_size + 1;
        // Lines update_raster acts on, in the order it expects them; the last entry wraps the
        // frame.
        raster_compare=new int[] {0x30,0x33,0x37,0xF7,0xF8,0xFB,lines_per_screen};
        // More than 0x122 lines counts as PAL timing: 312 does, 0x106 and 0x107 do not.
        PAL=lines_per_screen>0x122;
            VIC_II_cycle fetch_g_c = new Fetch_g_c(0x13);
            final VIC_II_cycle c_sel_start = new VIC_II_cycle(0x12) {
                
                public void execute() {
                    fetchG_C_start();
                    plot.CSELstart();
                    plot.updateGFXpipe();
                    vic_ii_cycle=fetch_g_c;
                }
            };

            // Cycle 17: picks the border strategy for this line and lets it open the side border
            // if CSEL is set.
            final VIC_II_cycle start_screen = new VIC_II_cycle(0x11) {

                public void execute() {
                    fetchG_C_start();
                    mode.pixel8();
                    borderflipflop.updateGFXpipe();
                    plot = borderflipflop;
                    plot.enable();
                    vic_ii_cycle = c_sel_start;
                }

            };

            // Cycle 16: sprites with their flipflop bit set move MC into MCBASE, ending DMA for
            // any that reached 63.
            final VIC_II_cycle update_mc_base = new VIC_II_cycle(0x10) {
                public void execute() {
                    fetchG_C_start();
                    mode.pixel8();
                    borderflipflop.updateGFXpipe();
                    for (Sprite s : processGFX[flipflop].sprites)
                        s.MCBASE_MC();                        
                    vic_ii_cycle = start_screen;
                }
            };

            final VIC_II_cycle refresh5 = new VIC_II_cycle(0x0F) {

                public void execute() {
                    aec_signal.refreshDRAM();
                    mode.pixel8();
                    vic_ii_cycle = update_mc_base;
                }
            };

            // Cycle 14: restarts VC from VCBASE and VMLI at 1; on a badline the row counter
            // restarts too.
            final VIC_II_cycle refresh4 = new VIC_II_cycle(0x0E) {
                public void execute() {
                    aec_signal.refreshDRAM();
                    mode.pixel8();
                    VC = VCBASE;
                    VMLI = 1;
                    if (badline) {
                        RC = 0;
                        CharBase = CB;
                    }
                    vic_ii_cycle = refresh5;
                }
            };

            final VIC_II_cycle refresh3 = new VIC_II_cycle(0x0D) {

                public void execute() {
                    aec_signal.refreshDRAM();
                    mode.pixel8();
                    vic_ii_cycle = refresh4;
                }
            };
            
            // Cycle 12: on a badline the CPU is halted and BA bit 3 set ahead of the c-accesses.
            refresh2 = new VIC_II_cycle(0x0C) {
                public void execute() {
                    aec_rdy_t.refreshDRAM();
                    mode.pixel8();
                    if (badline) {
                        stop_cpu();
                        BA_signal |= 8;
                    }
                    vic_ii_cycle = refresh3;
                }
            };

        }

        /**
         * One graphics fetch cycle; constructing it for 0x13 recursively builds the nodes up to
         * 0x36 and then the model's tail.
         */
        private class Fetch_g_c extends VIC_II_cycle {

            private final VIC_II_cycle next;

            public Fetch_g_c(int id) {
                super(id);
                next = id<0x36?new Fetch_g_c(++id):model_cycles();
            }

            public void execute() {
                fetchG_C_start();
                plot.gfx0_7();
                plot.updateGFXpipe();
                vic_ii_cycle = next;
            }
        }

        /**
         * Sprite DMA step for the first two data bytes, built alternately with sprite_dma_2 at
         * consecutive ids; where the id equals cycles_per_line, the successor is a Start_Of_Line
         * node and is also stored as start_of_cycles.
         */
        class sprite_dma_0_1 extends VIC_II_cycle {
            private final VIC_II_cycle next;
            private final Sprite sprite;
            
            public sprite_dma_0_1(int id,int sprite) {
                super(id);
                this.sprite=sprites[sprite];
                if (id++==cycles_per_line)
                {
                    start_of_cycles=next=new Start_Of_Line(new sprite_dma_2(1,sprite));
                } else
                next = sprite == 7 ? sprite_dma_2_final(id) : new sprite_dma_2(id, sprite);
            }

            public void execute() {
                mode.pixel(2);
                sprite.haltbitON();
                mode.pixel(5);
                sprite.DMA0_1();
                vic_ii_cycle = next;
            }
        }

        /**
         * Last data byte of one sprite, then the pointer fetch of the next.
         */
        class sprite_dma_2 extends VIC_II_cycle {

            private final VIC_II_cycle next;
            private final Sprite sprite;
            private final Sprite next_sprite;
            
            public sprite_dma_2(int id,int sprite) {
                super(id);
                this.sprite=sprites[sprite];
                next_sprite=sprites[(++sprite)];
                if (id++==cycles_per_line)
                {
                    start_of_cycles=next=new Start_Of_Line(new sprite_dma_0_1(1,sprite));
                } else
                next=new sprite_dma_0_1(id,sprite);
            }
            
            public void execute() {
                mode.pixel(2);
                sprite.xshiftOFF();
                mode.pixel(5);
                sprite.haltbitOFF();
                sprite.DMA2();
                mode.pixel(1);
                next_sprite.PTR();               
                vic_ii_cycle = next;
            }
        }

        VIC_II_cycle sprite_dma_2_final(int id)
        {
            return new VIC_II_cycle(id) {

                public void execute() {
                    mode.pixel(2);
                    sprites[7].xshiftOFF();
                    mode.pixel(5);
                    sprites[7].haltbitOFF();
                    sprites[7].DMA2();
                    mode.pixel(1);
                    aec_rdy_t.refreshDRAM();
                    vic_ii_cycle = refresh2;
                }
            };

        }

        /**
         * Cycle 1: runs the sprite DMA step for that slot, then advances the raster.
         */
        class Start_Of_Line extends VIC_II_cycle {
            final VIC_II_cycle dma_cycle;
            
            public Start_Of_Line(VIC_II_cycle dma_cycle)
            {
                super(1);
                this.dma_cycle=dma_cycle;
            }
            
            public void execute() {
                dma_cycle.execute();
                update_raster();
            }
        }
        
        /**
         * Visible window by border_mode; mode 1 returns the whole line and frame.
         */
        public int[] get_screen_dimensions() {
        switch (border_mode) {
            case 0:
                return default_screen();
            case 1:
                return new int[]{0, cycles_per_line * pixels_per_cycle, 0, lines_per_screen};
            case 2:
                return vice_default_screen();
            default:
                return default_screen();
        }
    }
    
        protected int[] default_screen(){
            return new int[]{94, 389, 28, 270};
        }
        
        int[] vice_default_screen(){
            return new int[]{96, 384, 22, 272};
        }

        public int get_frequency() {
            return 985248;
        }

        /**
         * Restarts the ring at the line-start node with raster, pos and compare index 0.
         */
        public void init() {
            vic_ii_cycle=start_of_cycles;
            pos=raster=rastercomparecount=0;
            if (active)
            cpu.clock_signal.PAL = PAL;
            sync_count = v_sync_size;
        }
        
        /**
         * First sprite DMA check: loads BA_signal from ba_signal[DMA], halting the CPU if its low
         * nibble is set and releasing it otherwise.
         */
        void mobcheckDMA()
        {
            if ((spr_en.value&ypos[raster&0xff]&~DMA)!=0)
                dma_on();
            BA_signal=ba_signal[DMA];
            if ((BA_signal&0x0F)!=0)
                stop_cpu();
            else if (!cpu.data_bus.RDY)
            {
                cpu.clock_cycle.start();
                cpu.AEC=true;
                aec_signal= aec_rdy_t;
            }
        }
        
        /**
         * Second DMA check: only newly started DMA changes BA_signal (without bit 2); Y-expanded
         * sprites in DMA toggle their flipflop.
         */
        void mobcheckDMA_2()
        {
            if ((spr_en.value&ypos[raster&0xff]&~DMA)!=0)
            {
                dma_on();
                BA_signal|=ba_signal[DMA]&(~4);
                if ((BA_signal&0x0F)!=0)
                    stop_cpu();
            }
            flipflop ^= DMA&sprY_exp.value;
        }

        /**
         * Advances the raster. An exact match with the next raster_compare entry latches DENset,
         * opens or closes the vertical border, ends badlines, or at lines_per_screen backs raster
         * off by one and schedules v_blank_cycle to restart at 0.
         */
        public void update_raster() {
            if ((++raster)==raster_compare[rastercomparecount])
            {
                switch (rastercomparecount++)
                {
                case 0: DENset = DEN; break;
                case 1: if (DEN && RSEL) borderflipflop = gfxON; break;                    
                case 2: if (DEN && !RSEL) borderflipflop = gfxON; break;                    
                case 3: if (!RSEL) borderflipflop = gfxOFF; break;                    
                case 4: badline = DENset = false; break;                   
                case 5: if (RSEL) borderflipflop = gfxOFF;  break;
                case 6: rastercomparecount = 0;  
                        raster--;
                        schedule_cycle(v_blank_cycle);
                        default:
                }
            }
            // Lines inside the sync window are counted; on the line after it the count decides
            // interlace and the frame is finished and painted.
            if (!d030_test_bit) {
            if (raster >= start_of_v_sync && raster < end_of_v_sync) {
                sync_count++;
            } else if (raster == end_of_v_sync && sync_count >= 1) {
                // While interlaced, a count of 1 after one of 2 or more marks an odd field and the
                // reverse an even one; other patterns count up interlace_count and leave interlace
                // once it passes 2. A count of exactly 1 outside interlace turns it on.
                if (interlace_on) {
                    if (active && sync_count == 1 && last_sync_count >= 2) {
                        video_out.odd_line = true;
                    } else if (active && sync_count >= 2 && last_sync_count == 1) {
                        video_out.odd_line = false;
                    } else {
                        if (interlace_count++ > 2) {
                            interlace_on = false;
                            if (active) {
                                video_out.interlace_mode(false);
                            }
                        }
                    }
                    last_sync_count = sync_count;
                } else if (sync_count == 1) {
                    last_sync_count = 1;
                    interlace_on = true;
                    if (active) {
                        video_out.interlace_mode(true);
                    }
                    interlace_count = 0;
                }
                if (invert_colors)
                {
                invert_colors=false;
                for (int i=reverse_start;i<pos;i++)
                {
                        pixels[i] |= 0x10;
                        reverse_start=0;
                }
                }

                // Blanks the rest of the buffer so a short frame leaves no stale pixels.
                while (pos < pixels.length) {
                    pixels[pos++] = 0;
                }
                paintscreen();
                additional_scanlines=0;
            }
        }

            if (raster==end_of_v_sync) sync_count=0;
            // Past the buffer, pos backs up one line; after more than max_raster_overflow such
            // lines the frame is painted anyway.
            if (pos>=pixels.length)
            {
                pos=pos-model.cycles_per_line*model.pixels_per_cycle;
                additional_scanlines++;
            }
            if (additional_scanlines>max_raster_overflow)
            {
                paintscreen();
                additional_scanlines=0;
                System.out.println("FORCED REDRAW!! "+additional_scanlines);
            }
            checkRasterMatches();
            // Badline for the new line: raster low three bits equal YSCROLL once DENset is
            // latched; a badline also switches display state on.
            displaystate|=DENset&&(badline = (raster & 7) == YSCROLL);
            gbuf=0;
        }
                
        /**
         * Runs after the last line: raster, VCBASE and the refresh counter restart and the light
         * pen is re-armed.
         */
        private final Integrated_Circuit.Support_Cycle_update v_blank_cycle = register_support_cycle(new Support_Cycle() {
            public void execute() {
                lp_can_trigger = true;
                raster = 0;
                VCBASE = 0;
                checkRasterMatches();
                ref=0x3FFF;
            }
        });

        private int interlace_count;

        private int last_sync_count;

        /**
         * Cycle 0x3B: updates sprdisplay, starts sprite 0's DMA with bit 0 masked out of
         * start_sprite_shift, and turns sprite drawing on if any sprite is ready.
         */
        void check_spr_display() {
            sprdisplay |= spr_en.value & ypos[raster & 0xff];
            sprdisplay &= DMA;
            mode.pixel(2);
            sprites[0].haltbitON();
            mode.pixel(1);
            start_sprite_shift = (sprdisplay & xpos[352]) & 0xFE;
            mode.pixel(4);
            if ((spriteready |= sprdisplay) != 0) {
                spriteon();
            }
            sprites[0].DMA0_1();
        }

        /**
         * Cycle 0x3A: after row 7, VCBASE takes VC and the row restarts on a badline or display
         * goes idle; otherwise RC advances in display state.
         */
        void VC_BASE_VC() {
            viciibus = 0xFF;
            plot.CSELend1();
            if (RC == 7) {
                VCBASE = VC;
                if (badline) {
                    RC = 0;
                    CharBase = CB;
                } else
                    displaystate = false;
            } else if (displaystate)
                CharBase = CB | ++RC;
            aec_signal.shift_BA();
        }

        /**
         * Base model's tail from cycle 0x37; it starts sprite DMA at 0x3C with sprite_dma_2 where
         * Model_6567 uses sprite_dma_0_1.
         */
        VIC_II_cycle model_cycles() {
            final VIC_II_cycle start_sprite_dma = new sprite_dma_2(0x3c, 0);
            final VIC_II_cycle check_spr_display = new VIC_II_cycle(0x3B) {
                public void execute() {
                    VIC_II_model.this.check_spr_display();
                    vic_ii_cycle = start_sprite_dma;
                }
            };
            final VIC_II_cycle vc_vc_base = new VIC_II_cycle(0x3A) {

                public void execute() {
                    sprites[0].PTR();
                    VC_BASE_VC();
                    vic_ii_cycle = check_spr_display;
                }
            };
            final VIC_II_cycle idle2 = new VIC_II_cycle(0x39) {

                public void execute() {
                    idle();
                    plot.gfx0_7();
                    pipe1 = pipe0;
                    aec_signal.shift_BA();
                    if (CSEL) borderon();
                    vic_ii_cycle = vc_vc_base;
                }
            };
            final VIC_II_cycle idle1 = new VIC_II_cycle(0x38) {

                public void execute() {
                    idle();
                    plot.CSELend0();
                    pipe1 = pipe0;
                    pipe0 = pipe0 & 0xFF00;
                    mobcheckDMA_2();
                    vic_ii_cycle = idle2;
                }
            };
            return new VIC_II_cycle(0x37) {

                public void execute() {
                    fetchG_C_start();
                    plot.gfx0_7();
                    plot.updateGFXpipe();
                    mobcheckDMA();
                    vic_ii_cycle = idle1;
                }
            };
        }

    }

    private class ProcessSprites {

        private final Sprite[] sprites;

        public ProcessSprites(Sprite[] spr) {
            sprites=spr;
        }
    }

    /**
     * One sprite: its X/Y registers, 24 data bits held in bits 30-7 of data, the MC/MCBASE
     * counters and the colours used by getColor.
     */
    class Sprite {
        public final Simple_Color[] colors = new Simple_Color[4];
        public final Color sprite_color;
        public final int number;
        public final int spritemask;
        public final int spritebitclear;
        public final int spriteOFF;
        private int xcord;
        private int ycord;
        public boolean SPBGPR;
        public int PTR; 
        private int bitmask=0x80000000;
        private int bit;
        private int data;
        private int MC;
        private int MCBASE;
        public final Integrated_Circuit.Register X;
        public final Integrated_Circuit.Register Y;

        public Sprite(int number) {
            this.number = number;
            spritemask = (1 << number);
            spritebitclear = (~spritemask) & 0xFF;
            // setX leaves the sprite out of xpos when its X, rounded down to 8, equals this value.
            spriteOFF = (0x168 + (number << 4));
            sprite_color = new Color("SPRITE_" + number + "_COLOR");
            colors[1] = MM0.color;
            colors[2] = sprite_color.color;
            colors[3] = MM1.color;
            X = new Register("SPRITE_" + number + "_X") {

                @Override
                public void setByte(int data) {
                    value = data;
                    enable_eoc();
                }

                @Override
                public void end_of_cycle() {
                    setX((xcord & 0x100) | value);
                }
            };
            Y = new Register("SPRITE_" + number + "_Y") {
                @Override
                public void setByte(int data) {
                    value = data;
                    enable_eoc();
                }

                @Override
                public void end_of_cycle() {
                    ypos[ycord] &= spritebitclear;
                    ypos[(ycord = value)] |= spritemask;
                }
            };
        }

        /**
         * Picks a colour by the top two bits of bit: hires sprites (bitmask 0x80000000) give index
         * 2, the sprite colour; multicolour ones give 1, 2 or 3.
         */
        public byte getColor() {
            return (byte) colors[bit >>> 30].value;
        }

        public void setXhi() {
            setX((registers[0x10].value & spritemask) == spritemask ? (xcord | 0x100) : (xcord & 0xFF));
        }

        /**
         * Moves the sprite's bit between 8-pixel xpos buckets. Example: X 0x105 files it under
         * 0x100.
         */
        private void setX(int data) {
            xpos[(xcord & 0x1F8)] &= spritebitclear;
            xcord = data;
            if ((data & 0x1F8) != spriteOFF)
                xpos[(xcord & 0x1F8)] |= spritemask;
        }

        public void setMultiColor() {
            bitmask = (spr_mc.value & spritemask) == spritemask ? 0xC0000000 : 0x80000000;
        }
        
        public void set_priority() {
            SPBGPR = (registers[0x1b].value & spritemask) == spritemask;
        }

        public void MCBASE_MC() {
            // MC at 63 means the sprite's data is done, so its DMA bit is cleared.
            if (MC == 63) {
                MC = 0;
                DMA &= spritebitclear;
            }
            MCBASE = MC;
        }

        /**
         * Shifts data one pixel; when the multicolour gate allows, bit takes the top bits and
         * updates spritecol, and an all-zero data word ends the sprite's shifting for this line.
         */
        private void processbits() {
            data <<= 1;
            if ((spr_mc.shifter&spritemask)==spritemask) {
                if ((bit = data & bitmask) == 0)
                    if (data == 0) {
                        spriteshiftoff();
                        xshiftOFF();
                    } else
                        spritecol = spritecol & spritebitclear;

                else
                    spritecol |= spritemask;
            }
        }

        private void processbitsstart() {
            if (xcord == x) {
                start_sprite_shift &= spritebitclear;
                spr_mc.shifter |= spritemask;
                spr_x_expand.shifter |= spritemask;
                Xshift |= spritemask;
            }
        }

        private void spriteshiftoff() {
            Xshift&=spritebitclear;
            spr_mc.shifter&=spritebitclear;
            spr_x_expand.shifter&=spritebitclear;
            start_sprite_shift &= spritebitclear;
        }

        /**
         * Start of the sprite's DMA slot: a Y-expanded sprite keeps only its top two data bits,
         * shifting stops and MC reloads from MCBASE.
         */
        public void haltbitON() {
            if ((sprY_exp.value & spritemask) == spritemask)
                data &= 0xC0000000;
            mode.pixel(1);
            spriteshiftoff();
            MC = MCBASE;
        }

        /**
         * A displayed sprite becomes ready, and starts shifting now if x already equals its X.
         */
        public void haltbitOFF() {
            if ((sprdisplay & spritemask) == spritemask) {
                spriteready |= spritemask;
                spriteon();
                if (x == xcord)
                    start_sprite_shift |= spritemask;
            }
        }

        /**
         * Removes the sprite from ready and from spritecol; drawmode bit 0 goes once no sprite is
         * ready.
         */
        public void xshiftOFF() 
        {
            if ((spriteready &= spritebitclear) == 0) {
                mode=modes[drawmode&=0xFFFFFFFE];
            }
            spritecol &= spritebitclear;
        }
        
        /**
         * Fetches the sprite pointer; times 64 gives the data block. Example: pointer 0x0D gives
         * 0x340.
         */
        public void PTR()
        {
           AB=spritePTRbase|number;
           memory.bank.getGFXByte();
           PTR=memory.data<<6;
        }
        
        /**
         * Third data byte into bits 7-14. Memory is read only when the CPU has released AEC;
         * otherwise the current viciibus value is used. MC still advances within 6 bits.
         */
        public void DMA2()
        {
            if ((DMA&spritemask)==spritemask)
            {
                if (!cpu.AEC)
                {
                AB=PTR|MC;
                memory.bank.getGFXByte();
                viciibus=memory.data;
                }
                MC++;
                MC&=0x03F;
            }
            data|=viciibus<<7;
            viciibus=0xFF;
            aec_signal.shift_BA();
        }

        /**
         * First two data bytes into bits 23-30 and 15-22; the first may come from viciibus as in
         * DMA2, the second is always read, from 0x3FFF when DMA is off.
         */
        public void DMA0_1()
        {
            if ((DMA&spritemask)==spritemask)
            {
                if (!cpu.AEC)
                {                    
                AB=PTR|MC;
                memory.bank.getGFXByte();
                viciibus=memory.data;
                }
                MC++;
                MC&=0x03F;                
                AB=PTR|MC++;
                MC&=0x03F;
            } else AB=0x3FFF;
            memory.bank.getGFXByte();
            data= (viciibus<<23)|(memory.data<<15);
            viciibus=0xFF;
            aec_signal.shift_BA();            
        }        
    }
    
    /**
     * Chip owns the bus: real c-accesses, and the CPU restarts once the shifted BA_signal has only
     * bit 0 left in its low nibble.
     */
    private class AEC_signal_false extends AEC_signal_RDY_false {

        @Override
        public void get_c() {           
            cbuf[VMLI] = colorram[VC];
            AB=VM|VC;
            memory.bank.getGFXByte();
            vbuf[VMLI] = memory.data;
        }
        @Override
        public void shift_BA() {
            if (((BA_signal >>= 1) & 0x0F)==1) {
                cpu.clock_cycle.start();
                cpu.AEC = true;
                aec_signal=aec_rdy_t;
                }
        }
    }

    /**
     * CPU stopped but still on the bus: c-accesses see the CPU side (colour from cpu.AB, screen
     * byte 0xFF); when bit 0 of the shifted BA_signal is set the chip takes the bus.
     */
    private class AEC_signal_RDY_false extends AEC_signal {

        @Override
        public void refreshDRAM() {
            AB = ref--;
            ref |= 0x3f00;
            memory.bank.getGFXByte();
            shift_BA();
        }

        @Override
        public void get_c() {
            cbuf[VMLI] = (byte) (memory.bank.getByte(cpu.AB) & 0x0F);
            vbuf[VMLI] = 0xFF;
            shift_BA();
        }

        @Override
        public void shift_BA() {
            if (((BA_signal >>= 1) & 1)==1) {
                cpu.AEC = false;
                aec_signal = aec_false;
            }
        }
    }

    
    /**
     * CPU owns the bus: no c-access, refresh reads only, and any pending request in the shifted
     * BA_signal halts the CPU. Example for 0x1C: shifts give 0x0E (halt), 0x07 (chip takes bus),
     * 0x03, then 0x01 (CPU restarts).
     */
    private class AEC_signal
    {
        public void refreshDRAM()
        {
            AB = ref--;
            ref |= 0x3f00;
            memory.bank.getGFXByte();
        }

        public void get_c()
        {
        }

        public void shift_BA() {
            if (((BA_signal >>= 1) & 0x0F) != 0)
                stop_cpu();
        }
    }
    
    /**
     * Border with sprites: sprites still shift and collide, and getprocessGFX records
     * sprite-background collisions from gbuf, but every pixel gets the border colour.
     */
    private class Sprite_Display_mode_BorderON extends Display_mode {

        @Override
        public void pixel8()
        {
            process();
            process();
            process();
            process();
            process();
            process();
            process();
            process();
            byte b=border.color.value;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
        }
        @Override
        public void getprocessGFX(int p) {
            final int e = pos + p;
            while (pos < e) {
                process();
                if (spritecol != 0 && (gbuf&2)==2)
                {
                    spr_bgd.value |= spritecol;
                    }
                pixels[pos++] = border.color.value;
                gbuf = gbuf >> 2;
            }
        }

        @Override
        public void pixel(int p) {
            final int e = pos + p;
            while (pos < e) {
                process();
                pixels[pos++] = border.color.value;
            }
        }

    }

    /**
     * Drawing without sprites; its cycle skips the sprite start and collision interrupts done by
     * Display_mode.cycle.
     */
    private class GFX_model extends  Display_mode {

        @Override
        public void cycle() {
            vic_ii_cycle.execute();
        }

        @Override
        public void pixel8()
        {
            byte b=pen[0].value;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
            pixels[pos++] = b;
        }
        @Override
        public void getprocessGFX(int p) {
            final int e = pos + p;
            while (pos < e) {
                pixels[pos++] = pen[gbuf & 3].value;
                gbuf = gbuf >> 2;
            }
        }

        @Override
        public void pixel(int p) {
            final int e = pos + p;
            while (pos < e) {
                pixels[pos++] = pen[0].value;
            }
        }
        
    }
    
    /**
     * Draws one pixel at a time through the mode for the low two drawmode bits and calls
     * register.update() after each, so a delayed register change lands on its exact pixel.
     */
    private class Display_mode_update extends Display_mode
    {
        public Display_mode_update() {
        }

        @Override
        public void cycle() {
            modes[drawmode&3].cycle();
            end_update();
        }

        @Override
        public void getprocessGFX(int p) {
            final int e = pos + p;
            while (pos < e) {
                mcbit = gbuf & 3;
                modes[drawmode&3].getprocessGFX(1);
                register.update();
             }
        }

        @Override
        public void pixel(int p) {
            final int e = pos + p;
            while (pos < e) {
                modes[drawmode&3].pixel(1);
                register.update();
            }
        }
        
    }
    
    
    /**
     * Graphics plus sprites, and the base of the other modes.
     */
    class Display_mode {
        public void cycle() {            
            start_sprite_shift = sprdisplay & xpos[x=spriteX[vic_ii_cycle.id]];
            vic_ii_cycle.execute();
            // Each collision interrupt fires once, then only again after its register has been
            // read.
            if (spr_bgd.can_trigger && spr_bgd.value != 0)
            {
                spr_bgd.can_trigger=false;
                triggerIRQ(0x02);
            }
            if (spr_spr.can_trigger && spr_spr.value != 0)
            {
                spr_spr.can_trigger=false;
                triggerIRQ(0x04);
            }            
        }

        public void pixel8() {
            pixel(8);
        }

        /**
         * Draws XSCROLL pixels of the old shifter, loads the next byte from pipe1 with its
         * colours, then 7 - XSCROLL new pixels; every caller adds the eighth. Example: XSCROLL 3
         * gives 3 old and 5 new pixels.
         */
        public void drawGFX7()
        {
           getprocessGFX(XSCROLL);
           pipe_VMLI=pipe1>>8;
           gfxmode.setcolors();
           gbuf=gfxbits[pipe1&0xFF];
           getprocessGFX(7-XSCROLL);
        }
        
        public void getprocessGFX(int p) {
            final int e = pos + p;
            while (pos < e) {
                process();
                pixels[pos++]=spritecol==0 
                        ? pen[gbuf&3].value
                        : drawgfx();
                gbuf = gbuf >> 2;
            }
        }

        public void pixel(int p) {
            final int e = pos + p;
            while (pos < e) {
                process();
                pixels[pos++] = spritecol == 0 
                        ? pen[0].value
                        : processGFX[spritecol].sprites[0].getColor();
            }
        }
        
        /**
         * Graphics foreground (code bit 1 set) under a sprite records a sprite-background
         * collision and wins if the top sprite has background priority; otherwise the sprite
         * colour shows.
         */
        private byte drawgfx()
        {
                if ((gbuf&2)==2)
                {
                    spr_bgd.value |= spritecol;
                    
                if (processGFX[spritecol].sprites[0].SPBGPR)
                    return pen[gbuf&3].value;
                }

                    return processGFX[spritecol].sprites[0].getColor();
                
        }
    }
}
