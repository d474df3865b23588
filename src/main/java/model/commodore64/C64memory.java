/*
 * Models the Commodore 64 address space and the hardware wired to it. CPU reads and writes go
 * through one of 32 bank maps, chosen from the CPU I/O port bits and the cartridge GAME and EXROM
 * flags, and each map decides per 4 KB block whether RAM, the ROM image, the cartridge or the I/O
 * chips answer. RAM writes are mirrored into four 16 KB graphics banks that the VIC-II fetches
 * from, except where the character ROM overlays them. The constructor builds the CPU, CIAs, SIDs,
 * VIC-II, tape, four serial-bus drives and the control-port buttons, and installs a master-clock
 * callback that steps video, CPU, SID, tape and CIAs in that order. Resets, file loading,
 * snapshots and the serial-bus glue all work on the shared ram, zone and bank state.
 */
package model.commodore64;

import common.Memory;
import common.Memory_Bank;
import common.ROM;
import common.Remote_Monitor;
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import model.commodore64.cartridge.C64_Cartridge;
import model.commodore64.cartridge.CRT_c64;
import model.commodore64.cartridge.Cartridge;

import zalrito.MOS6526;
import zalrito.cpu.MOS6510;
import zalrito.cpu.MOS8502;
import zalrito.sid.SID;
import zalrito.sid.SID_chip;
import zalrito.video.VIC_II;

import output.VDU;

import tools.Assembler;
import tools.Commodore_BASIC;
import tools.psidplayer.PSID_player;

/**
 * Model of the Commodore 64 system
 */
public class C64memory extends Memory {

    /**
     * phase_2 starts false in video(); while it is true, I/O writes are deferred through
     * stretch_cpu and stretch_write, and I/O reads copy it into stretch_cpu.
     */
    protected boolean phase_2, device_phase_1, stretch_write;
    public final Remote_Monitor remote_monitor;
    public PSID_player player;
    public final CRT_c64 crt;

    /**
     * Number of drives that init_drives connects and that the refresh and power-cycle callbacks
     * service; it indexes fd_drive, so it must stay between 1 and 4.
     */
    public int number_of_drives = 1;

    private final Commodore_BASIC basic_v2;
    public final Assembler assembler;

    public final C64_Cartridge c64_cartridge;

    /**
     * Base CPU address of the VIC-II's 16 KB bank: 0, 0x4000, 0x8000 or 0xC000, set by
     * set_VICII_bank and read by the map whose getGFXByte reads ram directly.
     */
    protected int vicbank;

    protected boolean romON = true; // state of KERNAL and BASIC ROMs
    protected Inputdevice mouse;
    public Cartridge cartridge;
    /**
     * Maps indexed by zone (0-31); several zones share one instance, so per-map state would be
     * shared as well.
     */
    protected final Memory_Bank[] c64banks;
    /**
     * Full 64K image with BASIC at A000-BFFF, character ROM at D000-DFFF and KERNAL at E000-FFFF,
     * indexed directly by the CPU address; all other entries are zero.
     */
    private final int[] C64rom;
    public final SID_chip sid_chip;
    public final SID sid, sid2;
    public final MOS6526 cia1, cia2;
    public final CBM1530 c1530;
    public final Serial_Bus_FDD_Device[] fd_drive;
    protected Floppy_drive drive;
    public final MOS6510 maincpu;
    protected final SerialBus Sbus;
    /**
     * This machine's device number on the serial bus, passed to every set or clear of CLK and DATA
     * so that its own line drive is tracked apart from the drives'.
     */
    protected final int Sbus_mask;
    /**
     * What the VIC-II sees: bank n mirrors CPU addresses n*0x4000 to n*0x4000+0x3FFF, except
     * offsets 0x1000-0x1FFF of banks 0 and 2, which hold the character ROM.
     */
    private final int[][] gfxbanks = new int[4][16384];
    /**
     * Registered slow-clock callback that runs serialOUT; writes to CIA2 schedule it instead of
     * driving the bus inside the write.
     */
    protected final Master_Clock.Support_Cycle_update serial_out_delay;
    public VIC_II vicii;
    /**
     * Device index per control port (0 none, 1 keyboard joystick, 2 gamepad, 3 mouse), used to
     * index port_devices.
     */
    private final int[] control_port;
    public final Joystick joystick;
    /**
     * Cached FLAG state number so each tape pulse can set and clear CIA1's FLAG input without
     * looking it up again.
     */
    protected final int cia1_flag_number;
    public final VDU vdu;

