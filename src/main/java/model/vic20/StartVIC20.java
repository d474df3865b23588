/*
 * Assembles a VIC-20 machine on the shared Motherboard base. set_chips builds the VIC20memory, the
 * file loaders, the settings object, keyboard input, snapshot registration and the window-close
 * handler. custom_menu adds the tape, tools and settings menus. The constructor body dereferences
 * mem and memory straight after super(true), so both must already be assigned by set_chips at that
 * point. The body then initialises the drives, hard-resets memory, hands the key matrix to the
 * keyboard and starts the clock last.
 */
package model.vic20;

import common.Motherboard;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.drive.disk.PRG;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import output.VDU;

public class StartVIC20 extends Motherboard {

    /**
     * Same object as the inherited memory field, kept under its VIC20memory type so VIC-20 members
     * such as the drives, keyboard, VIA1 and the 1530 tape unit are reachable without casts.
     */
    public VIC20memory mem;

    //Keyboard mapping
    private final char[][] matrix = {
        {'P', 'H', '=', '0', '8', '6', '4', '2'},
        {'O', 'U', '[', 'o', 'u', 't', 'e', 'q'},
        {'N', '|', ';', 'k', 'h', 'f', 's', 'V'},
        {'M', 'T', '.', 'm', 'b', 'c', 'z', ' '},
        {'D', '/', ',', 'n', 'v', 'x', 'S', 'X'},
        {'R', '\'', 'l', 'j', 'g', 'd', 'a', 'C'},
        {'E', ']', 'p', 'i', 'y', 'r', 'w', '`'},
        {'B', 'L', '-', '9', '7', '5', '3', '1'}
    };

    public StartVIC20() {
        super(true);

//start VIC20
        mem.init_drives();
        memory.hard_reset();
        // The keyboard gets the 8x8 character matrix above together with the CA1 line of the first
        // VIA.
        mem.keyboard.initialise(matrix, mem.VIA1.CA1);

//start the clock
        clock_signal.start();
    }

    @Override
    public String getName() {
        return "vic20";
    }

//============================
//set up all the chips
//============================
    @Override
    protected void set_chips() {

        // Both fields are assigned in one statement so base-class code and VIC-20 code always
        // share a single memory object.
        memory = mem = new VIC20memory(this.clock_signal, this.vdu);

        this.prg = new PRG(memory);
        // The general open-file loader accepts PRG, D64 disk and T64 tape formats and autoloads
        // what it opens, while the loaders array below holds one PRG-only loader.
        open_file = new File_loader(new File_format[]{prg, mem.fd_drive[0].d64, mem.c1530.t64}, "", new File(""));
        open_file.auto_load = true;
        loaders = new File_loader[1];
        loaders[0] = new File_loader(new File_format[]{prg}, "prg", new File(""));
        VIC20_settings settings = new VIC20_settings(this);
        this.settings_menu = settings;

        mem.maincpu.reset();
        vdu.connectInput(mem.keyboard);
        vdu.register_refresh(mem.update_drive_panel);
        init_snapshot();
        // Starts from an empty path; config() may replace it with the Disk_directory value from
        // the saved configuration.
        mem.fd_drive[0].directory.file_loader.directory = new File("");

        ((VDU) vdu).frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Saves before disposing so the configuration is written while every control still
                // holds its value; the null event is harmless because the save action never reads
                // its event.
                if (settings.save_on_exit.isSelected()) {
                    settings.save_configuration.actionPerformed(null);
                }
                e.getWindow().dispose();
            }
        });
    }

    @Override
    protected void custom_menu() {
        settings_menu.init();
        vdu.addMenu(mem.c1530.menu());
        vdu.addMenu(tools());
        vdu.addMenu(settings());
    }

//============================
//'tools' menu
//============================
    private JMenu tools() {
        JMenu menu = new JMenu(VDU.messages.getString("menu.tools"));

        // The monitor is handed to memory as well as put in the menu.
        mem.monitor = monitor;
        menu.add(menu_item("Monitor", monitor, false));
        menu.add(menu_item("Testbench", testbench.enable, true));

        return menu;
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new StartVIC20();
            }
        });
    }

    @Override
    public int get_clock_frequency() {
        // Returns the CPU clock in Hz for the current video standard: 1108405 for PAL, 1022727 for
        // NTSC.
        return mem.clock_signal.PAL ? 1108405 : 1022727;
    }

    private void init_snapshot() {
        // Memory, CPU and video chip are registered under fixed keys, then VIC20memory registers
        // its own remaining parts.
        snapshot.register("VIC20MEM", memory);
        snapshot.register("MAINCPU", mem.maincpu);
        snapshot.register("VIC", memory.video_chip);
        mem.register_snapshot(snapshot);
    }
}
