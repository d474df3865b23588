/*
 * Builds the VIC-20 settings panels and reads and writes the configuration file
 * ./VIC20/default.cfg. config() parses key=value lines into the screen size, aspect, directory and
 * save-on-exit controls. The save action assigned in setup() writes the same five keys back, and
 * StartVIC20 calls it when the window closes if save_on_exit is ticked. Radio groups for memory
 * expansion, video standard, border mode, drive count and joystick port pass each choice straight
 * to VIC20memory or the video chip. configure() turns command-line arguments into disk autoload,
 * memory size and .prg autoload actions.
 */
package model.vic20;

import common.Motherboard_settings;
import common.ROM;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import output.VDU;

import tools.Application;
import tools.keyboard_editor.Keyboard_editor;

public class VIC20_settings extends Motherboard_settings {

    private Keyboard_editor keyboard_editor;

    /**
     * Public so the window-close handler in StartVIC20 can test it before saving.
     */
    public final JCheckBox save_on_exit = new JCheckBox("Save on Exit");

    /**
     * Mirrors the checkbox; set from the file in config() and kept in step by the change listener
     * added there.
     */
    private boolean saving_on_exit;

    public final String[] directory;
    private final StartVIC20 vic20;
    private final VIC20memory vic20memory;
    /**
     * memory_blocks is kept so configure() can press its buttons for the -8k and -unexp options.
     */
    private Application.Grouped_Buttons memory_blocks, vic_type;
    /**
     * Kept so the JInput install action in setup() can enable the Gamepad choice once installation
     * succeeds.
     */
    private JRadioButton joystick_button;

    public VIC20_settings(StartVIC20 vic20) {
        super("VIC20 settings", vic20.mem);
        this.vic20 = vic20;
        vic20memory = vic20.mem;
        keyboard_editor = new Keyboard_editor();
        directory = new String[]{"", ""};
    }

    @Override
    protected JPanel chips() {
        // One row of three columns: CPU, memory and VIC.
        JPanel chips = new JPanel(new GridLayout(1, 3));
        chips.add(CPU());
        chips.add(memory());
        chips.add(vic());
        return chips;
    }

