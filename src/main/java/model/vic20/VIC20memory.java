/*
 * Emulates the VIC-20 address space and wires the machine's chips to it. The constructor builds
 * RAM, colour RAM, ROM images, the 6502, two 6522 VIAs, the VIC, cassette, serial bus and four
 * drive slots. It then installs the master-clock cycle that steps video, CPU, audio, VIAs and
 * cassette. CPU reads and writes go through the inner bank, which decodes cpu.AB by 4K block: RAM
 * gated by the flags set in switch_memory, ROM from the image picked by switch_video, and I/O at
 * 0x9000. Writes to some VIA registers schedule clock callbacks that copy VIA lines onto the
 * serial bus and the cassette motor; the ATN callback calls the drive chain, which is assigned
 * only in init_drives.
 */
package model.vic20;

import common.Integrated_Circuit;
import common.Memory;
import common.ROM;
import common.Snapshot;
import common.Support_Cycle;
import common.pin.Clock_signal;
import common.pin.Master_Clock;
import common.pin.SerialBus;

import device.CBM1530;
import device.Floppy_drive;
import device.Floppy_drive_chain;
import device.drive.Serial_Bus_FDD_Device;

import input.Inputdevice;
import input.Joystick;
import input.Keyboard;

import zalrito.MOS6522;
import zalrito.cpu.MOS6502;
import zalrito.vic.VIC;

import output.VDU;

public class VIC20memory extends Memory {
    /* Machine definition */
    public final Joystick joystick;
    /**
     * Source that switch_joy connects for type 0, when no joystick is selected.
     */
    private final Inputdevice nulldevice = new Inputdevice();
    /* Memory */
    private boolean block1 = false, block2 = false, block3 = false, block5 = false;
    /**
     * Makes 0x0400-0x0fff readable, and is the only flag that lets writes reach 0xa000-0xbfff.
     */
    private boolean expansionRAM = false;
    /**
     * Count of fd_drive slots, from index 0, that init_drives links and that the refresh and power
     * cycles update.
     */
    public int number_of_drives = 1;
    public final VIC vic;

    /*
     * CPU
     */
    public final MOS6502 maincpu;
    /*
     * C1530
     */
    private final SerialBus Sbus;
    public final CBM1530 c1530;
    /**
     * 4-bit colour values shared with the VIC and mapped at 0x9400-0x97ff.
     */
    private final int[] colorram;
    public final MOS6522 VIA1;
    private final MOS6522 VIA2;
    /**
     * Full 64K images indexed by CPU address; only 0x8000-0x8fff and 0xc000-0xffff are ever read
     * from them.
     */
    private final int[] defaultrom;
    private final int[] NTSCrom;
    private final int[] charrom;
    /**
     * Points at defaultrom or NTSCrom, never a copy, so switching takes effect on the next ROM
     * read.
     */
    private int[] rom;
    private final Integrated_Circuit.Support_Cycle_update serial_out;
    /**
     * Scheduled after writes to VIA1 port A registers so ATN follows the new port value.
     */
    private final Master_Clock.Support_Cycle_update serial_out_delay;
    /*
     * 4 buit-in drives
     */
    public final Serial_Bus_FDD_Device[] fd_drive;
    private Floppy_drive drive;
    /* Cycles */
    private final Master_Clock.Support_Cycle_update c1530_pulse;
    private final Master_Clock.Support_Cycle_update update_CMSC;
    private final Master_Clock.Support_Cycle_update update_CLK_DATA;
    /* Screen */
    public VDU vdu;
    /* I/O */
    private final VIC_20_joystick vic_20_joystick;
    public int joy_type;
    /**
     * Sets request_fresh on all four slots, whether or not they are connected.
     */
    public final Support_Cycle update_drive_panel;

    /**
     * Adapts the selected joystick to the two VIA ports that carry its bits, reading the source on
     * every access, so a connect() takes effect at the next read.
     */
    private class VIC_20_joystick {
        private Inputdevice joy = new Inputdevice();

