/*
 * Emulates the memory system of a two-bank machine built on the C64 emulation it extends, adding a
 * Z80, an MMU, a MOS8563 video chip and fast serial wiring. The inner MMU class keeps the $D500
 * and $FF00 register images. Each write updates shared outer fields: the current RAM bank, the ROM
 * space arrays, the common-RAM mode and the page pointers. It also picks one of four Bank objects
 * from c128_maps, through which the active CPU reads and writes using cpu.AB and data. The clock
 * cycles defined here interleave the VIC-II, the active CPU, SID, CIAs, VDC and drives, and they
 * defer phase-2 I/O writes to the next slow cycle. Setting MCR bit 6 turns on c64_mode, which
 * several overrides check before falling back to superclass behaviour.
 */
package model.commodore128;

import common.Memory;
import common.Microprocessor;
import common.ROM;
import common.Support_Cycle;
import common.pin.Clock_signal;

import device.Floppy_drive_chain;
import device.drive.Serial_Bus_FDD_Device;
import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import input.Keyboard;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import model.commodore64.C64memory;

import zalrito.video.MOS8563;
import zalrito.video.VIC_II;
import zalrito.video.VIC_IIe;

import output.VDU;
import output.Video_Display;

public class C128memory extends C64memory {

    /**
     * Function ROM images are 64K arrays indexed by CPU address; the loaders fill only
     * $8000-$FFFF, so rom_mid_space and rom_hi_space can index them directly with cpu.AB.
     */
    private final int[] function_rom = new int[0x10000];
    private final int[] external_rom = new int[0x10000];
    /**
     * Never written, so every read through it returns 0; update_function_roms picks it when the CR
     * selects a function ROM slot whose menu entry is unselected.
     */
    private final int[] disabled_rom = new int[0x10000];
    /**
     * Set from MCR bit 6 in MMU.set_byte; while true, serialOUT, updateRAM, loadfile,
     * kb_buffer_location and idle_address use C64 behaviour.
     */
    boolean c64_mode;
    public C128_settings settings;
    /**
     * Reached by the CPU through d6xx_r and d6xx_w, and clocked by the slave clock.
     */
    public final MOS8563 vdc;

    /**
     * Two 64K RAM banks; index 0 is the superclass ram array, so C64 code sees bank 0, and the
     * field ram always points at the bank chosen by CR bit 6.
     */
    private final int[][] ram_banks = new int[2][];
    /**
     * One 64K system ROM view laid out by CPU address, built in the constructor.
     */
    private final int[] c128rom;
    /**
     * Two 1K colour RAM banks; c128_color_ram is the bank the CPU sees and vicii.colorram the bank
     * the VIC sees, each chosen by a CPU port pin in changeMemConfig.
     */
    private final byte[][] color_ram = new byte[2][];
    private byte[] c128_color_ram;
    MMU mmu;
    /**
     * Bank the VIC fetches from in getGFXByte, chosen by bit 6 of MMU register 6 independently of
     * the CPU bank.
     */
    private int[] vic_ram_bank;
    private boolean charen;
    private Microprocessor z80;
    /**
     * Indexed by c128_memory_bank, whose bit 1 is clear while the Z80 runs and whose bit 0 copies
     * CR bit 0, which hides I/O when set: 0 is Z80 with I/O, 1 Z80 alone, 2 the 6502 with I/O, 3
     * the 6502 alone.
     */
    private final C128_Map[] c128_maps;
    private int c128_memory_bank;

    public File_loader external_rom_loader;
    public File_loader internal_rom_loader;
    public Video_Display second_screen;
    C128_Keyboard c128_keyboard;

    /**
     * Control panel handle for the keyboard status image, used to show, hide and redraw it.
     */
    private int keyboard_status_id;
    private final BufferedImage kb_status;
    private BufferedImage LED_ON;
    private BufferedImage LED_OFF;

    private boolean expansion;
    /**
     * CPU bank (0 or 1) from CR bit 6; page_0_1 compares it with the page pointer banks.
     */
    private int current_ram_bank;
    /**
     * Set by update_function_roms when CR bits 5-4 are both 1, making $C000-$FFFF read RAM instead
     * of rom_hi_space; CR clears it before every update.
     */
    private boolean hi_ram;
    /**
     * The hi, mid and low spaces serve $C000-$FFFF, $8000-$BFFF and $4000-$7FFF respectively, each
     * indexed by the full CPU address.
     */
    private int[] rom_hi_space;
    private int[] rom_mid_space;
    private int[] rom_low_space;
    private int current_vic_bank;