    @Override
    public void config() {
        // Cleared first, so a missing file or a missing Save_on_exit line means saving stays off.
        saving_on_exit = false;
        File cfg = new File("./VIC20/default.cfg");
        System.out.println("Config file " + (cfg.exists() ? "" : "not ") + "found");
        if (cfg.exists()) {
            byte[] buffer = ROM.read_file_bytes(cfg);
            String filecontents = new String(buffer, Charset.defaultCharset());
            String[] lines = filecontents.split("\n");
            for (String line : lines) {
                // Only lines with exactly one '=' are used: "ScreenSize=" splits to one part and a
                // path containing '=' splits to three, so both are skipped.
                String[] option = line.split("=");
                if (option.length == 2) {
                    switch (option[0]) {
                        case "ScreenSize":
                            try {
                                int size = Integer.parseInt(option[1], 10);
                                // File sizes 1 to 4 map to button indexes 0 to 3, so
                                // "ScreenSize=3" selects index 2; a value out of range or not a
                                // number is ignored.
                                if (size > 0 && size < 5) {
                                    vic20memory.vdu.screen_size_control.set_button(size - 1);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case "KeepAspect":
                            // Any value other than exactly "true" clears the keep-aspect box.
                            memory.video_chip.video_out.keep_aspect.setSelected(option[1].equals("true"));
                            break;
                        case "Default_directory":
                            vic20.open_file.directory = new File(option[1]);
                            break;
                        case "Disk_directory":
                            vic20.mem.fd_drive[0].directory.file_loader.directory = new File(option[1]);
                            break;
                        case "Save_on_exit":
                            // Only "true" changes anything; any other value leaves the flag
                            // cleared and the checkbox as it was.
                            if (option[1].equals("true")) {
                                saving_on_exit = true;
                                save_on_exit.setSelected(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }
        // Added after the file is read, so the setSelected call above does not go through it; the
        // flag was set by hand there instead.
        save_on_exit.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The XOR is true only when the flag and the box disagree, so the flag flips to
                // match; change events that leave the selection alone, such as rollover or press,
                // do nothing.
                if (saving_on_exit ^ save_on_exit.isSelected()) {
                    saving_on_exit = !saving_on_exit;
                }

            }
        });
    }

    private JPanel memory() {
        JPanel panel = get_box("memory");
        // Button indexes 0 to 5 run from no extra RAM to full expansion and go unchanged to
        // switch_memory; the initial selection comes from memory_mode.
        memory_blocks = new Application.Grouped_Buttons(panel, new String[]{"No Extra Ram", "3k", "8k", "16k", "24k", "Full"}, vic20memory.memory_mode, 0, false) {
            @Override
            protected void execute(int value) {
                vic20memory.switch_memory(value);
            }
        };
        return panel;
    }

    private JPanel vic() {
        JPanel panel = get_box("VIC");
        // Index 0 is NTSC and 1 is PAL, passed as the model number to set_model.
        vic_type = new Application.Grouped_Buttons(panel, new String[]{"NTSC", "PAL"}, vic20memory.vic_type, 0, false) {
            @Override
            protected void execute(int value) {
                vic20memory.vic.set_model(value);
            }
        };
        return panel;
    }

    @Override
    protected JPanel border_mode() {
        JPanel border_mode = get_box("Border mode");
        new Application.Grouped_Buttons(border_mode, new String[]{"default", "debug"}, memory.video_chip.border_mode, 0, false) {
            @Override
            public void execute(int value) {
                // 0 selects default borders and 1 debug; the mode is stored before default_screen
                // is called on the video output.
                memory.video_chip.border_mode = value;
                memory.video_chip.video_out.default_screen();
            }
        };
        return border_mode;
    }

    /**
     * joy only changes the title, so 0 gives "Control Port 1". Devices are numbered 0 none, 1
     * numeric keypad with right Ctrl, 2 gamepad, and the gamepad choice is enabled only while the
     * joystick reports enabled.
     */
    private JPanel joystick_port(int joy) {
        JPanel port = get_box("Control Port " + (joy + 1));
        ButtonGroup group = new ButtonGroup();
        port.add(new JLabel("Joystick"));
        JRadioButton button = control_port_device("none", 0);
        group.add(button);
        port.add(button);
        button = control_port_device("Numpad + RCtrl", 1);
        group.add(button);
        port.add(button);
        joystick_button = control_port_device("Gamepad", 2);
        group.add(joystick_button);
        port.add(joystick_button);
        joystick_button.setEnabled(vic20memory.joystick.enabled);
        return port;
    }

    private JRadioButton control_port_device(String name, final int device) {
        // Starts selected when its device number equals the current joy_type.
        JRadioButton button = new JRadioButton(name, vic20memory.joy_type == device);
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Changing the choice also fires DESELECTED on the old button of the group;
                // ignoring that keeps switch_joy to one call per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    vic20memory.switch_joy(device);
                }
            }
        };
        button.addItemListener(listener);
        return button;
    }

    @Override
    protected JPanel devices() {
        JPanel devices = new JPanel(new BorderLayout());

        JPanel drives = get_box("Floppy Drives");
        drives.add(number_of_drives());

        // Drive numbers start at 8, so fd_drive[0] is shown as drive 8, fd_drive[1] as drive 9,
        // and so on.
        for (int d = 0; d < vic20memory.fd_drive.length; d++) {
            drives.add(drive(8 + d));
        }

        JPanel control_ports = get_box();
        JPanel ports = new JPanel(new GridLayout(1, 1));
        ports.add(joystick_port(0));
        control_ports.add(ports);

        devices.add(control_ports, BorderLayout.NORTH);
        devices.add(drives, BorderLayout.SOUTH);
        return devices;
    }

    private JPanel drive(int number) {
        JPanel drive = new JPanel(new FlowLayout());
        drive.add(new Label("drive " + number + ":"));
        // Inverse of the numbering above: drive 9 reads fd_drive[1].
        drive.add(vic20memory.fd_drive[number - 8].ON_cb);
        return drive;
    }

    private JPanel number_of_drives() {
        JPanel drive = new JPanel(new FlowLayout());
        new Application.Grouped_Buttons(drive, new String[]{"1", "2", "3", "4"}, vic20memory.number_of_drives, 1, false) {
            @Override
            protected void execute(int value) {
                // The chosen value is stored before init_drives runs, so the drives are rebuilt
                // from the new count.
                vic20memory.number_of_drives = value;
                vic20memory.init_drives();
            }
        };
        return drive;
    }

    @Override
    protected JPanel setup() {
        JPanel setup = new JPanel(new GridLayout(4, 1));
        JPanel jinput = get_box("JINPUT");
        boolean installed = vic20memory.joystick.installed;
        // The padding lines the texts up: "Status:     Installed" against "Status: Not installed".
        final JLabel status = new JLabel("Status: " + (installed ? "    I" : "Not i") + "nstalled");
        jinput.add(status);
        final JButton install = new JButton((installed ? "Rei" : "I") + "nstall JInput");
        install.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                vic20memory.joystick.setup();
                // Labels and the Gamepad button change only when setup leaves the joystick
                // installed; a failed install leaves them as they were.
                if (vic20memory.joystick.installed) {
                    status.setText("Status: Installed");
                    install.setText("Reinstall JInput");
                    joystick_button.setEnabled(vic20memory.joystick.enabled);
                }
            }
        });
        jinput.add(install);
        setup.add(jinput);

        JPanel config = new JPanel();
        config.setBorder(BorderFactory.createTitledBorder(VDU.messages.getString("configuration")));
        save_configuration = new AbstractAction(VDU.messages.getString("save")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes the same keys config() parses, with directories as absolute paths and no
                // newline after the last line.
                String output = "ScreenSize=" + VDU.expand + "\n";
                output += "KeepAspect=" + (memory.video_chip.video_out.keep_aspect.isSelected() ? "true" : "false") + "\n";
                output += "Default_directory=" + vic20.open_file.directory.getAbsolutePath() + "\n";
                output += "Disk_directory=" + vic20memory.fd_drive[0].directory.file_loader.directory.getAbsolutePath() + "\n";
                output += "Save_on_exit=" + (save_on_exit.isSelected() ? "true" : "false");
                File theDir = new File("./VIC20");
                // mkdir creates only this one directory level, under the working directory.
                if (!theDir.exists()) {
                    theDir.mkdir();
                }
                // Resolves to ./VIC20/default.cfg, the same file config() reads.
                VDU.writefile(new File(theDir + "/default.cfg"), output.getBytes());
            }
        };
        save_config.setAction(save_configuration);
        config.add(save_config);
        config.add(save_on_exit);
        setup.add(config);

        JPanel keyboard = new JPanel();
        keyboard.setBorder(BorderFactory.createTitledBorder(VDU.messages.getString("keyboard")));
        JButton edit = new JButton("EDIT");
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                keyboard_editor.enable();
            }
        });
        keyboard.add(edit);
        setup.add(keyboard);

        return setup;
    }

    @Override
    public boolean configure(String[] args) {
        // Empty arguments are skipped and unknown options are printed and passed over. "-8"
        // consumes the next argument as a disk image for drive 8 and queues loading its first
        // directory entry for when the CPU is idle. A bare argument is used only if it ends in
        // ".prg"; for example {"-8k", "game.prg"} selects the 8k expansion and then queues
        // game.prg.
        for (int pos = 0; pos < args.length; pos++) {
            if (args[pos].length() > 0) {
                if (args[pos].charAt(0) == '-') {
                    switch (args[pos]) {
                        case "-8":
                            pos++;
                            if (pos >= args.length) {
                                status = "missing filename";
                                return false;
                            } else {
                                vic20memory.fd_drive[0].directory.load(Paths.get(args[pos]));
                                memory.cpu.execute_at_idle(autoload_disk(vic20memory.fd_drive[0].directory.get_load_string(0)));
                            }
                            break;
                        case "-8k":
                            memory_blocks.set_button(2);
                            break;
                        case "-unexp":
                            memory_blocks.set_button(0);
                            break;
                        default:
                            System.out.println("unknown option:" + args[pos]);
                            break;
                    }
                } else {
                    if (args[pos].endsWith(".prg")) {
                        memory.cpu.execute_at_idle(autoload_file(args[pos]));
                    }
                }
            }
        }
        // Reached whenever no "-8" option was left without its filename.
        return true;
    }

}