        /* VIA1 port A: serial bus, cassette sense and joystick */
        public final Inputdevice port0 = new Inputdevice() {
            // Bit 7 is always 1, bits 0 and 1 are serial CLK and DATA, bit 6 is cassette sense;
            // joystick bits 0-2 move to bits 2-4 and bit 4 moves to bit 5. Example: joystick 0x15
            // with all lines low gives 128 | (5 << 2) | (0x10 << 1) = 0xb4. Sbus and c1530 are
            // assigned later in the constructor, so this must not be read before construction
            // ends.
            @Override
            public int getValue() {
                int serial = 128;
                serial |= Sbus.CLK ? 1 : 0;
                serial |= Sbus.get_DATA() ? 2 : 0;
                serial |= c1530.CSS ? 64 : 0;
                return serial | ((joy.getValue() & 7) << 2) | ((joy.getValue() & 0x10) << 1);
            }
        };

        /* VIA2 port B: joystick bit 3 */
        public final Inputdevice port1 = new Inputdevice() {
            // Joystick bit 3 appears as bit 7 of VIA2 port B: 127 when the bit is clear, 255 when
            // set.
            @Override
            public int getValue() {
                return ((joy.getValue() & 8) == 0 ? 127 : 255);
            }
        };

        public void connect(Inputdevice joy) {
            this.joy = joy;
        }
    }

    /**
     * Type 0 detaches, 1 uses the keyboard's joystick, 2 the external joystick; any other value
     * keeps the current source, and joy_type is not updated here.
     */
    public void switch_joy(int type) {
        switch (type) {
            case 0:
                vic_20_joystick.connect(nulldevice);
                break;
            case 1:
                vic_20_joystick.connect(keyboard.joystick);
                break;
            case 2:
                vic_20_joystick.connect(joystick);
                break;
        }
    }