    public C128memory(Clock_signal clock, VDU vdu) {

        super(clock, false, vdu);

        // Accepts 8K, 16K or 32K images and mirrors them over $8000-$FFFF through the mask: with
        // an 8K image the mask is 0x1FFF, so $8000, $A000, $C000 and $E000 all read buffer[0]. Any
        // other size prints a message and leaves the array and the menu unchanged.
        File_format bin = new File_format("bin") {
            @Override
            public void read(int[] buffer) {
                if (buffer.length != 0x2000 && buffer.length != 0x4000 && buffer.length != 0x8000) {
                    System.out.println("Unsupported ROM size");
                    return;
                }
                int mask = buffer.length - 1;
                for (int i = 0x8000; i < 0x10000; i++) {
                    external_rom[i] = buffer[i & mask];
                }
                // Loading enables and selects the external slot, so update_function_roms maps it
                // in on the next CR write that chooses slot 2.
                settings.external_function_rom.setEnabled(true);
                settings.external_function_rom.setSelected(true);
            }
        };
        external_rom_loader = new File_loader(new File_format[] {bin}, "External Rom", new File("./rom"));

        // Same size rule and mirroring as the external loader, but fills function_rom and enables
        // the internal ROM menu entry.
        bin = new File_format("bin") {
            @Override
            public void read(int[] buffer) {
                if (buffer.length != 0x2000 && buffer.length != 0x4000 && buffer.length != 0x8000) {
                    System.out.println("Unsupported ROM size");
                    return;
                }
                int mask = buffer.length - 1;
                for (int i = 0x8000; i < 0x10000; i++) {
                    function_rom[i] = buffer[i & mask];
                }
                settings.internal_function_rom.setEnabled(true);
                settings.internal_function_rom.setSelected(true);
            }
        };
        internal_rom_loader = new File_loader(new File_format[] {bin}, "Internal Rom", new File("./rom"));

        // Captured once so every handler below sets and clears the same CIA1 flag input.
        final int cia1_srq_flag_number = cia1.flag.getStateNumber();

        // While SRQ is asserted, the DATA level is shifted into CIA1's serial port and the flag is
        // raised; otherwise the flag is lowered. The drive chain is told either way, and CNT
        // follows SRQ only while FSDIR is clear.
        Sbus.SRQIN.state_change = new Support_Cycle() {

            @Override
            public void execute() {
                if (Sbus.SRQIN.trigger) {
                    cia1.SP.input(Sbus.DATA.trigger);
                    cia1.flag.set_state(cia1_srq_flag_number);
                } else {
                    cia1.flag.clear_state(cia1_srq_flag_number);
                }
                drive.SRQ();
                if (!mmu.FSDIR) {
                    cia1.CNT.input(Sbus.SRQIN.trigger);
                }
            }
        };

        // CIA1's CNT output drives SRQ only in C128 mode; in C64 mode this handler always releases
        // it.
        cia1.cnt_out = new Support_Cycle() {

            @Override
            public void execute() {
                if (cia1.CNT.trigger && !c64_mode) {
                    Sbus.setSRQ(Sbus_mask);
                } else {
                    Sbus.clrSRQ(Sbus_mask);
                }
            }
        };

        // Any change of the CIA1 serial output re-evaluates all the serial bus lines.
        cia1.SP.state_change = new Support_Cycle() {

            @Override
            public void execute() {
                serialOUT();
            }
        };

        Sbus.DATA.state_change = new Support_Cycle() {

            @Override
            public void execute() {
                drive.DATA();
            }
        };

        // Bank 0 reuses the superclass ram array, so C64 mode and bank 0 share memory.
        ram_banks[0] = ram;
        ram_banks[1] = new int[0x10000];

        // The kernal is indexed with a 0x3FFF mask below, so it is used as a 16K image.
        int[] kernal = ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c128/kernal.318020-05.bin"));
        int[] basic = ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c128/basic.318022-02.bin"));
        int[] charrom =
                ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c128/characters.390059-01.bin"));

        // BASIC goes to $4000-$BFFF, kernal offsets $0000-$0FFF to $C000, the character ROM to
        // $D000, kernal $2000-$3FFF to $E000 and kernal $1000-$1FFF to $0000. For example, $E123 &
        // $3FFF reads kernal[$2123], and $0123 reads kernal[$1123]. The Z80 maps read the $0000
        // copy while bank 0 is selected.
        int[] c128_default_rom = new int[0x10000];
        System.arraycopy(basic, 0, c128_default_rom, 0x4000, 0x8000);
        for (int address = 0xC000; address <= 0xD000 - 0x1; address++) {
            c128_default_rom[address] = kernal[address & 0x3FFF];
        }
        for (int address = 0xD000; address <= 0xE000 - 0x1; address++) {
            c128_default_rom[address] = charrom[address & 0x0FFF];
        }
        for (int address = 0xE000; address <= 0xffff; address++) {
            c128_default_rom[address] = kernal[address & 0x3FFF];
        }
        for (int address = 0x0000; address <= 0x1000 - 0x1; address++) {
            c128_default_rom[address] = kernal[0x1000 | address & 0x0FFF];
        }

        // The order must match the c128_memory_bank encoding described at the field.
        c128_maps = new C128_Map[4];
        c128_maps[0] = new C128_Z80_IO_Map();
        c128_maps[1] = new C128_Z80_Map();
        c128_maps[2] = new C128_IO_Map();
        c128_maps[3] = new C128_Map();
        c128rom = c128_default_rom;

        mmu = new MMU();
        // Half rate matches slow_cycle; get_machine_cycles readjusts the rate whenever the CPU or
        // speed changes.
        clock.master_clock.adjust(0.5);
        // One slow-clock tick steps, in order, the VIC-II, the CPU, SID, tape pulse, both CIAs and
        // the mouse.
        slow_clock.cycle = new Support_Cycle() {

            @Override
            public void execute() {
                // VIC-II clock
                vicii.support_cycle.execute();

                // CPU clock
                if (stretch_cpu) {
                    // A stretched cycle replaces the CPU step; if iosetByte deferred an I/O write,
                    // bank.setByte carries it out now on the current bus state.
                    stretch_cpu = false;
                    if (stretch_write) {
                        bank.setByte();
                        stretch_write = false;
                    }
                } else {
                    cpu.clock_cycle.execute();
                }

                sid_chip.clock_cycle();
                // Clearing then setting the flag gives CIA1 an edge for each tape pulse while the
                // motor runs.
                if (c1530.motorON && c1530.getPulse()) {
                    cia1.flag.clear_state(cia1_flag_number);
                    cia1.flag.set_state(cia1_flag_number);
                }
                cia1.clock_cycle.execute();
                cia2.clock_cycle.execute();

                // Mouse pots refresh once every 512 ticks, when the low nine bits of tick are
                // zero.
                if (mouse.enabled && ((slow_clock.tick & 511) == 0)) {
                    mouse();
                }
                slow_clock.tick++;
            }
        };

        // The slow cycle runs first; get_machine_cycles returns the other cycle objects for later
        // use.
        clock.master_clock.cycle = slow_cycle;
        // The VDC runs on every slave tick and the drive devices on every second one, since
        // device_phase_1 toggles and only its true half calls them.
        clock.slave_clock.cycle = new Support_Cycle() {
            @Override
            public void execute() {
                vdc.support_cycle.execute();
                if (device_phase_1 = !device_phase_1) devices.execute();
            }
        };
        clock.slave_clock.adjust(0.5);

        // The Z80 shares the 6502's IRQ and NMI lines.
        z80 = new Z80(this, maincpu.IRQ, maincpu.NMI);

        // Colour bank 0 is the VIC-II's own array, so the CPU and VIC start on the same 1K.
        c128_color_ram = color_ram[0] = vicii.colorram;
        color_ram[1] = new byte[0x400];
        vdc = new MOS8563(this);

        second_screen = new Video_Display();
        second_screen.connectInput(keyboard);

        // Closing the second window unticks its menu option, keeping the setting in step with the
        // window.
        second_screen.frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                settings.second_display.setSelected(false);
            }
        });

        // redraw_kb_status paints LEDs into this image, and the image is registered as a control
        // panel region.
        kb_status = vdu.get_image("assets/images/c128_keyboard_status.png");
        keyboard_status_id = vdu.control_panel.request_region(kb_status, 4, 0, 1, 1, 0, true, new Support_Cycle());
        vdu.control_panel.enable_region(keyboard_status_id, true);

        // Solid rectangles used as lit and unlit LEDs.
        LED_ON = get_LED(30, 12, new Color(0xf7ffdd));
        LED_OFF = get_LED(30, 12, new Color(0x646666));
    }

    /**
     * Shows or hides the keyboard status region, then clears the control panel.
     */
    void disable_kb_status(boolean enable) {
        vdu.control_panel.enable_region(keyboard_status_id, enable);
        vdu.control_panel.clear();
    }

    private BufferedImage get_LED(int x, int y, Color c) {
        BufferedImage led = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = led.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, x, y);
        g.dispose();
        return led;
    }

    /**
     * Paints the caps lock LED and the two 40/80 LEDs at fixed pixel positions; exactly one 40/80
     * LED is lit, depending on the key state. Runs from the keyboard callback set in get_keyboard
     * and on hard reset.
     */
    private void redraw_kb_status() {
        Graphics2D g = kb_status.createGraphics();
        g.drawImage(c128_keyboard.caps_lock ? LED_ON : LED_OFF, 315, 75, null);
        g.drawImage(c128_keyboard.Display_40_80_pressed ? LED_OFF : LED_ON, 516, 75, null);
        g.drawImage(c128_keyboard.Display_40_80_pressed ? LED_ON : LED_OFF, 595, 75, null);
        vdu.control_panel.redraw_region(keyboard_status_id);
    }

    /**
     * Uses c128_keyboard's extra port; c128_keyboard is assigned only in get_keyboard, so that
     * must run before this.
     */
    @Override
    public VIC_II video() {
        return new VIC_IIe(maincpu, new byte[0x400], c128_keyboard.extra_port, "c128");
    }

    /**
     * In C128 mode the lines come from CIA2 port A. ATN is kept as the inverse of bit 3, and the
     * drive chain is told only when it changes. Bit 4 set clears CLK. DATA is set only while bit 5
     * is clear and the fast serial output is not active (FSDIR set, serial port outputting,
     * trigger high); otherwise it is cleared.
     */
    @Override
    protected void serialOUT() {
        if (c64_mode) {
            super.serialOUT();
            return;
        }
        int port_a = cia2.PA.read();
        if (Sbus.ATN == ((port_a & 0x8) == 0x8)) {
            Sbus.ATN = !Sbus.ATN;
            drive.ATN();
        }
        if ((port_a & 0x10) == 0x10) {
            Sbus.clrCLK(Sbus_mask);
        } else {
            Sbus.setCLK(Sbus_mask);
        }

        if (!((port_a & 0x20) == 0x20 || (mmu.FSDIR && cia1.SP.out && cia1.SP.trigger))) {
            Sbus.setDATA(Sbus_mask);
        } else {
            Sbus.clrDATA(Sbus_mask);
        }
    }

    /**
     * On resize, restores the second window's default screen if it is shown and sets request_fresh
     * on every drive.
     */
    @Override
    protected Support_Cycle execute_on_resize() {
        return new Support_Cycle() {

            @Override
            public void execute() {
                if (settings.second_display.isSelected()) {
                    second_screen.default_screen();
                }
                for (Serial_Bus_FDD_Device d : fd_drive) {
                    d.request_fresh = true;
                }
            }
        };
    }

    /**
     * The pots follow the mouse only while CIA1 port A drives every mouse_mask bit high; otherwise
     * both read 0xff.
     */
    private void mouse() {
        if ((cia1.PA.output & mouse_mask) == mouse_mask) {
            sid.POTX = mouse.potx;
            sid.POTY = mouse.poty;
        } else {
            sid.POTX = 0xff;
            sid.POTY = 0xff;
        }
    }

    /**
     * Alt+2 toggles the second display, Alt+C the keyboard status and Alt+O the VDC view. A
     * handled key then resets the keyboard, while other keys go to the superclass without that
     * reset.
     */
    @Override
    protected void alt_key() {
        switch (keyboard.alt_command) {
            case KeyEvent.VK_2:
                settings.second_display.setSelected(!settings.second_display.isSelected());
                break;
            case KeyEvent.VK_C:
                settings.show_keyboard_status.setSelected(!settings.show_keyboard_status.isSelected());
                break;
            case KeyEvent.VK_O:
                settings.show_VDC.setSelected(!settings.show_VDC.isSelected());
                break;
            default:
                super.alt_key();
                return;
        }
        keyboard.reset_keyboard();
    }

    /**
     * Drive 0 is the base device, and each further slot below number_of_drives wraps the chain
     * built so far. With number_of_drives 2 and four slots, drive becomes chain(fd1, fd0) and
     * slots 2 and 3 are disconnected. The chain serves as both devices and the clock's device
     * cycles.
     */
    @Override
    public void init_drives() {
        devices = drive = fd_drive[0].current_drive_model;
        fd_drive[0].connect();
        for (int d = 1; d < fd_drive.length; d++) {
            if (d < number_of_drives) {
                drive = new Floppy_drive_chain(fd_drive[d].current_drive_model, drive);
                devices = drive;
                fd_drive[d].connect();
            } else {
                fd_drive[d].disconnect();
            }
        }
        vdu.control_panel.clear();
        clock_signal.set_device_cycles(drive);
    }

    /**
     * An even address ($D600) reads VDC status, and an odd one ($D601) reads data from the
     * selected register.
     */
    @Override
    protected void d6xx_r() {
        if ((cpu.AB & 1) == 0) {
            data = vdc.get_status();
        } else {
            data = vdc.get_data();
        }
    }

    /**
     * An even address selects a VDC register using six bits, so 0x45 selects register 5; an odd
     * address writes to that register.
     */
    @Override
    protected void d6xx_w() {
        if ((cpu.AB & 1) == 0) {
            vdc.register_address = data & 0x3f;
        } else {
            vdc.set_data(data);
        }
    }

    @Override
    public void hard_reset() {
        memreset(true);
    }

    /**
     * Fills both banks in 256-byte blocks, each block being 128 bytes of one value then 128 of the
     * other. The order is FF/00 below $4000 and from $C000 up, and 00/FF from $4000 to $BFFF. The
     * boundary checks land exactly because both are multiples of 256. The VIC colour RAM is zeroed
     * as well.
     */
    private void clearRam() {
        for (int[] ram_bank : ram_banks) {
            int p = 0;
            int ram0 = 0xff;
            int ram1 = 0x00;
            for (int i = 0; i < 256; i++) {
                if (p == 0x4000) {
                    ram0 = 0x00;
                    ram1 = 0xff;
                }
                if (p == 0xC000) {
                    ram0 = 0xff;
                    ram1 = 0x00;
                }
                for (int j = 0; j < 128; j++) {
                    ram_bank[p++] = ram0;
                }
                for (int j = 0; j < 128; j++) {
                    ram_bank[p++] = ram1;
                }
            }
        }
        for (int i = 0; i < vicii.colorram.length; i++) {
            vicii.colorram[i] = 0;
        }
    }

    /**
     * Both resets restore bank 0, CR 0 and C128 mode, reset the CPUs and cartridge, and reapply
     * the CPU port configuration. A hard reset also clears RAM, resets every chip and drive, and
     * repaints the status LEDs.
     */
    private void memreset(boolean hard) {
        ram = vic_ram_bank = ram_banks[0];
        data = 0;
        maincpu.ioport.peripheralWrite(0x57);
        maincpu.ioport.output = 0x3f;
        mmu.CR(0);
        c64_mode = false;

        if (hard) {
            // mmu.reset ends with MCR 0, which case 5 of set_byte treats as selecting the Z80.
            mmu.reset();
            clearRam();

            Sbus.reset();
            vicii.reset();
            cia1.reset();
            cia2.reset();
            sid.reset();
            sid2.reset();
            for (Serial_Bus_FDD_Device d : fd_drive) {
                d.reset();
            }
            maincpu.reset();
            clock_signal.reset();
            slow_clock.reset();
            vdc.reset();
            c64_cartridge.hardreset();
            redraw_kb_status();
        }
        settings.enable_extra_keys();
        maincpu.reset();
        c64_cartridge.reset();
        maincpu.ioport.mask = 0;
        maincpu.ioport.write(0x1f);
        // changeMemConfig reads the new port pins into the colour banks, charen and tape lines.
        bank.changeMemConfig();
        z80.reset();
        // With phase_2 true, the next master tick toggles it low and runs the slow clock in both
        // the fast and the slow cycle.
        device_phase_1 = false;
        phase_2 = true;
        keyboard.reset_keyboard();
    }

    @Override
    public void soft_reset() {
        memreset(false);
    }

    /**
     * Write path for RAM, driven by the bus values cpu.AB and data.
     */
    @Override
    public void updateRAM() {
        if (c64_mode) {
            super.updateRAM();
            return;
        }
        /*
        for page zero or 1, use the special r/w config registers.
        for any mmu config, if in same page then ignore bank.
         */
        if (cpu.AB < 0x100) {
            // Pages 0 and 1 always go through the MMU page pointers; with page_0 at $2000 in bank
            // 1, a write to $0034 lands in bank 1 at $2034.
            ram_banks[mmu.page_0_bank][mmu.page_0 | cpu.AB & 255] = data;
        } else if (cpu.AB < 0x200) {
            ram_banks[mmu.page_1_bank][mmu.page_1 | cpu.AB & 255] = data;
        } else {
            // Other addresses first undo the page relocation, then common RAM overrides the
            // current bank. Mode 1 sends the lowest common_ram bytes to bank 0, mode 2 the
            // highest, and mode 3 both. With common_ram 0x400 in mode 2, $FC00-$FFFF go to bank 0
            // while $FBFF stays in the current bank.
            int address = page_0_1(cpu.AB);
            switch (mmu.ram_mode) {
                case 1: // bank 0 bottom
                    if (address < mmu.common_ram) {
                        ram_banks[0][address] = data;
                    } else {
                        ram[address] = data;
                    }
                    break;
                case 2: // bank 0 top
                    if (address > 0xffff - mmu.common_ram) {
                        ram_banks[0][address] = data;
                    } else {
                        ram[address] = data;
                    }
                    break;
                case 3: // bank 0 top & bottom
                    if (address < mmu.common_ram || address > 0xffff - mmu.common_ram) {
                        ram_banks[0][address] = data;
                    } else {
                        ram[address] = data;
                    }
                    break;
                default:
                    ram[address] = data;
                    break;
            }
        }
    }

    /**
     * Read counterpart of updateRAM with the same paging and common-RAM rules, so a read and a
     * write of one address reach the same bank and offset.
     */
    private int get_ram(int address) {
        if (cpu.AB < 0x100) {
            return ram_banks[mmu.page_0_bank][mmu.page_0 | cpu.AB & 255];
        } else if (cpu.AB < 0x200) {
            return ram_banks[mmu.page_1_bank][mmu.page_1 | cpu.AB & 255];
        } else {
            address = page_0_1(address);
            switch (mmu.ram_mode) {
                case 1: // bank 0 bottom
                    return address < mmu.common_ram ? ram_banks[0][address] : ram[address];
                case 2: // bank 0 top
                    return address > 0xffff - mmu.common_ram ? ram_banks[0][address] : ram[address];
                case 3: // bank 0 top & bottom
                    return address >= mmu.common_ram && address <= 0xffff - mmu.common_ram
                            ? ram[address]
                            : ram_banks[0][address];
                default:
                    return ram[address];
            }
        }
    }

    /**
     * Swaps a relocated page back: if page_0 is $2000 in the current bank, $2034 becomes $0034,
     * and a match on page_1 maps into $01xx. Any other address is returned unchanged.
     */
    private int page_0_1(int address) {
        if ((address & 0xff00) == mmu.page_0 && current_ram_bank == mmu.page_0_bank) {
            address = address & 0xff;
        } else if ((address & 0xff00) == mmu.page_1 && current_ram_bank == mmu.page_1_bank) {
            address = (address & 0xff) | 0x100;
        }
        return address;
    }

    /**
     * CR bits 5-4 choose $C000-$FFFF and bits 3-2 choose $8000-$BFFF: 0 is system ROM, 1 the
     * internal function ROM, 2 the external one, 3 RAM. An unselected function ROM reads as
     * disabled_rom. For $8000, RAM means the ram array at call time, which CR has already
     * switched.
     */
    public void update_function_roms() {

        switch ((mmu.d5xx[0] & 0x30) >> 4) {
            case 0:
                rom_hi_space = c128rom;
                break;
            case 1:
                rom_hi_space = settings.internal_function_rom.isSelected() ? function_rom : disabled_rom;
                break;
            case 2:
                rom_hi_space = settings.external_function_rom.isSelected() ? external_rom : disabled_rom;
                break;
            case 3:
                // Only hi_ram changes here; rom_hi_space keeps its previous array, which the maps
                // ignore while hi_ram is set.
                hi_ram = true;
                break;
            default:
                break;
        }

        switch ((mmu.d5xx[0] & 0x0C) >> 2) {
            case 0:
                rom_mid_space = c128rom;
                break;
            case 1:
                rom_mid_space = settings.internal_function_rom.isSelected() ? function_rom : disabled_rom;
                break;
            case 2:
                rom_mid_space = settings.external_function_rom.isSelected() ? external_rom : disabled_rom;
                break;
            case 3:
                rom_mid_space = ram;
                break;
            default:
                break;
        }
    }

    @Override
    public String get_state_labels() {
        return "LIN CYC EBM VM   CB   Power  IO  RB VB RM";
    }

    /**
     * The IO column prints true while CR bit 0 is clear, meaning I/O is mapped; RB is the CPU
     * bank, VB the VIC bank and RM the common RAM mode.
     */
    @Override
    public String get_state_values() {
        return pad(3, vicii.raster)
                + " "
                + pad(3, vicii.getcycle())
                + " "
                + bool(3, vicii.displaymode & 7, 0)
                + " "
                + vicii.memptr_status()
                + " "
                + pad(5, clock_signal.get_next_power())
                + " "
                + ((c128_memory_bank & 1) == 0)
                + " "
                + current_ram_bank
                + "  "
                + current_vic_bank
                + "  "
                + mmu.ram_mode;
    }

    /**
     * In C128 mode, the first two file bytes are a little-endian load address. The start is that
     * address, or otherwise the pointer at $2B/$2C. Bytes past $FFFF continue in bank 1 because
     * the bank index is (l + start) >> 16. For example, start $1C01 with a 0x102-byte file fills
     * $1C01-$1D00. Files of two bytes or fewer are ignored.
     */
    @Override
    public void loadfile(int[] file, boolean at_file_address, int drive, boolean autorun) {

        if (c64_mode) {
            super.loadfile(file, at_file_address, drive, autorun);
            return;
        }

        if (file.length > 2) {
            int filelength = 0;
            int[] saved_ram = ram;
            int eob = ram[56] << 8 | ram[55];
            int start = at_file_address ? (file[0] | file[1] << 8) : (ram[43] | ram[44] << 8);
            int offset = 2;

            for (int l = 0; l < file.length - offset; l++) {
                ram_banks[((l + start) >> 16)][(l + start) & 0xFFFF] = file[l + offset];
            }

            // end is masked to 17 bits to match the two-bank address space, and is only printed.
            int end = (start + file.length - offset) & 0x1ffff;
            updateRAM(0xc4, 8);
            cia1.setByte(7, 4);
            System.out.println(
                    "DRIVE:" + drive + " filestart=" + start + " fileend=" + end + " filesize=" + file.length + " bytes");
            // Autorun queues keyboard input for the run command.
            if (autorun) {
                keyboard.initautoinput("run;E");
            }
            ram = saved_ram;
        }
    }

    /**
     * Keyboard buffer location for the active mode.
     */
    @Override
    protected int kb_buffer_location() {
        return c64_mode ? 0xc6 : 0xd0;
    }

    /**
     * Returns 2 after changing MMU state, 4 after filling output, and 0 when no command matched.
     * 'z80' clears MCR bit 0 to select the Z80, '6502' sets it, 'noramshare' clears register 6
     * bits 3-2 so ram_mode becomes 0, and 'rb0'/'rb1' set CR bit 6 to pick the RAM bank.
     */
    @Override
    public int command(String[] arg) {
        if (arg[0].equals("z80")) {
            mmu.set_byte(5, mmu.d5xx[5] & ~1);
            return 2;
        }
        if (arg[0].equals("6502")) {
            mmu.set_byte(5, mmu.d5xx[5] | 1);
            return 2;
        }
        if (arg[0].equals("noramshare")) {
            mmu.set_byte(6, mmu.d5xx[6] & ~(0x0c));
            return 2;
        }
        if (arg[0].equals("rb0")) {
            mmu.CR(mmu.d5xx[0] & ~(1 << 6));
            return 2;
        }
        if (arg[0].equals("rb1")) {
            mmu.CR(mmu.d5xx[0] | (1 << 6));
            return 2;
        }

        // Each prefix command lists one of the Z80 opcode tables 1 to 6.
        if (arg[0].equals("cbxx")) {
            output = z80.list(1);
            return 4;
        }
        if (arg[0].equals("ddxx")) {
            output = z80.list(2);
            return 4;
        }
        if (arg[0].equals("edxx")) {
            output = z80.list(3);
            return 4;
        }
        if (arg[0].equals("fdxx")) {
            output = z80.list(4);
            return 4;
        }
        if (arg[0].equals("ddcb")) {
            output = z80.list(5);
            return 4;
        }
        if (arg[0].equals("fdcb")) {
            output = z80.list(6);
            return 4;
        }
        if (arg[0].equals("vdc")) {
            output = vdc.stat();
            return 4;
        }
        // Hex arguments must pass check_valid_arg; 'vdcmem 1a00' parses to 0x1A00, while an
        // uppercase or missing argument falls through to return 0.
        if (arg[0].equals("vdcmem") && check_valid_arg(1, arg)) {
            output = vdc.mem(Integer.parseInt(arg[1], 16));
            return 4;
        }
        if (arg[0].equals("charmap") && check_valid_arg(1, arg)) {
            output = vdc.char_map(Integer.parseInt(arg[1], 16));
            return 4;
        }
        return 0;
    }

    /**
     * Also keeps the keyboard in c128_keyboard; its callback repaints the status LEDs.
     */
    @Override
    protected Keyboard get_keyboard() {
        return c128_keyboard = new C128_Keyboard(new Support_Cycle() {

            @Override
            public void execute() {
                redraw_kb_status();
            }
        });
    }

    /**
     * Accepts lowercase hex digits only.
     */
    private boolean check_valid_arg(int pos, String[] arg) {
        return arg.length > pos && arg[pos].matches("[0-9a-f]+");
    }

    /**
     * A cycle counts as valid while the Z80 runs, the VIC-II allows it, phase 2 is high, or the
     * cpm cartridge is enabled.
     */
    @Override
    public boolean valid_cycle() {
        return mmu.z80_enabled || vicii.is_valid_cycle() || phase_2 || c64_cartridge.cpm.enabled;
    }

    /*
    returns the c64 idle address when in c64_mode.
     */
    @Override
    public int idle_address() {
        return c64_mode ? 0xe5d4 : 0xc282;
    }

    /**
     * Both CPUs get the same handler, so breakpoints fire whichever CPU is active.
     */
    @Override
    public void set_break_point_handler(Support_Cycle break_point_handler) {
        maincpu.e_breakpoint = break_point_handler;
        z80.e_breakpoint = break_point_handler;
    }

    @Override
    public int clock_modifier() {
        return 1;
    }

    /**
     * Treats both banks as one flat space, with address bit 16 selecting the bank. Start 0x1FFF0
     * with length 0x100 is clamped to 16 bytes, and a zero length puts end below start, which
     * returns an empty array.
     */
    @Override
    public byte[] get_ram(int start, int length) {
        // end is inclusive, so it must stay inside both banks
        int end = Math.min((ram.length << 1) - 1, start + length - 1);
        if (end - start < 0) {
            return new byte[0];
        } else {
            byte r[] = new byte[end - start + 1];
            for (int i = start; i <= end; i++) {
                r[i - start] = (byte) ram_banks[i >> 16][i & 0xffff];
            }
            return r;
        }
    }

    @Override
    public String get_name() {
        return "c128";
    }

    /**
     * Last fast flag passed to get_machine_cycles, kept so that an MCR CPU switch can reapply the
     * clock rate.
     */
    private boolean fast_cpu;

    /**
     * Without the cpm cartridge, the slow 6502 runs the master clock at half rate, and fast mode
     * or the Z80 runs it at full rate. With the cartridge inserted, the rate is 1 while it is
     * enabled, 3/9 for the slow 6502 and 6/9 otherwise, paired with cycles that drop or reassign
     * every third tick.
     */
    @Override
    public Support_Cycle get_machine_cycles(boolean fast) {
        fast_cpu = fast;
        if (c64_cartridge.cpm_inserted) {
            if (c64_cartridge.cpm.enabled) {
                cpu.clock_signal.master_clock.adjust(1);
            } else if (!fast && !mmu.z80_enabled) {
                cpu.clock_signal.master_clock.adjust(3d / 9d);
            } else {
                cpu.clock_signal.master_clock.adjust(6d / 9d);
            }
            return fast ? fast_cpm_cycle : slow_cpm_cycle;
        }

        if (!fast && !mmu.z80_enabled) {
            cpu.clock_signal.master_clock.adjust(1d / 2d);
        } else {
            cpu.clock_signal.master_clock.adjust(1);
        }
        return fast ? fast_cycle : slow_cycle;
    }

    /**
     * Each tick toggles phase_2, and the Z80 gets an extra step before the toggle when phase_2 was
     * low. On the tick that raises phase_2 the CPU runs unless the VIC-II takes it for DRAM
     * refresh. On the tick that lowers it the slow clock runs, which steps the CPU too.
     */
    private final Support_Cycle fast_cycle = new Support_Cycle() {

        @Override
        public void execute() {
            if (mmu.z80_enabled && !phase_2) {
                cpu.clock_cycle.execute();
            }

            if (phase_2 = !phase_2) {
                if (!vicii.refresh_dram()) {
                    cpu.clock_cycle.execute();
                }
            } else {
                slow_clock.cycle.execute();
            }
        }
    };

    /**
     * Same toggle as fast_cycle, but without the phase-2 CPU step, so the CPU advances only
     * through the slow clock on every second tick.
     */
    private final Support_Cycle slow_cycle = new Support_Cycle() {
        @Override
        public void execute() {

            if (mmu.z80_enabled && !phase_2) {
                cpu.clock_cycle.execute();
            }

            // the slow clock only runs when phase_2 goes low
            if (!(phase_2 = !phase_2)) {
                slow_clock.cycle.execute();
            }
        }
    };

    /**
     * Counts ticks 1, 2, 3. With the cpm cartridge enabled, ticks 1 and 2 step the CPU and tick 3
     * runs the slow clock; otherwise tick 3 is dropped and the other two go to slow_cycle.
     */
    private final Support_Cycle slow_cpm_cycle = new Support_Cycle() {

        int count;

        @Override
        public void execute() {
            if (c64_cartridge.cpm.enabled) {
                if (++count == 3) {
                    count = 0;
                    slow_clock.cycle.execute();
                } else {
                    cpu.clock_cycle.execute();
                }
            } else {
                if (++count == 3) {
                    count = 0;
                } else {
                    slow_cycle.execute();
                }
            }
        }
    };

    /**
     * Same three-tick pattern as slow_cpm_cycle, but the two kept ticks go to fast_cycle.
     */
    private final Support_Cycle fast_cpm_cycle = new Support_Cycle() {

        int count;

        @Override
        public void execute() {
            if (c64_cartridge.cpm.enabled) {
                if (++count == 3) {
                    count = 0;
                    slow_clock.cycle.execute();
                } else {
                    cpu.clock_cycle.execute();
                }
            } else {
                if (++count == 3) {
                    count = 0;
                } else {
                    fast_cycle.execute();
                }
            }
        }
    };

    /**
     * d5xx holds the images of $D500-$D50C; set_byte decodes each write into the outer fields and
     * the MMU's own, and get_byte reads them back.
     */
    private class MMU {

        /**
         * True while CR bit 6 selects bank 0; the Z80 maps then access ram directly instead of
         * through get_ram.
         */
        public boolean ram_bank_zero = true;
        public boolean u8, FSDIR;
        /**
         * Size of the shared region in bytes, from register 6 bits 1-0; ram_mode, from bits 3-2,
         * places it at the bottom, the top or both ends.
         */
        public int common_ram = 0x400;
        private int[] d5xx = new int[13];
        private int ram_mode;
        private int page_0;
        private int page_1;
        private int page_0_bank;
        private int page_1_bank;
        private boolean enable80;
        private boolean z80_enabled;

        public MMU() {
            // Register 11 starts at 0x20; the set_byte callers shown only write registers 0 to 10.
            d5xx[11] = 0x20;
        }

        /**
         * Bit 7 sets expansion, and bit 6 the CPU bank, with ram swapped only on a change. Bits
         * 5-2 go to update_function_roms, bit 1 picks RAM or ROM for $4000-$7FFF, and bit 0 picks
         * the Bank through c128_memory_bank. ram must be switched before update_function_roms
         * stores it in rom_mid_space, and hi_ram is cleared first so that only that call can set
         * it.
         */
        public void CR(int data) {
            d5xx[0] = data;
            expansion = (data & 0x80) == 0x80;
            if (((data & 0x40) >> 6) != current_ram_bank) {
                current_ram_bank = (data & 0x40) >> 6;
                ram_bank_zero = current_ram_bank == 0;
                ram = ram_banks[current_ram_bank];
            }
            hi_ram = false;
            update_function_roms();
            rom_low_space = (data & 0x2) == 0x2 ? ram : c128rom;
            c128_memory_bank = c128_memory_bank & (~0x1);
            c128_memory_bank = c128_memory_bank | (data & 0x1);
            bank = c128_maps[c128_memory_bank];
        }

        /**
         * A write at $FF00 sets CR from the data; at $FF01-$FF04 the value written is ignored and
         * the preset in registers 1-4 is applied, so any write to $FF02 applies d5xx[2].
         */
        public void FFxx(int address, int data) {
            address = address & 7;
            if (address == 0) {
                CR(data);
            } else {
                // load a preconfigured configuration
                CR(d5xx[address]);
            }
        }

        /**
         * The low four address bits pick the register, whose value is stored before it is decoded.
         */
        public void set_byte(int address, int data) {
            address = address & 0xF;
            d5xx[address] = data;

            switch (address) {
                case 0:
                    CR(data);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    d5xx[address] = data;
                    break;
                case 5: // MCR
                    // Bit 0 low selects the Z80; only a change swaps the Bank, the cpu reference
                    // and the clock rate, and enables the new CPU.
                    if (z80_enabled ^ ((data & 1) == 0)) {
                        z80_enabled = (data & 1) == 0;
                        if (z80_enabled) {
                            c128_memory_bank = c128_memory_bank & (~0x2);
                        } else {
                            c128_memory_bank = c128_memory_bank | 0x2;
                        }
                        bank = c128_maps[c128_memory_bank];
                        cpu = z80_enabled ? z80 : maincpu;
                        cpu.enable();
                        get_machine_cycles(fast_cpu);
                    }
                    // A change of bit 3 reruns the SRQ handler and serialOUT, so CNT and DATA
                    // follow the new direction at once.
                    if (FSDIR ^ ((data & 8) == 8)) {
                        FSDIR = !FSDIR;
                        Sbus.SRQIN.state_change.execute();
                        serialOUT();
                    }
                    // Bit 6 enters C64 mode through the superclass bank table entry 31 and its
                    // memory config.
                    c64_mode = (data & 0x40) == 0x40;
                    if (c64_mode) {
                        bank = c64banks[31];
                        bank.changeMemConfig();
                        System.out.println("C64 mode ON!!");
                        settings.enable_extra_keys();
                    }
                    enable80 = (data & 0x80) == 0x80;
                    // The stored readback forces bits 1-2 high and bit 7 low, and get_byte
                    // supplies bit 7; a write of 0xB1 stores 0x37.
                    d5xx[5] = (data | 6) & 0x7f;
                    break;
                case 6: // common ram size and mode, VIC ram bank in bit 6
                    // Common RAM size: 0 gives 1K, 1 gives 4K, 2 gives 8K and 3 gives 16K.
                    switch (data & 0b11) {
                        case 0:
                            common_ram = 0x400;
                            break;
                        case 1:
                            common_ram = 0x1000;
                            break;
                        case 2:
                            common_ram = 0x2000;
                            break;
                        case 3:
                            common_ram = 0x4000;
                            break;
                    }
                    ram_mode = (data & 0xc) >> 2;
                    // VIC bank from bit 6, swapped only on a change.
                    if (((data & 0x40) >> 6) != current_vic_bank) {
                        current_vic_bank = (data & 0x40) >> 6;
                        vic_ram_bank = ram_banks[current_vic_bank];
                    }
                    break;
                // The bank comes from register 8 as it stands, so register 8 must be written
                // before register 7 for a new bank to take effect; the same holds for registers 10
                // and 9.
                case 7: // set Page 0 Address
                    page_0_bank = d5xx[8] & 1;
                    page_0 = data << 8;
                    break;
                case 8: // Page 0 bank
                    // Stored with the upper four bits set; only bit 0 is used later, by register
                    // 7.
                    d5xx[address] |= 0xf0;
                    break;
                case 9:
                    page_1 = data << 8;
                    page_1_bank = d5xx[10] & 1;
                    break;
                case 10: // Page 1 bank
                    d5xx[address] |= 0xf0;
                    break;
            }
        }

        public int get_byte(int address) {
            // Only a low address byte below 12 reads a register; $FF00-$FF04 qualify and read
            // registers 0-4, and anything else reads 0xff.
            if ((address & 0xff) < 12) {
                switch (address & 0xf) {
                    case 5: // MCR
                        int MMUMCR = d5xx[5];
                        // Bits 4 and 5 are cleared while the cartridge GAME or EXROM line is low.
                        // Bit 7 reads 0 only while the 40/80 key is pressed and bit 7 was last
                        // written as 1.
                        if (!crt.GAME) {
                            MMUMCR &= 0xef;
                        }
                        if (!crt.EXROM) {
                            MMUMCR &= 0xdf;
                        }
                        return MMUMCR | (c128_keyboard.Display_40_80_pressed && enable80 ? 0 : 0x80);
                    default:
                        return d5xx[address & 0xf];
                }
            }
            return 0xff;
        }

        public void reset() {
            // Writing 0xff then 0 makes every register change, so change-triggered logic such as
            // the CPU select and FSDIR runs; each register is last written with 0.
            for (int i = 1; i < 11; i++) {
                set_byte(i, 0xff);
                set_byte(i, 0x0);
            }
        }
    }

    /**
     * 6502 view with I/O hidden. Reads decode the 4K slice of cpu.AB into data, and writes outside
     * $FF00-$FF04 always go to RAM, even under ROM.
     */
    public class C128_Map extends Memory.Bank {
        /**
         * Peek that saves and restores cpu.AB and data around the read. Addresses 0 and 1 give the
         * CPU port mask and value. $D000-$DFFF is skipped, so there the result is the data value
         * held before the call.
         */
        @Override
        public int getByte(int address) {
            if (address == 0) {
                return maincpu.ioport.mask;
            }
            if (address == 1) {
                maincpu.setIOport();
                return maincpu.ioport.read();
            }
            int saved_address = cpu.AB;
            int saved_data = data;
            cpu.AB = address;
            if ((address & 0xf000) != 0xd000) {
                getByte();
            }

            int result = data;
            cpu.AB = saved_address;
            data = saved_data;
            return result;
        }

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                    data = get_ram(cpu.AB);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    data = rom_low_space[cpu.AB];
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    data = rom_mid_space[cpu.AB];
                    break;
                case 12:
                case 13:
                case 14:
                    // With the system ROM selected, $D000-$DFFF here reads the character ROM
                    // copied into c128rom.
                    data = hi_ram ? get_ram(cpu.AB) : rom_hi_space[cpu.AB];
                    break;
                case 15:
                    // $FF00-$FF04 read the MMU in every ROM setting.
                    if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                        data = mmu.get_byte(cpu.AB);
                    } else {
                        data = hi_ram ? get_ram(cpu.AB) : rom_hi_space[cpu.AB];
                    }
                    break;
            }
        }

        @Override
        public void setByte() {
            if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                mmu.FFxx(cpu.AB, data);
            } else {
                updateRAM();
            }
        }

        // the VIC sees the character ROM at $1000-$1FFF when charen is set
        @Override
        public void getGFXByte() {
            // With charen set, VIC address $1234 reads c128rom[$D234]; otherwise the fetch comes
            // from vic_ram_bank at the VIC's bank offset. Nothing is fetched while the VIC lacks
            // the bus.
            if (vicii.allow_bus_control) {
                data =
                        charen && ((vicii.AB & 0x3000) == 0x1000)
                                ? c128rom[vicii.AB | 0xc000]
                                : vic_ram_bank[vicii.AB | vicbank];
            }
        }

        @Override
        public void reset() {}

        /**
         * Rereads the CPU port: pins 3-5 exchange tape lines with c1530, pins 0 and 1 pick the CPU
         * and VIC colour banks, and pin 2 gives charen (active low). Pin 6 is cleared while caps
         * lock is on.
         */
        @Override
        public void changeMemConfig() {
            c1530.set_CMSC(maincpu.ioport.readPIN(5));
            if (c1530.CSS) {
                maincpu.ioport.setPIN(4);
            } else {
                maincpu.ioport.clearPIN(4);
            }
            c1530.CDO = maincpu.ioport.readPIN(3);
            c128_color_ram = color_ram[maincpu.ioport.readPIN(0) ? 1 : 0];
            vicii.colorram = color_ram[maincpu.ioport.readPIN(1) ? 1 : 0];
            charen = !maincpu.ioport.readPIN(2);
            if (c128_keyboard.caps_lock) {
                maincpu.ioport.clearPIN(6);
            } else {
                maincpu.ioport.setPIN(6);
            }
        }

        /**
         * Outside $Dxxx, only $1000-$13FF is handled, merging colour RAM into the low nibble of
         * data. Inside $Dxxx, any access during phase 2 marks the CPU to be stretched.
         */
        @Override
        public void iogetByte() {
            if ((cpu.AB & 0xf000) != 0xd000) {
                if (cpu.AB >= 0x1000 && cpu.AB < 0x1400) {
                    data = data & 0xf0 | c128_color_ram[cpu.AB & 0x3ff];
                }
                return;
            }
            stretch_cpu = phase_2;
            switch ((cpu.AB >> 8) & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    data = vicii.getByte(cpu.AB);
                    break;
                case 4:
                    // The second SID answers when its configured base equals the address masked
                    // with $DFE0; otherwise $D4xx is the first SID.
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    } else {
                        data = sid.getByte(cpu.AB & 0x1f);
                    }
                    break;
                case 5:
                    // $D500-$D50B read the MMU, and higher offsets leave data unchanged.
                    if (cpu.AB < 0xd50c) {
                        data = mmu.get_byte(cpu.AB);
                    }
                    break;
                case 6:
                    d6xx_r();
                    break;
                case 7:
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    // Colour RAM holds four bits, so the upper nibble is whatever was already on
                    // the bus.
                    data = data & 0xf0 | c128_color_ram[cpu.AB & 0x3ff];
                    break;
                case 12:
                    data = cia1.getByte(cpu.AB);
                    break;
                case 13:
                    // A read of CIA2 port A first samples the serial bus.
                    if ((cpu.AB & 0xf) == 0) {
                        serialIN();
                    }
                    data = cia2.getByte(cpu.AB);
                    break;
                case 14:
                    // IO1 $DE00-$DEFF
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    } else {
                        cartridge.readIO1();
                    }
                    break;
                case 15:
                    // IO2 $DF00-$DFFF
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    } else {
                        cartridge.readIO2();
                    }
                    break;
            }
        }

        /**
         * Outside $Dxxx, writes only reach colour RAM at $1000-$13FF. An I/O write during phase 2
         * is not done here: both stretch flags are set, and the slow clock replays it through
         * bank.setByte on its next cycle.
         */
        @Override
        public void iosetByte() {
            if ((cpu.AB & 0xf000) != 0xd000) {
                if (cpu.AB >= 0x1000 && cpu.AB < 0x1400) {
                    c128_color_ram[cpu.AB & 0x3ff] = (byte) (data & 0xf);
                }
                return;
            } else if (phase_2) {
                // stretch the IO write to the next cycle
                stretch_write = stretch_cpu = true;
                return;
            }

            switch ((cpu.AB >> 8) & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    vicii.setByte(cpu.AB, data);
                    break;
                case 4:
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        sid2.setByte(cpu.AB, data);
                    } else {
                        sid.setByte(cpu.AB, data);
                    }
                    break;
                case 5:
                    // $D500-$D50A are writable; $D50B is read only.
                    if (cpu.AB < 0xd50b) {
                        mmu.set_byte(cpu.AB, data);
                    }
                    break;
                case 6:
                    d6xx_w();
                    break;
                case 7:
                    // $D7FF is a test register; with debugcart set, the value written becomes the
                    // process exit code.
                    if (cpu.AB == 0xD7FF) {
                        testbench = data;
                        if (debugcart) {
                            System.exit(data);
                        }
                        break;
                    } else if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        sid2.setByte(cpu.AB, data);
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    c128_color_ram[cpu.AB & 0x3ff] = (byte) (data & 0xf);
                    break;
                case 12:
                    // A high-to-low change of CIA1 port B bit 4 across the write triggers the
                    // light pen latch.
                    boolean light_pen_high = cia1.PB.readPIN(4);
                    cia1.setByte(cpu.AB, data);
                    if (light_pen_high && !cia1.PB.readPIN(4)) {
                        vicii.trigger_lp();
                    }
                    break;
                case 13:
                    cia2.setByte(cpu.AB, data);
                    // Port A data or direction writes can move the VIC bank and the serial lines,
                    // so the bank is recomputed and a delayed serial update is scheduled.
                    switch (cpu.AB & 0xf) {
                        case 0:
                        case 2:
                            set_VICII_bank();
                            slow_clock.schedule_cycle(serial_out_delay);
                            break;
                    }
                    break;
                case 14:
                    // IO1 $DE00-$DEFF
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        sid2.setByte(cpu.AB, data);
                    } else {
                        cartridge.writeIO1();
                    }
                    break;
                case 15:
                    // IO2 $DF00-$DFFF
                    if (sid2.enabled && (sid2.register_address == (cpu.AB & 0xdfe0))) {
                        sid2.setByte(cpu.AB, data);
                    } else {
                        cartridge.writeIO2();
                    }
                    break;
            }
        }
    }

    /**
     * Z80 view without I/O. In bank 0, $0000-$0FFF reads the kernal copy in c128rom, and
     * $4000-$BFFF always reads the current bank directly, bypassing common RAM. The remaining
     * slices read ram directly in bank 0 and go through get_ram in bank 1.
     */
    public class C128_Z80_Map extends C128_Map {

        /**
         * Same peek as C128_Map, without the CPU port at addresses 0 and 1.
         */
        @Override
        public int getByte(int address) {
            int saved_address = cpu.AB;
            int saved_data = data;
            cpu.AB = address;
            if ((address & 0xf000) != 0xd000) {
                getByte();
            }
            int result = data;
            cpu.AB = saved_address;
            data = saved_data;
            return result;
        }

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                    data = mmu.ram_bank_zero ? c128rom[cpu.AB] : get_ram(cpu.AB);
                    break;
                case 1:
                case 2:
                case 3:
                    data = mmu.ram_bank_zero ? ram[cpu.AB] : get_ram(cpu.AB);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    data = ram[cpu.AB];
                    break;
                case 12:
                case 13:
                case 14:
                    data = mmu.ram_bank_zero ? ram[cpu.AB] : get_ram(cpu.AB);
                    break;
                case 15:
                    if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                        data = mmu.get_byte(cpu.AB);
                    } else {
                        data = mmu.ram_bank_zero ? ram[cpu.AB] : get_ram(cpu.AB);
                    }
                    break;
            }
        }

        /**
         * Direct writes cover bank 0 above $1FF and $4000-$BFFF in either bank; the rest go
         * through updateRAM for paging and common RAM.
         */
        @Override
        public void setByte() {
            if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                mmu.FFxx(cpu.AB, data);
            } else if ((mmu.ram_bank_zero && cpu.AB > 0x1ff) || (cpu.AB >= 0x4000 && cpu.AB < 0xc000)) {
                ram[cpu.AB] = data;
            } else {
                updateRAM();
            }
        }
    }

    /**
     * Same as C128_Map except for $D000-$DFFF, which reaches the chips for both reads and writes.
     */
    public class C128_IO_Map extends C128_Map {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                    data = get_ram(cpu.AB);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    data = rom_low_space[cpu.AB];
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    data = rom_mid_space[cpu.AB];
                    break;
                case 12:
                case 14:
                    data = hi_ram ? get_ram(cpu.AB) : rom_hi_space[cpu.AB];
                    break;
                case 15:
                    if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                        data = mmu.get_byte(cpu.AB);
                    } else {
                        data = hi_ram ? get_ram(cpu.AB) : rom_hi_space[cpu.AB];
                    }
                    break;
                case 13:
                    iogetByte();
                    break;
            }
        }

        @Override
        public void setByte() {
            if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                mmu.FFxx(cpu.AB, data);
            } else if ((cpu.AB & 0xf000) != 0xd000) {
                updateRAM();
            } else {
                iosetByte();
            }
        }
    }

    /**
     * Z80 view with I/O mapped. $1000-$13FF is the CPU colour RAM, $0000-$0FFF the kernal copy
     * while in bank 0, and $D000-$DFFF reads RAM, because the MMU is matched only inside
     * $FF00-$FF04.
     */
    public class C128_Z80_IO_Map extends C128_IO_Map {

        @Override
        public int getByte(int address) {
            int saved_address = cpu.AB;
            int saved_data = data;
            cpu.AB = address;
            if ((address & 0xf000) != 0xd000) {
                getByte();
            }
            int result = data;
            cpu.AB = saved_address;
            data = saved_data;
            return result;
        }

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                    data = mmu.ram_bank_zero ? c128rom[cpu.AB] : get_ram(cpu.AB);
                    break;
                case 1:
                    // Falls through to RAM for $1400-$1FFF.
                    if (cpu.AB < 0x1400) {
                        data = c128_color_ram[cpu.AB & 0x3ff];
                        break;
                    }
                case 2:
                case 3:
                    data = mmu.ram_bank_zero ? ram[cpu.AB] : get_ram(cpu.AB);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    data = ram[cpu.AB];
                    break;
                case 12:
                case 14:
                    data = mmu.ram_bank_zero ? ram[cpu.AB] : get_ram(cpu.AB);
                    break;
                case 13:
                case 15:
                    if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                        data = mmu.get_byte(cpu.AB);
                    } else {
                        data = mmu.ram_bank_zero ? ram[cpu.AB] : get_ram(cpu.AB);
                    }
                    break;
            }
        }

        /**
         * Colour RAM writes at $1000-$13FF store the low nibble; other addresses follow the
         * C128_Z80_Map write rule.
         */
        @Override
        public void setByte() {
            if (cpu.AB >= 0xFF00 && cpu.AB < 0xFF05) {
                mmu.FFxx(cpu.AB, data);
            } else if (cpu.AB >= 0x1000 && cpu.AB < 0x1400) {
                c128_color_ram[cpu.AB & 0x3ff] = (byte) (data & 0xf);
            } else if ((mmu.ram_bank_zero && cpu.AB > 0x1ff) || (cpu.AB >= 0x4000 && cpu.AB < 0xc000)) {
                ram[cpu.AB] = data;
            } else {
                updateRAM();
            }
        }
    }
}
