/*
 * Boots the C128 model. set_chips() builds the memory, settings, file loaders, mouse and window
 * hooks, then start_clock() initialises the drives, hard-resets and starts the clock. One
 * C128memory is shared through the memory, mem and c128_memory fields, so C64 and C128 code see
 * the same machine. Frames are drawn per video chip by its active flag, and snapshots wait for the
 * main CPU.
 */
package model.commodore128;

import common.Support_Cycle;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.drive.disk.PRG;

import input.Mouse;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import model.commodore64.StartC64;

import output.VDU;

import tools.psidplayer.PSID_player;

public class StartC128 extends StartC64 {

public C128memory c128_memory;

public StartC128() {}

public StartC128(String[] args) {
    super(args);
}

@Override
protected void start_clock()
    {
    // Drives are set up before the hard reset, and the drive setting is applied after it.
    mem.init_drives();
    memory.hard_reset();
    c128_memory.settings.set_drive(0, 1);
    clock_signal.adjust(true, 2000000);
    clock_signal.start();
    }

@Override
public void set_chips()
    {
    snapshot.reset();
    // This object must exist before C128_settings, whose constructor reads mem and c128_memory
    // from this instance.
    memory = mem = c128_memory = new C128memory(clock_signal, vdu);
    settings_menu = c128_memory.settings = new C128_settings(this);
    prg = new PRG(memory);
    mem.player = new PSID_player(mem, c128_memory.settings);

    // The general open dialog accepts PRG files and drive 0's d64, g64 and d71 images.
    open_file = new File_loader(new File_format[]{prg, mem.fd_drive[0].d64, mem.fd_drive[0].directory.g64,
        mem.fd_drive[0].d71}, "", new File(""));
    open_file.auto_load = true;

    loaders=new File_loader[]{new File_loader(new File_format[]{prg},"prg",new File("")),
        c128_memory.external_rom_loader,c128_memory.internal_rom_loader};

    Mouse m = new Mouse(((VDU) vdu).frame);

    m.action_on_right_click = new Support_Cycle() {
        @Override
        public void execute()
            {
            String data;
            try
                {
                data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                // Clipboard text is typed into the emulated keyboard; non-text content throws, and
                // the exception is only printed.
                mem.keyboard.initautoinput(data);
                }
            catch (UnsupportedFlavorException | IOException e)
                {
                e.printStackTrace();
                }
            }
    };

    mem.connect_mouse(m);
    init_snapshot();

    // Drive 0's file browser starts in the folder at index 1 of the settings' directory array.
    mem.fd_drive[0].directory.file_loader.directory = new File(c128_memory.settings.directory[1]);

    ((VDU) vdu).frame.addWindowListener(new WindowAdapter(){
        @Override
        public void windowClosing(WindowEvent we)
            {
            // The configuration is saved before dispose only when save_on_exit is ticked.
            if (c128_memory.settings.save_on_exit.isSelected())
                c128_memory.settings.save_configuration.actionPerformed(null);
            we.getWindow().dispose();
            }
        });
        
    ((VDU) vdu).frame.setIconImage(((VDU) vdu).get_icon("c64.png").getImage());
    }

@Override
protected Support_Cycle display_this_frame()
    {
    return new Support_Cycle() {
        @Override
        public void execute() {
            // An inactive chip is skipped for this frame; this is how turning off the second
            // display stops drawing a chip.
            mem.vicii.display_this_frame=mem.vicii.active;
            c128_memory.vdc.display_this_frame=c128_memory.vdc.active;
        }
    };
    }

public static void main(final String[] args) {
    // The emulator is built on the Swing event thread, and the argument constructor is used only
    // when arguments are given.
    SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
            {
            if (args.length > 0)
                new StartC128(args);
            else
                new StartC128();
            }
    });
}

@Override
public int get_accelerated_clock_frequency()
    {
    // The video model's frequency is multiplied by 3 when a CP/M cartridge is inserted and by 2
    // otherwise.
    return mem.video_chip.model.get_frequency()*(mem.c64_cartridge.cpm_inserted?3:2);
    }

@Override
public String getName()
    {
    return "c128";
    }

// a snapshot is taken and restored at an opcode fetch of the 8502, once the Z80 has handed over
@Override
public boolean sync()
    {
    // Because of the &&, super.sync() is not evaluated at all while another CPU holds mem.cpu.
    return mem.cpu == mem.maincpu && super.sync();
    }

@Override
protected int get_close_option()
    {
    return WindowConstants.EXIT_ON_CLOSE;
    }

}