    /**
     * Construction order matters: the drives need Sbus, the CIAs need the CPU's IRQ and NMI lines
     * and slow_clock, the VIC-II must exist before the drives get its palette, and port_devices
     * plus capture_mouse must be filled before update_ports runs.
     */
    public C64memory(final Clock_signal clock_signal, final boolean c64, final VDU vdu) {
        super(clock_signal, true);
        this.vdu = vdu;
        crt = new CRT_c64(this);
        Sbus = new SerialBus();
        Sbus_mask = Sbus.getDeviceNumber();
        fd_drive = new Serial_Bus_FDD_Device[4];
        for (int i = 0; i < fd_drive.length; i++) {
            // The four drives get bus device numbers 8 to 11.
            fd_drive[i] = new Serial_Bus_FDD_Device(8 + i, Sbus, clock_signal, this, vdu.control_panel);
        }
        // When c64 is false, an MOS8502 is built, the slow side gets its own Master_Clock, and
        // D600-D6FF is routed to the d6xx hooks.
        cpu = maincpu = c64 ? new MOS6510(clock_signal, this) : new MOS8502(clock_signal, this);
        slow_clock = c64 ? clock_signal.master_clock : new Master_Clock();
        d6xx_io = !c64;
        // CIA1 drives the CPU's IRQ line and CIA2 its NMI line.
        cia1 = new MOS6526(maincpu.IRQ, slow_clock, "cia1");
        cia1_flag_number = cia1.flag.getStateNumber();
        cia2 = new MOS6526(maincpu.NMI, slow_clock, "cia2");
        ram = new int[65536];
        gfxram = gfxbanks[0];
        c1530 = new CBM1530(this);
        
        final Inputdevice nulldevice = new Inputdevice();
        sid_chip = new SID_chip(slow_clock, clock_signal);
        sid = sid_chip.sid[0];
        sid2 = sid_chip.sid[1];

        keyboard = get_keyboard();
        keyboard.alt_key = new Support_Cycle() {
            @Override
            public void execute() {
                alt_key();
            }
        };
        
        joystick = new Joystick();

        cia1.connectdevice(keyboard);
        // This assignment and the next are replaced when update_ports runs near the end of
        // construction.
        cia1.PA.device[1] = joystick.enabled? joystick : keyboard.joystick;
        cia1.PB.device[1] = mouse;

        video_chip = vicii = video();

        c64_cartridge = new C64_Cartridge(this);
        cartridge = c64_cartridge.init();

        // set up ROM. KERNAL is at E000-FFFF. BASIC is A000-BFFF. Character ROM is D000-DFFF
        final int[] kernal = ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c64/kernal.rom"));
        final int[] basic = ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c64/basic.rom"));
        int[] charrom = ROM.getROM(getClass().getClassLoader().getResourceAsStream("assets/c64/chargen.rom"));
        final int[] jiffydos = new int[65536];
        final int[] c64defaultrom = new int[65536];
        final int[] loadcharrom = new int[65536];
        // The 4 KB character ROM is repeated across all 64K so any address can index it; for
        // example 0xD123 and 0x1123 both give ROM byte 0x123.
        for (int address = 0; address <= 65535; address++) {
            loadcharrom[address] = charrom[address & 0xfff];
        }
        charrom = loadcharrom;
        for (int address = 0xa000; address <= 0xbfff; address++) {
            jiffydos[address] = c64defaultrom[address] = basic[address & 0x1fff];
        }
        for (int address = 0xd000; address <= 0xdfff; address++) {
            jiffydos[address] = c64defaultrom[address] = charrom[address & 0xfff];
        }
        // Only c64defaultrom gets the KERNAL, and only c64defaultrom becomes C64rom.
        for (int address = 0xe000; address <= 0xffff; address++) {
            c64defaultrom[address] = kernal[address & 0x1fff];
        }

        // character set accessible to graphics circuitry:
        for (int address = 0; address <= 65535; address++) {
            // Matches only 0x1000-0x1FFF and 0x9000-0x9FFF (0x5000 and 0xD000 both mask to
            // 0x5000), so the character ROM lands at offset 0x1000 of banks 0 and 2; for example
            // 0x9123 fills gfxbanks[2][0x1123].
            if ((address & 0x7000) == 0x1000) {
                gfxbanks[address >> 14][address & 0x3FFF] = charrom[address & 0xFFF];
            }
        }

        C64rom = c64defaultrom;
        // memory maps indexed by zone: bits 0-2 from the cpu io port, bit 3 GAME, bit 4 EXROM
        c64banks = new Map_______[32];
        c64banks[0] = new Map_______();
        c64banks[1] = c64banks[0];
        c64banks[2] = new Map___H_CK();
        c64banks[3] = new Map__LH_CK();
        c64banks[4] = c64banks[0];
        c64banks[5] = new Map_____I_();
        c64banks[6] = new Map___H_IK();
        c64banks[7] = new Map__LH_IK();
        c64banks[8] = c64banks[0];
        c64banks[9] = new Map_____C_();
        c64banks[10] = new Map_____CK();
        c64banks[11] = new Map__LB_CK();
        c64banks[12] = c64banks[0];
        c64banks[13] = c64banks[5];
        c64banks[14] = new Map_____IK();
        c64banks[15] = new Map__LB_IK();
        // Every zone with bit 4 set and bit 3 clear (16-23) uses this one map, whatever the three
        // port bits are.
        c64banks[16] = c64banks[17] = c64banks[18] = c64banks[19] = c64banks[20] = c64banks[21] = c64banks[22] = c64banks[23] = new Map_xLxxIH();
        c64banks[24] = c64banks[0];
        c64banks[25] = c64banks[9];
        c64banks[26] = c64banks[10];
        c64banks[27] = new Map___B_CK();
        c64banks[28] = c64banks[0];
        c64banks[29] = c64banks[5];
        c64banks[30] = c64banks[14];
        c64banks[31] = new Map___B_IK();
        // Zone 31's map is used until memreset recomputes the zone.
        bank = c64banks[31];

        serial_out_delay = slow_clock.register_support_cycle(new Support_Cycle() {
            @Override
            public void execute() {
                serialOUT();
            }
        });

        for (Serial_Bus_FDD_Device drive : fd_drive) {
            // Drives receive the expanded 64K character ROM and the VIC-II palette.
            drive.setVideo(charrom, vicii.model.getColors());
        }
        assembler = new Assembler(maincpu);
        basic_v2 = new Commodore_BASIC(this);

        // mouse handling
        capture_mouse = new JCheckBox("Capture mouse (ALT-Q)");
        capture_mouse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                update_mouse();
            }
        });
        mouse = new Inputdevice();
        
        // control ports
        control_port = new int[2];
        // Port 0 starts with no device and port 1 with the keyboard joystick; the buttons below
        // are built afterwards so their initial selection matches.
        control_port[0] = 0;
        control_port[1] = 1;
        port_devices[0] = nulldevice;
        port_devices[1] = keyboard.joystick;
        port_devices[2] = joystick;
        port_devices[3] = mouse;
        for (int p = 0; p < 2; p++) {
            for (int d = 0; d < 4; d++) {
                control_port_devices[p][d] = control_port_device(p, d);
            }
        }

        // Connects the chosen devices to CIA1 and sets the mouse state from the checkbox.
        update_ports();        
        vdu.connectInput(keyboard);
        vdu.register_refresh(execute_on_resize());

        remote_monitor = new Remote_Monitor(6510);
        remote_monitor.listener_action = new Support_Cycle() {
            @Override
            public void execute(final String[] args) {
                if (args[0].equals("reset")) {
                    if (args.length > 1 && args[1].equals("0")) {
                        soft_reset();
                    } else {
                        clock_signal.execute_now(reset); // on the clock, as the menu does
                    }
                } else if (args[0].equals("execute")) {
                    if (args.length > 1 && check_valid_arg(args[1])) {
                        clock_signal.execute_now(new Support_Cycle() { // on the clock, the cpu goes on at the decimal address given, as SYS does
                            @Override
                            public void execute() {
                                maincpu.debug_PC = Integer.parseInt(args[1]);
                                maincpu.jump();
                            }
                        });
                    }
                }
            }
        };
        // After each display refresh, only the connected drives are updated.
        vdu.execute_on_refresh = new Support_Cycle() {
            @Override
            public void execute() {
                for (int i = 0; i < number_of_drives; i++) {
                    fd_drive[i].updateDrive();
                }
            }
        };
        // Runs as the clock's power cycle: both TOD clocks step, queued auto-typed input is fed
        // with a flag telling whether the byte at kb_buffer_location is zero, and each connected
        // drive is polled for a disk change.
        power_cycle = new Support_Cycle() {
            @Override
            public void execute() {
                cia1.tod_clock.cycle();
                cia2.tod_clock.cycle();
                if (keyboard.autoinput) {
                    keyboard.autoinput(true, ram[kb_buffer_location()] == 0);
                }
             for (int i = 0; i < number_of_drives; i++) {
                 fd_drive[i].disk_changed();
             }
            }
        };
        clock_signal.set_power_cycles(power_cycle);
        support_cycle = new Support_Cycle() {
            @Override
            public String output() {
                return cia1.status() + " " + cia2.status();
            }
        };
    }

    /**
     * Overridable factory for the keyboard the constructor connects to CIA1 and the display.
     */
    protected Keyboard get_keyboard() {
        return new Keyboard();
    }

    /**
     * Address (0xC6) of the byte whose zero test is passed to the keyboard's auto input;
     * overridable.
     */
    protected int kb_buffer_location() {
        return 198;
    }

    /**
     * The returned callback flags every drive, connected or not, to redraw after a resize.
     */
    protected Support_Cycle execute_on_resize() {
        return new Support_Cycle() {
            @Override
            public void execute() {
                    for (Serial_Bus_FDD_Device d : fd_drive) {
                        d.request_fresh = true;
                    }
            }
        };
    }

    /**
     * Installs the master clock's per-cycle callback and returns a new VIC-II. Within one cycle
     * the order is video, CPU, SID, tape pulse, CIA1, CIA2, then the mouse poll.
     */
    protected VIC_II video() {
        phase_2 = false;
        clock_signal.master_clock.cycle = new Support_Cycle() {

            @Override
            public void execute() {
                video_chip.support_cycle.execute();
                // The cases fall through, so the CPU runs multiplier times per cycle; for example
                // 3 runs it three times, and a value outside 1-4 runs it zero times.
                switch(clock_signal.multiplier) {
                    case 4 : cpu.clock_cycle.execute();
                    case 3 : cpu.clock_cycle.execute();
                    case 2 : cpu.clock_cycle.execute();
                    case 1 : cpu.clock_cycle.execute();
                }
                sid_chip.clock_cycle();
                // The FLAG state is set and cleared at once, giving CIA1 one edge per tape pulse
                // while the motor is on.
                if (c1530.motorON && c1530.getPulse()) {
                    cia1.flag.set_state(cia1_flag_number);
                    cia1.flag.clear_state(cia1_flag_number);
                }
                cia1.clock_cycle.execute();
                cia2.clock_cycle.execute();
                // The mouse position is polled once every 512 slow-clock ticks, when tick & 511 is
                // zero.
                if (mouse.enabled && (slow_clock.tick & 511) == 0) {
                    mouse();
                }
            }

            private void mouse() {
                if ((cia1.PA.output & mouse_mask) == mouse_mask) {  // check for mouse input on the selected port
                    sid.POTX = mouse.potx;
                    sid.POTY = mouse.poty;
                } else {
                    sid.POTX = 0xff;
                    sid.POTY = 0xff;
                }
            }

            @Override
            public String output() { // show CIA flags
                return cia1.status() + "   " + cia2.status();
            }
        };

        return new VIC_II(maincpu, new byte[1024], "c64");
    }
    
    /**
     * Accepts one or more decimal digits only: no sign, spaces or hex.
     */
    private boolean check_valid_arg(final String arg) {
        return arg.matches("[0-9]+");
    }

    /**
     * Replaces the mouse used by port device slot 3 and disables it; CIA1 sees it only after
     * update_ports runs.
     */
    public void connect_mouse(final Inputdevice mouse) {
        this.mouse = mouse;
        port_devices[3] = mouse;
        mouse.enabled = false;
    }
    
    /**
     * CIA1 port A output bit that must be set for the mouse position to reach the SID pot
     * registers: 64 while port 0 holds the mouse, 128 for port 1.
     */
    protected int mouse_mask = 64;
    public final Inputdevice[] port_devices = new Inputdevice[4];
    public final JRadioButton[][] control_port_devices = new JRadioButton[2][4];

    public final JCheckBox capture_mouse;
    /**
     * Current map index (0-31) computed by changeMemConfig and shown by banknumber and
     * get_state_values.
     */
    private int zone;
    
    /**
     * Builds the radio button for one port and device pair, selected initially when that port
     * already holds the device.
     */
    private JRadioButton control_port_device(final int port, final int device) {
        String name = "";
        switch(device) {
            case 0:
                name = "None";
                break;
            case 1:
                name = "Numpad + RCtrl";
                break;
            case 2:
                name = "Gamepad";
                break;
            case 3:
                name = "Mouse";
                break;
        }
        final JRadioButton button = new JRadioButton(name, control_port[port] == device);
        ItemListener listener;
        // The None listener reacts to any state change, selection or deselection, and clears the
        // port; device listeners react only to selection.
        if (device == 0) {
            listener = new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    control_port[port] = 0;
                    update_ports();
                }
            };
        } else {
            listener = new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // port + 1 & 1 parses as (port + 1) & 1, the other port: 0 gives 1 and 1
                        // gives 0. Choosing a device the other port already holds swaps the two
                        // ports instead of sharing one device.
                        if (control_port[port + 1 & 1] == device) {
                            swap_ports();
                        } else {
                            control_port[port] = device;
                        }
                        update_ports();
                    }
                }
            };
        }
        button.addItemListener(listener);
        return button;
    }
    
    /**
     * Exchanges the two ports' devices, then updates the buttons. Selecting port 1's None button
     * first makes its listener set port 1 to 0, so the later selections of c1 on port 0 and c0 on
     * port 1 do not find the same device on the other port and swap again.
     */
    private void swap_ports() {
        final int c0 = control_port[0];
        final int c1 = control_port[1];
        control_port[0] = c1;
        control_port[1] = c0;
        control_port_devices[1][0].setSelected(true);
        control_port_devices[0][c1].setSelected(true);
        control_port_devices[1][c0].setSelected(true);
    }

    private void update_ports() {
        // Port 1's device is attached to CIA1 port A slot 1, and port 0's device to port B slot 1.
        cia1.PA.device[1] = port_devices[control_port[1]];
        cia1.PB.device[1] = port_devices[control_port[0]];
        update_mouse();
    }
    
    /**
     * The mouse is enabled only when the capture box is ticked and a port holds device 3; port 0
     * wins if both do. Whenever it ends up disabled, both pot registers are forced to 0xFF.
     */
    private void update_mouse() {
        if (control_port[0] == 3) {
            mouse_mask = 64;
            mouse.enabled = capture_mouse.isSelected();
        } else if (control_port[1] == 3) {
            mouse_mask = 128;
            mouse.enabled = capture_mouse.isSelected();
        } else {
            mouse.enabled = false;
        }
        if (!mouse.enabled) {
            sid.POTX = 0xff;
            sid.POTY = 0xff;
        }
    }
    
    /**
     * Chains drive models: drive 0 comes first, and each further connected drive wraps the chain
     * built so far, so with three drives the chain is chain(fd2, chain(fd1, fd0)). Drives at or
     * above number_of_drives are disconnected. The final chain becomes both the device-cycle
     * callback and the slave clock's cycle.
     */
    public void init_drives() {
        devices = drive = fd_drive[0].current_drive_model;
        fd_drive[0].connect();
        for (int d = 1; d < fd_drive.length; d++) {
            if (d < number_of_drives) {
                devices = drive = new Floppy_drive_chain(fd_drive[d].current_drive_model, drive);
                fd_drive[d].connect();
            } else {
                fd_drive[d].disconnect();
            }
        }
        vdu.control_panel.clear();
        clock_signal.set_device_cycles(drive);
        clock_signal.slave_clock.cycle = drive;
    }

    public void register_snapshot(final Snapshot snapshot) {
        snapshot.register("SBUS", Sbus);
        snapshot.register("CIA1", cia1);
        snapshot.register("CIA2", cia2);
        snapshot.register("SID", sid);
        snapshot.register("C64CART", c64_cartridge);
        // Only drive 0's model is registered with the snapshot.
        fd_drive[0].current_drive_model.register_snapshot(snapshot);
    }

    /**
     * 256 passes of 128 plus 128 bytes cover all 65536 bytes: 0x0000-0x007F get 0xFF and
     * 0x0080-0x00FF get 0x00, inverted from 0x4000 and restored from 0xC000. Writing through
     * updateRAM keeps the graphics banks in step; colour RAM is zeroed.
     */
    private void clearRam() { // power-up RAM pattern of alternating 128 byte blocks
        int p = 0, ram0 = 0xff, ram1 = 0x00;
        for (int i = 0; i < 256; i++) {
            if (p == 0x4000) {
                ram0 = 0x00;
                ram1 = 0xff;
            }
            if (p == 0xc000) {
                ram0 = 0xff;
                ram1 = 0x00;
            }
            for (int j = 0; j < 128; j++) {
                updateRAM(p++, ram0);
            }
            for (int j = 0; j < 128; j++) {
                updateRAM(p++, ram1);
            }
        }
        for (int i = 0; i < vicii.colorram.length; i++) {
            vicii.colorram[i] = 0;
        }
    }

    public String banknumber() {
        return (cartridge.EXROM ? "EXROM " : "----- ") + (cartridge.GAME ? "GAME  " : "----  ") + "Zone=" + zone + " " + (maincpu.data_bus.RDY ? "RDY" : "---");
    }

    /**
     * Bits 0-5 always read high (63); bit 6 is set when CLK is high and bit 7 when DATA is, so CLK
     * high with DATA low gives 127. The value goes in as peripheral input, so the next CIA2 port A
     * read sees it.
     */
    protected void serialIN() {
        int serial = 63;
        if (Sbus.CLK) {
            serial |= 64;
        }
        if (Sbus.get_DATA()) {
            serial |= 128;
        }
        cia2.PA.peripheralWrite(serial);
    }

    /**
     * Bus lines are the inverse of the port bits. ATN flips whenever it equals the bit 3 test,
     * leaving ATN true exactly when bit 3 is clear, and drive.ATN() is called only on a change.
     * Bit 4 set clears CLK and bit 5 set clears DATA for this machine's mask; clear bits set the
     * lines.
     */
    protected void serialOUT() {
        final int port_a = cia2.PA.read();
        if (Sbus.ATN == ((port_a & 8) == 8)) {
            Sbus.ATN = !Sbus.ATN;
            drive.ATN();
        }
        if ((port_a & 0x10) == 16) {
            Sbus.clrCLK(Sbus_mask);
        } else {
            Sbus.setCLK(Sbus_mask);
        }
        if ((port_a & 0x20) == 32) {
            Sbus.clrDATA(Sbus_mask);
        } else {
            Sbus.setDATA(Sbus_mask);
        }
    }

    @Override
    public void updateRAM() {
        // Uses cpu.AB and data as the CPU bus left them. The graphics copy is skipped for
        // 0x1000-0x1FFF and 0x9000-0x9FFF, so there the VIC-II keeps seeing the character ROM
        // while the CPU sees the written RAM.
        ram[cpu.AB] = data;
        if ((cpu.AB & 0x7000) != 0x1000) {
            gfxbanks[cpu.AB >> 14][cpu.AB & 0x3FFF] = data;
        }
    }
    
    /**
     * Same as the bus form but with an explicit address; this is the form used for bulk writes
     * such as loads, resets and snapshots.
     */
    @Override
    public void updateRAM(final int address, final int data) {
        ram[address] = data;
        if ((address & 0x7000) != 0x1000) {
            gfxbanks[address >> 14][address & 0x3FFF] = data;
        }
    }

    /**
     * RAM-only map and base of all the others; no subclass overrides changeMemConfig, so every
     * zone switches maps through this code.
     */
    public class Map_______ extends Bank {

        @Override
        public void getGFXByte() {
            // When the VIC-II may not take the bus, data keeps its previous value.
            if (vicii.allow_bus_control) {
                data = gfxram[vicii.AB];
            }
        }

        @Override
        public void getByte() {
            data = ram[cpu.AB];
        }

        @Override
        public void setByte() {
            updateRAM();
        }

        /**
         * Peek without moving the bus: address 0 returns the port's direction mask, and address 1
         * refreshes the port and reads it. Other addresses are read by swapping in cpu.AB, calling
         * the dynamically dispatched getByte, and then restoring cpu.AB and data.
         */
        @Override
        public int getByte(final int address) {
            final int saved_address, saved_data;
            if (address == 0) {
                return maincpu.ioport.mask;
            } else if (address == 1) {
                maincpu.setIOport();
                return maincpu.ioport.read();
            } else {
                saved_address = cpu.AB;
                saved_data = data;
                cpu.AB = address;
                getByte();
                final int result = data;
                cpu.AB = saved_address;
                data = saved_data;
                return result;
            }
        }

        @Override
        public void changeMemConfig() {
            // Port pin 5 feeds the tape's CMSC, CSS is reflected on pin 4, and pin 3 feeds CDO,
            // all before the zone is recomputed.
            c1530.set_CMSC(maincpu.ioport.readPIN(5)); // read CMSC value
            if (c1530.CSS) {
                maincpu.ioport.setPIN(4);
            } else {
                maincpu.ioport.clearPIN(4);
            }
            c1530.CDO = maincpu.ioport.readPIN(3);  // read CDO value
            // For example, a port read of 0x37 with GAME true and EXROM false gives 7 | 8 = 15,
            // which selects c64banks[15].
            zone = maincpu.ioport.read() & 7 | (cartridge.GAME ? 8 : 0) | (cartridge.EXROM ? 16 : 0);
            bank = c64banks[zone];
        }
    }
    /**
     * Set by I/O access during phase 2 so the CPU cycle can be stretched.
     */
    protected boolean stretch_cpu = false;
    /**
     * True only for the non-C64 construction; it routes D600-D6FF to d6xx_r and d6xx_w instead of
     * the SID decode.
     */
    private final boolean d6xx_io;

    protected void d6xx_r() {
        // 65xx extra IO is not used in C64
    }
    
    protected void d6xx_w() {
        // 65xx extra IO is not used in C64
    }    

    /**
     * RAM everywhere except D000-DFFF, which goes to the I/O decode; every I/O-visible map extends
     * this class to share iogetByte and iosetByte.
     */
    public class Map_____I_ extends Map_______ {

        @Override
        public void iogetByte() {
            // Reads are never deferred; the flag only records whether the access fell in phase 2.
            stretch_cpu = phase_2;
            // Selects the 256-byte page inside D000-DFFF; for example 0xDC0D gives 12, which is
            // CIA1.
            switch (cpu.AB >> 8 & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    data = vicii.getByte(cpu.AB);
                    break;
                // Without d6xx_io, a D6xx read falls through to the SID decode below.
                case 6:
                    if (d6xx_io) {
                        d6xx_r();
                        break;
                    }
                case 4:
                case 5:
                case 7:
                    // A second SID claims its 32-byte window at register_address; for example
                    // 0xD425 masks to 0xD420 with register index 0x05.
                    if (sid2.enabled && sid2.register_address == (cpu.AB & 0xdfe0)) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    } else {
                        data = sid.getByte(cpu.AB & 0x1f);
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    // Colour RAM holds 1K of 4-bit values; the upper nibble keeps the previous bus
                    // data.
                    data = data & 0xf0 | vicii.colorram[cpu.AB & 0x3ff] & 0xf;
                    break;
                case 12:
                    data = cia1.getByte(cpu.AB);
                    break;
                case 13:
                    // A read of CIA2 register 0 samples the serial bus first, so CLK and DATA are
                    // current.
                    if ((cpu.AB & 0xf) == 0) {
                        serialIN();
                    }
                    data = cia2.getByte(cpu.AB);
                    break;
                case 14:
                    // In the DE and DF pages, a second SID mapped there takes priority over the
                    // cartridge I/O handlers.
                    if (sid2.enabled && sid2.register_address == (cpu.AB & 0xdfe0)) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    } else {
                        cartridge.readIO1();
                    }
                    break;
                case 15:
                    if (sid2.enabled && sid2.register_address == (cpu.AB & 0xdfe0)) {
                        data = sid2.getByte(cpu.AB & 0x1f);
                    } else {
                        cartridge.readIO2();
                    }
                    break;
            }
        }

        @Override
        public void iosetByte() {
            // a write during phase 2 is postponed by stretching the cpu
            if (phase_2) {
                // No chip is written on this call; only the two flags are raised.
                stretch_cpu = true;
                stretch_write = true;
                return;
            }
            switch (cpu.AB >> 8 & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    vicii.setByte(cpu.AB, data);
                    break;
                // Without d6xx_io, a D6xx write falls through to the D7xx check and then to the
                // SID write.
                case 6:
                    if (d6xx_io) {
                        d6xx_w();
                        break;
                    }
                case 7:
                    // A write to D7FF is stored in testbench and, when debugcart is set, ends the
                    // JVM with data as its exit status; otherwise it falls through to the SID
                    // write.
                    if (cpu.AB == 0xd7ff) {
                        testbench = data;
                        if (debugcart) {
                            System.exit(data);
                        }
                    }
                case 4:
                case 5:
                    if (sid2.enabled && sid2.register_address == (cpu.AB & 0xdfe0)) {
                        sid2.setByte(cpu.AB, data);
                    } else {
                        sid.setByte(cpu.AB, data);
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    vicii.colorram[cpu.AB & 0x3ff] = (byte) (data & 0x0f);
                    break;
                case 12:
                    // The light pen fires only on a high-to-low change of CIA1 port B bit 4 caused
                    // by this write.
                    final boolean light_pen_high = cia1.PB.readPIN(4);
                    cia1.setByte(cpu.AB, data);
                    if (light_pen_high && !cia1.PB.readPIN(4)) {
                        vicii.trigger_lp();
                    }
                    break;
                case 13:
                    cia2.setByte(cpu.AB, data);
                    // Writes to CIA2 register 0 (port A) or 2 (its direction register) can change
                    // the VIC bank and the serial outputs: the bank is updated now and serialOUT
                    // is scheduled.
                    switch (cpu.AB & 0xf) {
                        case 0:
                        case 2:
                            set_VICII_bank();
                            slow_clock.schedule_cycle(serial_out_delay);
                            break;
                    }
                    break;
                case 14:
                    if (sid2.enabled && sid2.register_address == (cpu.AB & 0xdfe0)) {
                        sid2.setByte(cpu.AB, data);
                    } else {
                        cartridge.writeIO1();
                    }
                    break;
                case 15:
                    if (sid2.enabled && sid2.register_address == (cpu.AB & 0xdfe0)) {
                        sid2.setByte(cpu.AB, data);
                    } else {
                        cartridge.writeIO2();
                    }
            }
        }

        @Override
        public void getByte() {
            if ((cpu.AB & 0xf000) == 0xd000) {
                iogetByte();
            } else {
                data = ram[cpu.AB];
            }
        }

        @Override
        public void setByte() {
            if ((cpu.AB & 0xf000) == 0xd000) {
                iosetByte();
            } else {
                updateRAM();
            }
        }

        /**
         * Only DE and DF pages use the cartridge's side-effect-free reads. D000-DDFF is not
         * decoded, so no chip register is touched and the result is the data value in place before
         * the call.
         */
        @Override
        public int getByte(final int address) {
            final int saved_address, saved_data;
            if (address == 0) {
                return maincpu.ioport.mask;
            } else if (address == 1) {
                maincpu.setIOport();
                return maincpu.ioport.read();
            } else {
                saved_address = cpu.AB;
                saved_data = data;
                cpu.AB = address;
                if ((address & 0xf000) != 0xd000) {
                    getByte();
                } else if ((address & 0xdf00) == 0xde00) {
                    // read cartridge IO without side effects
                    data = cartridge.readIO1(address);
                } else if ((address & 0xdf00) == 0xdf00) {
                    data = cartridge.readIO2(address);
                }
                final int result = data;
                cpu.AB = saved_address;
                data = saved_data;
                return result;
            }
        }
    }

    /**
     * Reads: RAM at 0000-9FFF and C000-CFFF, BASIC and KERNAL from C64rom, I/O at D000-DFFF.
     * Writes are inherited: I/O at D000-DFFF and RAM elsewhere, including under the ROMs.
     */
    private class Map___B_IK extends Map_____I_ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 10:
                case 11:
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
                case 13:
                    iogetByte();
                    break;
            }
        }
    }

    /**
     * Like the map above, but D000-DFFF reads the character ROM from C64rom; the inherited setByte
     * sends every write to RAM.
     */
    public class Map___B_CK extends Map_______ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
            }
        }
    }

    /**
     * Reads: RAM up to CFFF, I/O at D000-DFFF, KERNAL at E000-FFFF; writes are inherited.
     */
    public class Map_____IK extends Map_____I_ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 13:
                    iogetByte();
                    break;
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
            }
        }
    }

    /**
     * RAM below D000, then the ROM image (character ROM and KERNAL); all writes go to RAM.
     */
    public class Map_____CK extends Map_______ {
        @Override
        public void getByte() {
            data = cpu.AB < 0xd000 ? ram[cpu.AB] : C64rom[cpu.AB];
        }   
    }

    /**
     * Only D000-DFFF reads the character ROM; everything else reads RAM, and all writes go to RAM.
     */
    public class Map_____C_ extends Map_______ {
        @Override
        public void getByte() {
            data = (cpu.AB & 0xf000) == 0xd000 ? C64rom[cpu.AB] : ram[cpu.AB];
        }
    }

    /**
     * Reads: RAM only at 0000-0FFF, CRTLO at 8000-9FFF, CRTHI at E000-FFFF and I/O at D000-DFFF;
     * every other block leaves data unchanged.
     */
    public class Map_xLxxIH extends Map_____I_ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                    data = ram[cpu.AB];
                    break;
                case 8:
                case 9:
                    data = cartridge.CRTLO();
                    break;
                case 13:
                    iogetByte();
                    break;
                case 14:
                case 15:
                    data = cartridge.CRTHI();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setByte() {
            // Masking with 0xE000 tests 8K blocks: 0x8000 covers 8000-9FFF and 0xE000 covers
            // E000-FFFF. Writes to 1000-7FFF and A000-CFFF are ignored.
            if ((cpu.AB & 0xe000) == 0x8000 || (cpu.AB & 0xe000) == 0xe000) {
                cartridge.CRTwriteULTIMAX();
            } else if ((cpu.AB & 0xf000) == 0xd000) {
                iosetByte();
            }
            else if ((cpu.AB & 0xf000) == 0x0000) {
                updateRAM();
            }
        }

        @Override
        public void getGFXByte() {
            // Offsets 0x3000-0x3FFF of any bank read cartridge ROM at F000-FFFF, and everything
            // else reads RAM at vicbank. For example VIC address 0x3ABC gives CARTROM[0xFABC], and
            // 0x0123 with vicbank 0x8000 gives ram[0x8123]. gfxbanks is bypassed, so the character
            // ROM is not seen here.
            data = (vicii.AB & 0x3000) == 0x3000 ? cartridge.CARTROM[vicii.AB | 0xf000] : ram[vicii.AB | vicbank];
        }
        
    }

    /**
     * Reads: CRTLO at 8000-9FFF, CRTHI at A000-BFFF, I/O, then KERNAL. Writes: 8000-9FFF go to the
     * cartridge, D000-DFFF to I/O, and the rest to RAM, including A000-BFFF and E000-FFFF.
     */
    public class Map__LH_IK extends Map_____I_ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 8:
                case 9:
                    data = cartridge.CRTLO();
                    break;
                case 10:
                case 11:
                    data = cartridge.CRTHI();
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 13:
                    iogetByte();
                    break;
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
                default:
                    data = ram[cpu.AB];
            }
        }

        @Override
        public void setByte() {
            if ((cpu.AB & 0xe000) == 0x8000) {
                cartridge.CRTwrite();
            } else if ((cpu.AB & 0xf000) == 0xd000) {
                iosetByte();
            } else {
                updateRAM();
            }
        }
    }

    /**
     * Reads: CRTLO at 8000-9FFF, BASIC, I/O and KERNAL, with RAM elsewhere.
     */
    public class Map__LB_IK extends Map_____I_ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 8:
                case 9:
                    data = cartridge.CRTLO();
                    break;
                case 10:
                case 11:
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
                case 13:
                    iogetByte();
                    break;
                default:
                    data = ram[cpu.AB];
            }
        }

        @Override
        public void setByte() {
            // The second test is not an else, so a write to 8000-9FFF reaches both CRTwrite and
            // updateRAM.
            if ((cpu.AB & 0xe000) == 0x8000) {
                cartridge.CRTwrite();
            }
            if ((cpu.AB & 0xf000) == 0xd000) {
                iosetByte();
            } else {
                updateRAM();
            }
        }
    }

    /**
     * Reads: CRTLO, CRTHI, then the ROM image from D000 (character ROM and KERNAL). Writes to
     * 8000-9FFF go to the cartridge, and all others, D000-DFFF included, go to RAM.
     */
    public class Map__LH_CK extends Map_______ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 8:
                case 9:
                    data = cartridge.CRTLO();
                    break;
                case 10:
                case 11:
                    data = cartridge.CRTHI();
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 13:
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
            }
        }

        @Override
        public void setByte() {
            if ((cpu.AB & 0xe000) == 0x8000) {
                cartridge.CRTwrite();
            } else {
                updateRAM();
            }
        }
    }

    /**
     * Reads: CRTLO at 8000-9FFF, BASIC at A000-BFFF, and the ROM image from D000; writes to
     * 8000-9FFF go to the cartridge, and all others go to RAM.
     */
    public class Map__LB_CK extends Map_______ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 8:
                case 9:
                    data = cartridge.CRTLO();
                    break;
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
                default:
                    data = ram[cpu.AB];
            }
        }

        @Override
        public void setByte() {
            if ((cpu.AB & 0xe000) == 0x8000) {
                cartridge.CRTwrite();
            } else {
                updateRAM();
            }
        }
    }

    /**
     * Reads: CRTHI at A000-BFFF, I/O and KERNAL, with RAM elsewhere. Writes never reach the
     * cartridge: D000-DFFF goes to I/O and the rest to RAM.
     */
    public class Map___H_IK extends Map_____I_ {
        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 10:
                case 11:
                    data = cartridge.CRTHI();
                    break;
                case 13:
                    iogetByte();
                    break;
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
            }
        }

        @Override
        public void setByte() {
            if ((cpu.AB & 0xf000) == 0xd000) {
                iosetByte();
            } else {
                updateRAM();
            }
        }
    }

    /**
     * Reads: CRTHI at A000-BFFF and the ROM image from D000. Writes to 8000-9FFF call CRTwrite
     * even though reads there come from RAM.
     */
    public class Map___H_CK extends Map_______ {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    data = ram[cpu.AB];
                    break;
                case 10:
                case 11:
                    data = cartridge.CRTHI();
                    break;
                case 13:
                case 14:
                case 15:
                    data = C64rom[cpu.AB];
                    break;
                default:
                    data = ram[cpu.AB];
            }
        }

        @Override
        public void setByte() {
            if ((cpu.AB & 0xe000) == 0x8000) {
                cartridge.CRTwrite();
            } else {
                updateRAM();
            }
        }
    }


    @Override
    public void hard_reset() {
        memreset(true);
    }

    /**
     * Shared by both resets; hard also clears RAM and resets the bus, chips, drives, clock and
     * cartridge. Afterwards the cartridge is reset, the port direction is cleared, 31 is written
     * to the port, and changeMemConfig derives a fresh zone from the reset port and cartridge
     * state.
     */
    private void memreset(final boolean hard) {
        cpu = maincpu;
        // Port inputs and outputs are preset before the CPU reset.
        maincpu.ioport.peripheralWrite(0x17);
        maincpu.ioport.output = 63;
        cpu.reset();
        // The map is taken from the zone left over from before the reset; the final
        // changeMemConfig replaces it.
        bank = c64banks[zone];
        if (hard) {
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
            cpu.clock_signal.reset();
            c64_cartridge.hardreset();
        }
        c64_cartridge.reset();
        maincpu.ioport.mask = 0;
        maincpu.ioport.write(31);
        bank.changeMemConfig();
    }

    @Override
    protected void soft_reset() {
        memreset(false);
    }

    protected void alt_key() {
        // ALT-8 directory, ALT-J swap control ports, ALT-Q capture mouse
        switch (keyboard.alt_command) {
            case KeyEvent.VK_8:
                fd_drive[0].directory.toggle_visible();
                break;
            case KeyEvent.VK_J:
                swap_ports();
                break;
            case KeyEvent.VK_Q:
                capture_mouse.setSelected(!capture_mouse.isSelected());
                update_mouse();
                break;
        }
        // The keyboard is reset after every ALT command, recognised or not.
        keyboard.reset_keyboard();
    }

    /**
     * The first two bytes are the load address, low byte first; for example {0x01, 0x08, ...}
     * loads at 0x0801. Writes wrap past 0xFFFF to 0x0000.
     */
    public void quick_load(final int[] file) {
        final int start = file[0] | file[1] << 8;
        for (int l = 0; l < file.length - 2; l++) {
            updateRAM(l + start & 0xffff, file[l + 2]);
        }
    }

    @Override
    public void loadfile(final int [] file, final boolean at_file_address, final int drive, final boolean autorun) {
        // Files of two bytes or fewer are ignored.
        if (file.length > 2) {
            final int filelength = 0; // should vary per filename
            // Word read from 0x37/0x38, high byte at 0x38.
            final int eob = ram[0x38] << 8 | ram[0x37];
            // Either the file's own two-byte header or the BASIC start pointer at 0x2B/0x2C.
            final int start = at_file_address ? file[0] | file[1] << 8 : ram[0x2b] | ram[0x2c] << 8;
            final int offset = 2;
            for (int l = 0; l < file.length - offset; l++) {
                updateRAM(l + start & 0xffff, file[l + offset]);
            }
            // One past the last loaded byte; for example a 102-byte file at 0x0801 carries 100
            // data bytes, so end is 0x0865.
            final int end = start + file.length - offset & 0xffff;
            updateRAM(0x0b, 0x4c);
            updateRAM(0x0f, 0x02);
            updateRAM(0x23, 0x08);
            // Writes end to the pairs at 0x2D, 0x2F and 0x31, low byte first.
            for (int addr = 0x2d; addr < 0x32; addr += 2) {
                updateRAM(addr, end & 0xff);
                updateRAM(addr + 1, end >> 8);
            } // set VARTAB
            updateRAM(0x36, 0xa0);
            updateRAM(0x49, drive);
            updateRAM(0x90, 0x40);
            updateRAM(0x94, 0x40);
            updateRAM(0xa3, 0x40);
            updateRAM(0xae, end & 0xff);
            updateRAM(0xaf, end >> 8);
            updateRAM(0xb7, filelength);
            updateRAM(0xb8, 1);
            updateRAM(0xb9, 0x60);
            updateRAM(0xba, drive);
            // While filelength is 0, this equals eob.
            final int filenameptr = eob - filelength;
            updateRAM(0xbb, filenameptr & 0xff);
            updateRAM(0xbc, filenameptr >> 8);
            updateRAM(0xc3, 0x1);
            updateRAM(0xc4, 0x8);
            // Direct chip writes bypass iosetByte, so neither set_VICII_bank nor the serial output
            // scheduling runs. Port A loses bit 4 and gains bit 6; for example 0x3F becomes 0x2F |
            // 0x40 = 0x6F.
            cia1.setByte(7, 4);
            cia2.setByte(0, cia2.PA.output & 0xaf | 0x40);
            basic_v2.fix_basic(ram[0x2b] | ram[0x2c] << 8);

            if (autorun) {
                // The string is queued for auto typing, which the power cycle feeds.
                keyboard.initautoinput("run;E");
            }
        }
    }

    @Override
    public void snapshot() {
        // Field order is fixed and must match between save and restore; the two cartridge flags
        // are stored as 0 for true.
        maincpu.ioport.output = snapshot(BYTE, maincpu.ioport.output); // read ioport data
        maincpu.ioport.mask = snapshot(BYTE, maincpu.ioport.mask); // ioport ddr
        cartridge.EXROM = snapshot(BYTE, cartridge.EXROM ? 0 : 1) == 0;
        cartridge.GAME = snapshot(BYTE, cartridge.GAME ? 0 : 1) == 0;
        snapshot(ram);
        // Each byte is written back through updateRAM so the graphics banks match the restored
        // RAM.
        for (int l = 0; l < ram.length; l++) {
            updateRAM(l, ram[l]);
        }     
    }

    public void set_VICII_bank() {
        // The low two bits of port A select the bank inverted: 3 gives bank 0 (vicbank 0) and 0
        // gives bank 3 (vicbank 0xC000). Both fields use the same expression so they stay in step.
        gfxram = gfxbanks[~cia2.PA.read() & 3];
        vicbank = (~cia2.PA.read() & 3)<<14;
    }

    /**
     * Model number passed to vicii.set_model by switch_video.
     */
    public int victype = 2;

    @Override
    public void switch_video() {
        // Changes the VIC-II model, reconnects the video output to it, then adjusts the clock.
        vicii.set_model(victype);
        vicii.video_out.connect_video_chip(vicii);
        clock_signal.adjust(true, 1000000);
    }

    @Override
    public String get_state_labels() {
        return "EGCHL LIN CYC EBM VM   CB   Power";
    }

    @Override
    public String get_state_values() {
        // The first column prints the five zone bits under EGCHL; the remaining columns match the
        // VIC-II and power-cycle labels.
        return bool(5, zone, 0) + " " + pad(3, vicii.raster) + " " + pad(3, vicii.getcycle()) + " "
                + bool(3, vicii.displaymode & 7, 0) + " " + vicii.memptr_status() + " " + pad(5, clock_signal.get_next_power());
    }

    @Override
    public int idle_address() {
        return 0xe5d4;
    }

    @Override
    public Memory get_pla(final int number) {
        // Number 0 gives this machine's memory, and any other number gives drive 0's viewable
        // memory.
        return number == 0 ? this : fd_drive[0].current_drive_model.viewable_memory;
    }
}