    public VIC20memory(Clock_signal clock_signal, VDU vdu) {
        super(clock_signal, true);
        this.vdu = vdu;
        ram = new int[65536];
        colorram = new int[1024];
        // The CPU is created first because both VIAs take its NMI and IRQ lines and the VIC takes
        // the CPU itself.
        cpu = maincpu = new MOS6502(clock_signal, this);
        VIA1 = new MOS6522(maincpu.NMI);
        VIA2 = new MOS6522(maincpu.IRQ);
        video_chip = vic = new VIC(maincpu, colorram);
        keyboard = new Keyboard();
        VIA2.connectdevice(keyboard);
        vic_20_joystick = new VIC_20_joystick();
        joystick = new Joystick();
        VIA1.PA.device = vic_20_joystick.port0;
        VIA2.PB.device = vic_20_joystick.port1;
        // Defaults to the external joystick when it is enabled, otherwise the keyboard joystick.
        joy_type = joystick.enabled ? 2 : 1;
        switch_joy(joy_type);
        support_cycle = new VIC20SupportChips();
        c1530 = new CBM1530(this);
        Sbus = new SerialBus();
        // Slots get device numbers 8 to 11 and all share one serial bus and control panel.
        fd_drive = new Serial_Bus_FDD_Device[4];
        for (int i = 0; i < fd_drive.length; i++)
            fd_drive[i] = new Serial_Bus_FDD_Device(8 + i, Sbus, clock_signal, this, vdu.control_panel);
        update_drive_panel = new Support_Cycle() {
            @Override
            public void execute() {
                for (Serial_Bus_FDD_Device d : fd_drive)
                    d.request_fresh = true;
            }
        };
        charrom = new int[65536];
        defaultrom = new int[65536];
        NTSCrom = new int[65536];
        int[] kernal = ROM.getROM(
                this.getClass().getClassLoader().getResourceAsStream("assets/vic20/kernal.rom"));
        int[] kernalNTSC = ROM.getROM(this.getClass().getClassLoader()
                .getResourceAsStream("assets/vic20/kernalNTSC.bin"));
        int[] basic = ROM.getROM(
                this.getClass().getClassLoader().getResourceAsStream("assets/vic20/basic.rom"));
        int[] loadcharrom = ROM.getROM(
                this.getClass().getClassLoader().getResourceAsStream("assets/vic20/chargen.rom"));
        // Only indices with bit 12 clear are written, each getting the 4K character ROM at address
        // & 0xfff; e.g. 0x1234 and 0x0234 both fill index 0x0234, and index 0x1234 stays 0.
        for (int address = 0; address <= 65535; address++) {
            charrom[address & 0xefff] = loadcharrom[address & 0xfff];

        }

        // BASIC fills 0xc000-0xdfff and the character ROM 0x8000-0x8fff in both images; only the
        // kernal at 0xe000-0xffff differs.
        for (int address = 0xc000; address <= 0xdfff; address++) {
            NTSCrom[address] = defaultrom[address] = basic[address & 0x1fff];
        }

        for (int address = 0x8000; address <= 0x8fff; address++) {
            NTSCrom[address] = defaultrom[address] = loadcharrom[address & 0xfff];
        }
        for (int address = 0xe000; address <= 0xffff; address++) {
            defaultrom[address] = kernal[address & 0x1fff];
            NTSCrom[address] = kernalNTSC[address & 0x1fff];
        }
        bank = new VIC20bank();
        // Starts with the PAL image until switch_video runs.
        rom = defaultrom;
        vdu.execute_on_refresh = new Support_Cycle() {
            @Override
            public void execute() {
                for (int i = 0; i < number_of_drives; i++) {
                    fd_drive[i].updateDrive();
                }
            }
        };
        for (Serial_Bus_FDD_Device drive : fd_drive)
            drive.setVideo(charrom, vic.model.getColors());
        // Power-up work: restarts keyboard auto input if it is pending, passing whether ram[0xca]
        // is zero, and signals a disk change to each connected drive.
        power_cycle = new Support_Cycle() {
            @Override
            public void execute() {
                if (keyboard.autoinput)
                    keyboard.autoinput(true, ram[0xca] == 0);
                for (int i = 0; i < number_of_drives; i++) {
                    fd_drive[i].disk_changed();
                }
            }
        };
        serial_out_delay = clock_signal.master_clock.register_support_cycle(new Support_Cycle() {
            @Override
            public void execute() {
                serialOUT();
            }
        });
        // Each VIA2 control line drives a bus line: CA2 not triggered sets CLK, triggered clears
        // it; CB2 does the same for DATA.
        update_CLK_DATA = clock_signal.master_clock.register_support_cycle(new Support_Cycle() {
            @Override
            public void execute() {
                if (!VIA2.CA2.trigger)
                    Sbus.setCLK(1);
                else
                    Sbus.clrCLK(1);
                if (!VIA2.CB2.trigger)
                    Sbus.setDATA(1);
                else
                    Sbus.clrDATA(1);
            }
        });
        c1530_pulse = clock_signal.master_clock.register_support_cycle(new Support_Cycle() {
            @Override
            public void execute() {
                VIA2.CA1.set_state(false);
            }
        });
        // Reads VIA1.CA2 when it runs, so scheduling it on a VIA1 PCR write lets it pick up the
        // newly written value.
        update_CMSC = clock_signal.master_clock.register_support_cycle(new Support_Cycle() {
            @Override
            public void execute() { // Cassette motorcontrol
                c1530.set_CMSC(VIA1.CA2.trigger);
            }
        });
        clock_signal.set_power_cycles(power_cycle);
        cpu.idle_address = 0xe5ef;
        serial_out = this.register_support_cycle(new Support_Cycle() {
            @Override
            public void execute() {
                serialOUT();
            }
        });
        // Master clock step: video first, then as many CPU cycles as the multiplier, then audio,
        // both VIAs and the cassette.
        clock_signal.master_clock.cycle = new Support_Cycle() {
            @Override
            public void execute() {
                video_chip.support_cycle.execute();
                // Deliberate fall-through: multiplier 3 runs three CPU cycles; values outside 1-4
                // run none.
                switch (clock_signal.multiplier) {
                    case 4:
                        cpu.clock_cycle.execute();
                    case 3:
                        cpu.clock_cycle.execute();
                    case 2:
                        cpu.clock_cycle.execute();
                    case 1:
                        cpu.clock_cycle.execute();
                }
                vic.audio.clock_cycle();
                VIA1.clockcycle();
                VIA2.clockcycle();

                // Raises VIA2 CA1 for a cassette pulse; c1530_pulse, scheduled here, lowers it
                // again.
                if (c1530.motorON && c1530.getPulse()) {
                    VIA2.CA1.set_state(true);
                    clock_signal.master_clock.schedule_cycle(c1530_pulse);
                }

            }
        };
    }

    /* Implementation */
    private class VIC20bank extends Bank {

        /**
         * Address-based read with no chip side effects: VIA and VIC registers are not read, so
         * 0x9000-0x93ff and 0x9800-0x9fff return the current data, and disabled RAM returns data
         * too.
         */
        @Override
        public int getByte(int address) {
            switch (address >> 12) {
                case 0x0:
                    if (expansionRAM || address < 0x400)
                        return ram[address];
                    break;
                case 0x1:
                    return ram[address];
                case 0x2:
                case 0x3:
                    if (block1)
                        return ram[address];
                    break;
                case 0x4:
                case 0x5:
                    if (block2)
                        return ram[address];
                    break;
                case 0x6:
                case 0x7:
                    if (block3)
                        return ram[address];
                    break;
                case 0x8:
                case 0xc:
                case 0xd:
                case 0xe:
                case 0xf:
                    return rom[address];
                case 0xa:
                case 0xb:
                    if (block5)
                        return ram[address];
                    break;
                case 0x9:
                    switch (address & 0xf00) {
                        case 0x000:
                        case 0x100:
                        case 0x200:
                        case 0x300:
                            break;
                        case 0x400:
                        case 0x500:
                        case 0x600:
                        case 0x700:
                            // This assigns the field data, so the read also changes the value
                            // later reads see.
                            data &= 0xf0;
                            data |= colorram[address & 0x3ff];
                        default:
                            return data;
                    }
            }
            return data;
        }

        /**
         * CPU read of cpu.AB into data; areas with nothing mapped leave data unchanged, like an
         * open bus.
         */
        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0x0:
                    if (cpu.AB < 0x400 || expansionRAM)
                        data = ram[cpu.AB];
                    break;
                case 0x1:
                    data = ram[cpu.AB];
                    break;
                case 0x2:
                case 0x3:
                    if (block1)
                        data = ram[cpu.AB];
                    break;
                case 0x4:
                case 0x5:
                    if (block2)
                        data = ram[cpu.AB];
                    break;
                case 0x6:
                case 0x7:
                    if (block3)
                        data = ram[cpu.AB];
                    break;
                case 0x8:
                case 0xc:
                case 0xd:
                case 0xe:
                case 0xf:
                    data = rom[cpu.AB];
                    break;
                case 0xa:
                case 0xb:
                    if (block5)
                        data = ram[cpu.AB];
                    break;
                case 0x9:
                    switch (cpu.AB & 0xf00) {
                        case 0x000:
                        case 0x100:
                        case 0x200:
                        case 0x300:
                            // Address bits select chips: 0x9000-0x90ff reads the VIC, other pages
                            // start at 0xff, then bit 4 ANDs in VIA1 and bit 5 ANDs in VIA2.
                            // Example: 0x9111 gives 0xff & VIA1.getByte(0x9111); 0x9130 ANDs both
                            // VIAs.
                            data = ((cpu.AB & 0x300) == 0) ? vic.getByte(cpu.AB & 0xf) : 0xff;
                            if ((cpu.AB & 0x10) == 0x10)
                                data &= VIA1.getByte(cpu.AB);
                            if ((cpu.AB & 0x20) == 0x20)
                                data &= VIA2.getByte(cpu.AB);
                            break;
                        case 0x400:
                        case 0x500:
                        case 0x600:
                        case 0x700:
                            // Colour RAM drives only the low nibble; the high nibble keeps the
                            // previous bus value.
                            data &= 0xf0;
                            data |= colorram[cpu.AB & 0x3ff];
                            break;
                        default:
                            break;
                    }
            }
        }

        /**
         * CPU write of data to cpu.AB; ROM blocks and 0x9800-0x9fff ignore writes.
         */
        @Override
        public void setByte() {
            switch (cpu.AB >> 12) {
                case 0x0:
                case 0x1:
                case 0x2:
                case 0x3:
                case 0x4:
                case 0x5:
                case 0x6:
                case 0x7:
                case 0xa:
                case 0xb:
                    // Below 0xa000 every write is stored even when the block's read flag is off;
                    // 0xa000-0xbfff is stored only with expansionRAM.
                    if (cpu.AB < 0xa000 || expansionRAM)
                        ram[cpu.AB] = data;
                    break;
                case 0x9:
                    switch (cpu.AB & 0xf00) {
                        case 0x000:
                            // Break, not return: the VIA checks below still run, so 0x9010 writes
                            // both the VIC and VIA1.
                            vic.setByte(cpu.AB & 0xf, data);
                            break;
                        case 0x100:
                        case 0x200:
                        case 0x300:
                            break;
                        case 0x400:
                        case 0x500:
                        case 0x600:
                        case 0x700:
                            colorram[cpu.AB & 0x3ff] = data & 0xf;
                            return;
                        default:
                            return;
                    }
                    // VIA1 is selected by address bit 4; register 0x1c schedules the cassette
                    // motor update.
                    if ((cpu.AB & 0x10) == 0x10) {
                        if ((cpu.AB & 0x1f) == 0x1c)
                            clock_signal.master_clock.schedule_cycle(update_CMSC);
                        // {Cassette drive motor switch driver}
                        VIA1.setByte(cpu.AB, data);
                        // Registers 0x11 and 0x1f both write port A, whose bit 7 sets ATN through
                        // serialOUT.
                        if ((cpu.AB & 0x1f) == 0x11 || (cpu.AB & 0x1f) == 0x1f)
                            clock_signal.master_clock.schedule_cycle(serial_out_delay);
                    }
                    if ((cpu.AB & 0x20) == 0x20) {
                        // VIA2 register 0x2c schedules update_CLK_DATA so CA2 and CB2 reach the
                        // serial bus.
                        if ((cpu.AB & 0x2f) == 0x2c)
                            clock_signal.master_clock.schedule_cycle(update_CLK_DATA);
                        VIA2.setByte(cpu.AB, data);
                    }
                    if (cpu.AB == 0x910f)
                        testbench = data;
            }
        }
    }

    /**
     * Steps both VIAs and the cassette pulse without the video chip or CPU; installed as the
     * inherited support_cycle.
     */
    private class VIC20SupportChips extends Support_Cycle {
        @Override
        public void execute() {
            VIA1.clockcycle();
            VIA2.clockcycle();

            if (c1530.motorON && c1530.getPulse()) {
                VIA2.CA1.set_state(true);
                clock_signal.master_clock.schedule_cycle(c1530_pulse);
            }
        }
    }

    /**
     * ATN is active when VIA1 port A bit 7 is 0; the drives are told only when this changes.
     * Example: port A 0x7f with ATN false sets ATN true and calls drive.ATN().
     */
    private void serialOUT() {
        if (Sbus.ATN != ((VIA1.PA.read() & 0x80) == 0)) {
            Sbus.ATN = !Sbus.ATN;
            drive.ATN();
        }
    }

    /* Function */
    public void init_drives() { // Link requested drives serial bus
        // Slot 0 is always connected; each later slot below number_of_drives wraps the chain built
        // so far. Example: two drives give a chain of slot 1 around slot 0, and slots 2 and 3 are
        // disconnected.
        drive = fd_drive[0].current_drive_model;
        devices = drive;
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
        // The finished chain is what the device clock and slave clock step, and what serialOUT
        // notifies.
        clock_signal.set_device_cycles(drive);
        clock_signal.slave_clock.cycle = drive;
    }

    @Override
    public void loadfile(int[] file, boolean at_file_address, int drive, boolean autorun) {
        // Files of two bytes or fewer are ignored; the first two bytes are the little-endian load
        // address.
        if (file.length > 2) {
            int filelength = 0;
            int eob = (ram[0x38] << 8) | ram[0x37]; // End of BASIC ram area.
            // With at_file_address false, the address comes from the pointer in ram[0x2b] and
            // ram[0x2c].
            int start = at_file_address ? (file[0] | (file[1] << 8)) : (ram[0x2b] | (ram[0x2c] << 8));
            int offset = 2; // skip the 2-byte load address
            // Addresses wrap at 0xffff. Example: header 0x01 0x10 with 100 data bytes loads
            // 0x1001-0x1064 and sets end to 0x1065.
            for (int l = 0; l < file.length - offset; l++) {
                updateRAM(((l + start) & 0xffff), file[l + offset]);
            }
            int end = (start + file.length - offset) & 0xffff;
            updateRAM(0xb, 0x4c);
            updateRAM(0xf, 0x02);
            updateRAM(0x23, 0x08);
            // Writes end to the three pointer pairs at 0x2d/0x2e, 0x2f/0x30 and 0x31/0x32.
            for (int a = 0x2d; a < 0x32; a += 2) {
                updateRAM(a, end & 0xff);
                updateRAM(a + 1, end >> 8);
            }
            updateRAM(0x36, 0xa0);
            updateRAM(0x49, drive);
            updateRAM(0x90, 0x40);
            updateRAM(0x94, 0x40);
            updateRAM(0xa3, 0x40);
            updateRAM(0xae, end & 0xff);
            updateRAM(0xaf, end >> 8);
            updateRAM(0xb7, filelength); // NAAM lengte
            updateRAM(0xb8, 0x01); // {SetupNotes.PetLFN}
            updateRAM(0xb9, 0x60); // {SetupNotes.PetSA}
            updateRAM(0xba, drive);
            // filelength is always 0 here, so the name pointer equals the end-of-BASIC value read
            // from 0x37 and 0x38.
            int filenameptr = eob - filelength;
            updateRAM(0xbb, filenameptr & 0xff);
            updateRAM(0xbc, filenameptr >> 8);
            updateRAM(0xc3, 0x01);
            updateRAM(0xc4, 0x08);
            // Queues the text as keyboard auto input, which power_cycle can also resume.
            if (autorun)
                keyboard.initautoinput("run;E");
        }
    }

    /**
     * 512 rounds of 64 zeros then 64 bytes of 255 fill all 65536 cells: ram[0..63] = 0,
     * ram[64..127] = 255, ram[128] = 0.
     */
    private void clearRam() {
        int p = 0;
        int ram0 = 0, ram1 = 255;

        for (int i = 0; i < 512; i++) {
            for (int j = 0; j < 64; j++)
                ram[p++] = ram0;
            for (int j = 0; j < 64; j++)
                ram[p++] = ram1;
        }
    }

    /**
     * Each cell gets its index modulo 16, so colours run 0 to 15 repeatedly.
     */
    private void clearcolorram() {
        for (int l = 0; l < colorram.length; l++)
            colorram[l] = l & 0xf;
    }

    /**
     * Resets the bus, chips, RAM pattern, drives and clock before the CPU reset, so the CPU
     * restarts on freshly set memory.
     */
    @Override
    public void hard_reset() {
        Sbus.reset();
        VIA1.reset();
        VIA2.reset();
        vic.reset();
        clearRam();
        clearcolorram();
        for (Serial_Bus_FDD_Device d : fd_drive)
            d.reset();
        cpu.clock_signal.reset();
        soft_reset();
    }

    @Override
    public void soft_reset() {
        cpu.reset();
    }

    /**
     * Unlisted ids leave all flags unchanged but are still stored in memory_mode. Example: id 3
     * enables block1 and block2, giving reads at 0x2000-0x5fff.
     */
    public void switch_memory(int id) {
        switch (id) { // 0=unexpanded, 1=3k, 2=8k, 3=16k, 4=24k, 5=all blocks
            case 0:
                expansionRAM = block1 = block2 = block3 = block5 = false;
                break;
            case 1:
                expansionRAM = true;
                block1 = block2 = block3 = block5 = false;
                break;
            case 2:
                expansionRAM = block5 = false;
                block1 = true;
                block2 = false;
                block3 = false;
                break;
            case 3:
                expansionRAM = block5 = false;
                block1 = true;
                block2 = true;
                block3 = false;
                break;
            case 4:
                expansionRAM = block5 = false;
                block1 = true;
                block2 = true;
                block3 = true;
                break;
            case 5:
                expansionRAM = true;
                block1 = true;
                block2 = true;
                block3 = true;
                block5 = true;
                break;
        }
        memory_mode = id;
    }

    public int vic_type = 1;

    @Override
    public void switch_video() { // Select the PAL or NTSC kernal
        rom = clock_signal.PAL ? defaultrom : NTSCrom;
    }

    public int memory_mode;

    /**
     * Only slot 0's drive model is registered, whatever number_of_drives is.
     */
    public void register_snapshot(Snapshot snapshot) {
        snapshot.register("SBUS", Sbus);
        snapshot.register("VIA1", VIA1);
        snapshot.register("VIA2", VIA2);
        snapshot.register("AUDIO", vic.audio);
        fd_drive[0].current_drive_model.register_snapshot(snapshot);
    }

    /**
     * Each flag goes through snapshot as 0 or 1 and is set from the returned value, true only when
     * it is exactly 1.
     */
    @Override
    public void snapshot() {
        snapshot(ram);
        snapshot(colorram);
        block1 = snapshot(BYTE, block1 ? 1 : 0) == 1;
        block2 = snapshot(BYTE, block2 ? 1 : 0) == 1;
        block3 = snapshot(BYTE, block3 ? 1 : 0) == 1;
        block5 = snapshot(BYTE, block5 ? 1 : 0) == 1;
        expansionRAM = snapshot(BYTE, expansionRAM ? 1 : 0) == 1;
        clock_signal.PAL = snapshot(BYTE, clock_signal.PAL ? 1 : 0) == 1;
    }
}
