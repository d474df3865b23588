/*
 * Builds the settings panels for an emulated C64 (chip models, drives, control ports, JInput, the
 * HVSC music collection, the remote monitor and the keyboard editor) and keeps the emulator state
 * and a plain-text config file in step. config() reads key=value lines from default.cfg and
 * output() writes the same keys back; most keys are applied by pressing the radio buttons that
 * chips() creates, so those panels must exist before config() runs. init_HVSC() and stil() load
 * the HVSC song-length and STIL files into the shared PSID maps. configure() applies command-line
 * options in order and can stop early on a bad argument or once a .prg file is loaded.
 */
package model.commodore64;

import common.Motherboard_settings;
import common.ROM;
import common.Support_Cycle;

import device.drive.Serial_Bus_FDD_Device;
import device.drive.disk.PSID;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import zalrito.MOS6526;

import output.VDU;

import tools.Application;
import tools.keyboard_editor.Keyboard_editor;
import tools.psidplayer.PSID_info;

/**
 * Settings window for the C64 model; subclasses can change the title, memory, config folder and
 * extra config keys through the protected constructor, dir() and options().
 */
public class C64_settings extends Motherboard_settings {
    /**
     * Editor opened by the EDIT button in the keyboard panel built by setup().
     */
    private Keyboard_editor keyboard_editor;
    public final String[] directory={"",""};
    /**
     * Emulator whose loaders, file opener and snapshot support are read and written here.
     */
    private final StartC64 c64;
    /**
     * C64-specific memory object; the panels and listeners reach the chips, drives and ports
     * through it.
     */
    private final C64memory c64memory;
    /**
     * Written to the config as Save_on_exit; config() only ever turns it on, so a "false" entry
     * leaves the box as it is.
     */
    public JCheckBox save_on_exit=toggled_checkBox("Save on Exit",new Support_Cycle());

    /**
     * Passes c64.memory to the base class but keeps c64.mem for the C64-specific work; the
     * protected constructor uses one object for both.
     */
    public C64_settings(StartC64 c64) {
        super("C64 settings",c64.memory);
        this.c64=c64;
        c64memory=c64.mem;
        keyboard_editor=new Keyboard_editor();
    }

    /**
     * For subclasses that supply their own title and memory object; the same memory serves as both
     * the base-class memory and c64memory.
     */
    protected C64_settings(String title,StartC64 c64, C64memory memory) {
        super(title,memory);
        this.c64=c64;
        c64memory=memory;
        keyboard_editor=new Keyboard_editor();
    }

    /**
     * Reads ./<dir()>/default.cfg if it exists and applies each key; a missing file just leaves
     * every setting unchanged.
     */
    @Override
    public void config() {
        // Relative to the working directory, so the file found depends on where the program was
        // started.
        final File cfg=new File("."+File.separator+dir()+File.separator+"default.cfg");
        System.out.println("Config file "+(cfg.exists() ? "":"not ")+"found");
        if(cfg.exists()) {
            final byte[] buffer=ROM.read_file_bytes(cfg);
            final String filecontents=new String(buffer,Charset.defaultCharset());
            // Splits on newline only, so option values keep any other trailing characters on the
            // line.
            final String[] lines=filecontents.split("\n");
            for(String line:lines) {
                String[] option=line.split("=");
                // Lines with no '=' or with more than one '=' (for example a path containing '=')
                // are skipped.
                if(option.length==2) {
                    switch(option[0]) {
                        case "HVSC":
                            // Needs setup() to have built the HVSC labels, because init_HVSC()
                            // writes to them.
                            PSID.root_directory=new File(option[1]);
                            init_HVSC();
                            break;
                        case "ScreenSize":
                            try {
                                int size=Integer.parseInt(option[1],10);
                                // Only 1 to 4 are accepted and map to button indices 0 to 3; a bad
                                // number or a parse error is ignored.
                                if (size>0&&size<5) {
                                    c64memory.vdu.screen_size_control.set_button(size-1);
                                }
                            } catch(Exception e) {}
                            break;
                        case "KeepAspect":
                            memory.video_chip.video_out.keep_aspect.setSelected(option[1].equals("true"));
                            break;
                        case "Default_directory":
                            c64.open_file.directory=new File(option[1]);
                            break;
                        case "Disk_directory":
                            c64.mem.fd_drive[0].directory.file_loader.directory=new File(option[1]);
                            break;
                        case "PRG_directory":
                            c64.loaders[0].directory=new File(option[1]);
                            break;
                        case "TAPE_directory":
                            c64.mem.c1530.file_loader.directory=new File(option[1]);
                            break;
                        case "Open_file_directory":
                            c64.open_file.directory=new File(option[1]);
                            break;
                        // Any value other than "new" selects the old 6526; the CIA buttons must
                        // already exist, as chips() creates them.
                        case "CIA1": cia_button[0].set_button(option[1].equals("new") ? 1:0);break;
                        case "CIA2": cia_button[1].set_button(option[1].equals("new") ? 1:0);break;
                        // Names map to button indices 0, 1 and 2, the order used in VICII();
                        // output() writes these same names.
                        case "VICII_model":
                            switch(option[1]) {
                                case "ntscold":vic_button.set_button(0);break;
                                case "ntsc":vic_button.set_button(1);break;
                                case "pal":vic_button.set_button(2);break;
                            }
                        case "Save_on_exit":if(option[1].equals("true")) {save_on_exit.setSelected(true);}break;
                        // Keys not handled here go to options(), so subclasses can add their own
                        // without touching this switch.
                        default:this.options(option);
                    }
                }
            }
        }
    }

    /**
     * Hook for subclass-specific config keys; receives the two-element key/value pair and does
     * nothing by default.
     */
    protected void options(String[] option) { }

    /**
     * Lays out the six chip panels in a 2x3 grid, creating the buttons that config() and
     * configure() later press.
     */
    @Override
    protected JPanel chips() {
        final JPanel chips=new JPanel(new GridLayout(2,3));
        chips.add(CIA(1,c64memory.cia1));
        chips.add(CIA(2,c64memory.cia2));
        chips.add(CPU());
        chips.add(SID());
        chips.add(SID2());
        chips.add(VICII());
        return chips;
    }

    /**
     * One button group per CIA, filled by CIA(1, ...) and CIA(2, ...) at index number-1.
     */
    private final Application.Grouped_Buttons[] cia_button=new Application.Grouped_Buttons[2];

    protected Application.Grouped_Buttons vic_button;
    private Application.Grouped_Buttons sid_button;
    private Application.Grouped_Buttons sid2_button;
    /**
     * Second-SID address selector: item 0 means disabled and item i stands for
     * register_locations[i].
     */
    private JComboBox<String> location;
    /**
     * Maps (address >> 4) & 0xff to a combo box index, so set_sid2 can turn an address into a
     * selection.
     */
    private int[] rl_index;

    /**
     * Starts on whichever model the chip is using now, and a click only flips that chip's newCIA
     * flag.
     */
    protected JPanel CIA(final int number,final MOS6526 mos6526) {
        JPanel cia=get_box("CIA "+number);
        cia_button[number-1]=new Application.Grouped_Buttons(cia,new String[]{"6526 (old)","6526A (new)"},mos6526.newCIA ? 1:0,0,false) {
            @Override
            protected void execute(int value) {
                mos6526.newCIA=value==1;
            }
        };
        return cia;
    }

    /**
     * The button index is passed straight to set_model, so the label order must match the models
     * it takes.
     */
    private JPanel VICII() {
        JPanel vicii=get_box("VIC-II");
        vic_button=new Application.Grouped_Buttons(vicii,new String[]{"6567R56A (old NTSC)","6567R8 (NTSC)","6569R3 (PAL)"},c64memory.victype,0,false) {
            @Override
            protected void execute(int value) {
                c64memory.vicii.set_model(value);
            }
        };
        return vicii;
    }

    /**
     * Button index 0 is 6581 and 1 is 8580; configure() relies on this when it maps
     * -sidenginemodel.
     */
    protected JPanel SID() {
        JPanel sid=get_box("SID");
        sid_button=new Application.Grouped_Buttons(sid,new String[]{"6581","8580"},c64memory.sid.type,0,false) {
            @Override
            protected void execute(int value) {
                c64memory.sid.switch_type(value);
            }
        };
        return sid;
    }

    /**
     * The model buttons start disabled and are enabled only while a second-SID address is
     * selected.
     */
    protected JPanel SID2() {
        JPanel sid=get_box("2nd SID");
        sid2_button=new Application.Grouped_Buttons(sid,new String[]{"6581","8580"},c64memory.sid2.type,0,false) {
            @Override
            protected void execute(int value) {
                c64memory.sid2.switch_type(value);
            }
        };
        sid2_button.enable_buttons(false);
        JPanel s=new JPanel();
        location=new JComboBox<>();
        location.addItem("Disabled");
        // Index table for set_sid2; entries for addresses not listed stay 0, which means
        // "Disabled".
        rl_index = new int[256];
        // 32 slots from $D400 to $D7E0 plus 16 from $DE00 to $DFE0, 0x20 apart, 48 in all.
        final int[] register_locations=new int[48];
        int pos=0;
        // Example: $D420 gives key (0xD42 & 0xFF) = 0x42 and position 1; the keys in both ranges
        // are distinct even values, so none overwrite each other.
        for (int l=0xd400; l<0xd800; l+=0x20) {
            rl_index[(l >> 4)&0xff]=pos;
            register_locations[pos++]=l;
        }
        for (int l=0xde00; l<0xe000; l+=0x20) {
            rl_index[(l >> 4)&0xff]=pos;
            register_locations[pos++]=l;
        }
        // Starts at 1 because slot 0 ($D400) is shown as "Disabled", keeping combo indices equal
        // to array positions.
        for (int l=1; l<register_locations.length; l++) {
            location.addItem("$"+memory.hex(4,register_locations[l]).toUpperCase());
        }
        location.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Index 0 passes $D400 with enabled=false, so the second SID is switched off
                // rather than placed on the first SID's address.
                final int selected_item=location.getSelectedIndex();
                final boolean enabled=selected_item>0;
                c64memory.sid2.set_address(register_locations[selected_item],enabled);
                sid2_button.enable_buttons(enabled);
            }
        });
        s.add(location);
        sid.add(s);
        return sid;
    }

    /**
     * Takes the address shifted right by four: set_sid2(0x42) selects "$D420", and a value with no
     * slot selects "Disabled". Changing the selection runs the combo box listener, which moves the
     * SID.
     */
    public void set_sid2(int l) {
        l&=0xff;
        if(location!=null) location.setSelectedIndex(rl_index[l]);
    }

    /**
     * Redraws the default screen after each change so the new border mode shows at once.
     */
    @Override
    protected JPanel border_mode() {
        JPanel border_mode=get_box("Border mode");
        new Application.Grouped_Buttons(border_mode,new String[]{"default","debug","vice default"},memory.video_chip.border_mode,0,false) {
            @Override
            public void execute(int value) {
                memory.video_chip.border_mode=value;
                memory.video_chip.video_out.default_screen();
            }
        };
        return border_mode;
    }

    /**
     * Button groups for the drive models, indexed from 0 for drive 8; set_drive presses them.
     */
    private final Application.Grouped_Buttons[] drives=new Application.Grouped_Buttons[4];
    private JLabel psid_status;
    private JLabel number_of_sids;
    private JLabel number_of_songs;

    /**
     * Builds one drive row; device number 8 maps to fd_drive[0], 9 to fd_drive[1], and so on.
     */
    private JPanel drive(final int number) {
        final JPanel drive=new JPanel(new FlowLayout());
        final Serial_Bus_FDD_Device d=c64memory.fd_drive[number-8];
        drive.add(new Label("drive "+number+":"));
        drive.add(d.ON_cb);
        final String[] models=new String[d.drive_model.length];
        for (int i=0; i<models.length; i++) models[i]=d.drive_model[i].name();
        drives[number-8]=new Application.Grouped_Buttons(drive,models,0,0,false) {
            @Override
            protected void execute(final int value) {
                // Re-initialises all drives after the model change so the new model takes effect.
                d.change_model(value);
                c64memory.init_drives();
            }
        };
        return drive;
    }

    /**
     * joy is 0 or 1 and picks a row of control_port_devices; the box title shows it as port 1 or
     * 2.
     */
    private JPanel joystick_port(final int joy) {
        JPanel port=get_box("Control Port "+(joy+1));
        // Putting all four buttons in one group makes the choice of device for a port exclusive.
        final ButtonGroup group=new ButtonGroup();
        port.add(new JLabel("Joystick"));
        JRadioButton button=c64memory.control_port_devices[joy][0];
        group.add(button);
        port.add(button);
        button=c64memory.control_port_devices[joy][1];
        group.add(button);
        port.add(button);
        button=c64memory.control_port_devices[joy][2];
        group.add(button);
        port.add(button);
        // The third device is usable only while port_devices[2] is enabled; setup() updates it
        // after JInput is installed.
        button.setEnabled(c64memory.port_devices[2].enabled);
        port.add(new JSeparator(JSeparator.HORIZONTAL));
        button=c64memory.control_port_devices[joy][3];
        group.add(button);
        port.add(button);
        return port;
    }

    /**
     * Control ports go on top and the floppy drives below; the first group sets how many drives
     * are active and re-initialises them.
     */
    @Override
    protected JPanel devices() {
        final JPanel devices=new JPanel(new BorderLayout());
        final JPanel drives=get_box("Floppy Drives");
        final JPanel drive=new JPanel(new FlowLayout());
        new Application.Grouped_Buttons(drive,new String[]{"1","2","3","4"},c64memory.number_of_drives,1,false) {
            @Override
            protected void execute(final int value) {
                c64memory.number_of_drives=value;
                c64memory.init_drives();
            }
        };
        drives.add(drive);
        // Adds one row per drive, numbering them from 8.
        for(int d=0; d<c64memory.fd_drive.length; d++) drives.add(drive(8+d));
        JPanel control_ports=get_box();
        final JPanel ports=new JPanel(new GridLayout(1,2));
        ports.add(joystick_port(0));
        ports.add(joystick_port(1));
        control_ports.add(ports);
        control_ports.add(c64memory.capture_mouse);
        devices.add(control_ports,BorderLayout.NORTH);
        devices.add(drives,BorderLayout.SOUTH);
        return devices;
    }

    /**
     * 3x2 grid with JInput, HVSC, remote monitor, config saving and keyboard panels.
     */
    @Override
    protected JPanel setup() {
        final JPanel setup=new JPanel(new GridLayout(3,2));
        final JPanel jinput=get_box("JINPUT");
        final boolean installed=c64memory.joystick.installed;
        // Builds "Status:     Installed" or "Status: Not installed" from a shared suffix.
        final JLabel status=new JLabel("Status: "+(installed ? "    I":"Not i")+"nstalled");
        jinput.add(status);
        final JButton install=new JButton((installed ? "Rei":"I")+"nstall JInput");
        install.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Retries the JInput setup; the labels and the joystick buttons change only if it
                // now reports installed.
                c64memory.joystick.setup();
                if(c64memory.joystick.installed) {
                    status.setText("Status: Installed");
                    install.setText("Reinstall JInput");
                    // Enables the third device in both ports according to the joystick's enabled
                    // flag after install.
                    c64memory.control_port_devices[0][2].setEnabled(c64memory.joystick.enabled);
                    c64memory.control_port_devices[1][2].setEnabled(c64memory.joystick.enabled);
                }
            }
        });
        jinput.add(install);
        final JPanel psid=get_box("HVSC");
        setup.add(jinput);
        // These three labels must exist before init_HVSC() runs below, since it writes to them.
        psid_status=new JLabel("Status: "+(PSID.HVSC_installed ? "    I":"Not i")+"nstalled");
        number_of_sids=new JLabel("Number of SIDS:0");
        number_of_songs=new JLabel("Number of songs:0");
        psid.add(psid_status);
        psid.add(number_of_sids);
        psid.add(number_of_songs);
        psid.add(new JButton(choose));
        setup.add(psid);
        final JPanel config=new JPanel();
        config.setBorder(BorderFactory.createTitledBorder(VDU.messages.getString("configuration")));
        // Saves output() to ./<dir()>/default.cfg, creating the folder first if needed, in the
        // format config() reads.
        save_configuration=new AbstractAction(VDU.messages.getString("save")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final File theDir=new File("."+File.separator+dir());
                // mkdir makes only the last folder, which is enough because the parent is the
                // working directory.
                if(!theDir.exists()) theDir.mkdir();
                VDU.writefile(new File(theDir+"/default.cfg"),output().getBytes());
            }
        };
        save_config.setAction(save_configuration);
        config.add(save_config);
        config.add(save_on_exit);
        setup.add(remote());
        // Scans the HVSC folder now so the counts shown are current when the panel first appears.
        init_HVSC();
        setup.add(config);
        final JPanel keyboard=new JPanel();
        keyboard.setBorder(BorderFactory.createTitledBorder(VDU.messages.getString("keyboard")));
        final JButton edit=new JButton("EDIT");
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

    /**
     * Writes key=value lines that config() reads back; no newline follows the last line, which the
     * split in config() accepts.
     */
    protected String output() {
        String output=("HVSC="+PSID.root_directory.getAbsolutePath()+"\n");
        output+=("ScreenSize="+VDU.expand+"\n");
        output+=("KeepAspect="+(memory.video_chip.video_out.keep_aspect.isSelected() ? "true":"false")+"\n");
        output+=("Default_directory="+c64.open_file.directory.getAbsolutePath()+"\n");
        output+=("PRG_directory="+c64.loaders[0].directory.getAbsolutePath()+"\n");
        output+=("TAPE_directory="+c64.mem.c1530.file_loader.directory.getAbsolutePath()+"\n");
        output+=("Disk_directory="+c64memory.fd_drive[0].directory.file_loader.directory.getAbsolutePath()+"\n");
        output+=("Open_file_directory="+c64.open_file.directory.getAbsolutePath()+"\n");
        // Indexed by 65 - cycles_per_line: 65 cycles gives "ntsc" (6567R8), 64 gives "ntscold"
        // (6567R56A) and 63 gives "pal" (6569).
        final String[] victypes={"ntsc","ntscold","pal"};
        output+=("VICII_model="+victypes[65-c64memory.vicii.model.cycles_per_line]+"\n");
        output+=("CIA1="+(c64.mem.cia1.newCIA ? "new":"old")+"\n");
        output+=("CIA2="+(c64.mem.cia2.newCIA ? "new":"old")+"\n");
        output+=("Save_on_exit="+(save_on_exit.isSelected() ? "true":"false"));
        return output;
    }

    /**
     * Folder name under the working directory for the config file; subclasses change it to keep a
     * separate config.
     */
    protected String dir() { return "C64"; }

    /**
     * Lays out the remote monitor's status and port fields, keep-alive box and start/stop actions,
     * all owned by the remote monitor.
     */
    private JPanel remote() {
        final JPanel remote=get_box("Remote Monitor");
        remote.add(labeled("status:",c64memory.remote_monitor.status));
        final JPanel port_status=new JPanel(new GridLayout(1,2));
        port_status.add(labeled("port number:",c64memory.remote_monitor.port));
        port_status.add(c64memory.remote_monitor.keep_alive);
        remote.add(port_status);
        final JToolBar actions=new JToolBar();
        actions.add(c64memory.remote_monitor.start_remote);
        actions.add(c64memory.remote_monitor.stop_remote);
        actions.setFloatable(false);
        remote.add(actions);
        return remote;
    }

    /**
     * Puts a caption beside a text field in a flow-laid row.
     */
    private JPanel labeled(String label,JTextField field) {
        final JPanel labeled=new JPanel(new FlowLayout());
        labeled.add(new JLabel(label));
        labeled.add(field);
        return labeled;
    }

    /**
     * Lets the user pick the HVSC root folder and rescans it; cancelling leaves the current root
     * and data in place.
     */
    private final Action choose=new AbstractAction("HVSC directory") {
        @Override
        public void actionPerformed(ActionEvent e) {
            final JFileChooser chooser=new JFileChooser();
            chooser.setCurrentDirectory(PSID.root_directory);
            chooser.setDialogTitle("HVSC");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);//disable the "All files" option.
            if(chooser.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
                PSID.root_directory=chooser.getSelectedFile();
                init_HVSC();
            } else {
                System.out.println("No Selection ");
            }
        }
    };

    /**
     * Rebuilds the PSID lookup maps from DOCUMENTS/Songlengths.txt under the HVSC root, attaches
     * STIL text and updates the counts. If the file is missing, the maps end up empty and HVSC
     * counts as not installed.
     */
    private void init_HVSC() {
        final File song_lengths=new File(PSID.root_directory+File.separator+"DOCUMENTS"+File.separator+"Songlengths.txt");
        // An empty buffer splits into one empty line, which matches no branch, so the total stays
        // 0.
        final byte[] buffer=song_lengths.exists() ? ROM.read_file_bytes(song_lengths):new byte[0];
        int total=0;
        int total_songs=0;
        final String filecontents=new String(buffer,Charset.defaultCharset());
        final String[] lines=filecontents.split("\n");
        // Cleared first so a rescan of another root leaves no entries from the old one.
        PSID.fingerprints.clear();
        PSID.filenames.clear();
        String filename="";
        for(String line:lines) {
            // Lines starting with '[' are section headers and are skipped.
            if(!line.startsWith("[")) {
                // A ';' line names the file for the entries after it; substring(2) drops the ';'
                // and the character after it.
                if(line.startsWith(";")) filename=line.substring(2); else {
                    // Entry lines begin with a 32-character MD5; shorter lines are ignored.
                    if(line.length()>=32) {
                        final PSID_info psid_info=new PSID_info();
                        psid_info.md5=line.substring(0,32);
                        // Skips the one separator character after the hash and passes the
                        // space-separated fields to PSID_info.init.
                        psid_info.init(line.substring(33).split(" "));
                        psid_info.filename=filename;
                        total++;
                        total_songs+=psid_info.number_of_songs;
                        PSID.fingerprints.put(psid_info.md5,psid_info);
                        // Two maps: hash to song info, and file path to hash, which stil() uses to
                        // find entries by path.
                        PSID.filenames.put(psid_info.filename,psid_info.md5);
                    }
                }
            }
        }
        // Must come after the maps are filled, since STIL entries are found through
        // PSID.filenames.
        stil();
        // HVSC counts as installed when at least one entry was read.
        PSID.HVSC_installed=total>0;
        psid_status.setText("Status: "+(PSID.HVSC_installed ? "    I":"Not i")+"nstalled");
        number_of_sids.setText("Number of SIDS: "+total);
        number_of_songs.setText("Number of songs: "+total_songs);
        // Opens the player's file chooser on the HVSC root from now on.
        c64memory.player.file_loader.chooser.setCurrentDirectory(PSID.root_directory);
    }

    /**
     * Adds STIL text to songs already loaded from Songlengths.txt; a missing STIL.txt adds
     * nothing.
     */
    private void stil() {
        final File stil=new File(PSID.root_directory+File.separator+"DOCUMENTS"+File.separator+"STIL.txt");
        final byte[] buffer=stil.exists() ? ROM.read_file_bytes(stil):new byte[0];
        final String filecontents=new String(buffer,Charset.defaultCharset());
        final String[] lines=filecontents.split("\n");
        PSID_info psid_info=null;
        boolean valid=false;
        for(String line:lines) {
            // A '#' line ends any block being collected.
            if(line.startsWith("#")) {
                valid=false;
            } else if(line.startsWith("/")) {
                // A '/' line is a file path; its text is collected only if that exact path came
                // from Songlengths.txt.
                valid=PSID.filenames.containsKey(line);
                if(valid) {
                    psid_info=PSID.fingerprints.get(PSID.filenames.get(line));
                    // Reset so the text belongs only to this block and is not added to text from
                    // an earlier scan.
                    psid_info.stil="";
                }
            } else if(valid) {
                // Lines of 3 characters or fewer, such as blank lines, end the block; longer ones
                // are appended with a newline.
                if(line.length()>3) {
                    psid_info.stil+=line+"\n";
                } else {
                    valid=false;
                }
            }
        }
    }

    /**
     * Applies command-line arguments left to right. Returns false with status set when an option
     * lacks its value or has a bad one; unknown options are printed and skipped.
     */
    @Override
    public boolean configure(String[] args) {
        for (int pos=0; pos<args.length; pos++) {
            if (args[pos].length()>0) {
                if (args[pos].charAt(0)=='-') {
                    switch (args[pos]) {
                        // The model is set by pressing its button, as in config(), and then the
                        // VIC-II is put back to its start state.
                        case "-ntscold": vic_button.set_button(0); c64memory.vicii.set_to_start(); break;
                        case "-ntsc": vic_button.set_button(1); c64memory.vicii.set_to_start(); break;
                        case "-pal": vic_button.set_button(2); c64memory.vicii.set_to_start(); break;
                        case "-8":
                            pos++;
                            // Every option that takes a value moves pos past it first and fails
                            // here if the arguments ran out.
                            if (pos>=args.length) {
                                status="missing filename";
                                return false;
                            }
                            c64memory.fd_drive[0].directory.load(Paths.get(args[pos]));
                            // Mounts the image in drive 8, then queues a load of its first entry
                            // to run when the CPU reaches idle.
                            memory.cpu.execute_at_idle(autoload_disk(c64memory.fd_drive[0].directory.get_load_string(0)));
                            break;
                        case "-debugcart": memory.debugcart=true; break;
                        case "-default": c64memory.c64_cartridge.eject.execute(); break;
                        case "-cartcrt":
                            pos++;
                            if (pos>=args.length) {
                                status="missing cartridge";
                                return false;
                            }
                            c64memory.crt.read(ROM.read(args[pos]));
                            break;
                        // Removes the speed limit and calls start(false) on sid_chip.
                        case "-warp": memory.clock_signal.limit_speed(false); c64memory.sid_chip.start(false); break;
                        case "-ciamodel":
                            pos++;
                            if (pos>=args.length) {
                                status="missing CIA model number";
                                return false;
                            }
                            int cia_model=0;
                            // Only "0" (old) and "1" (new) are accepted, and both CIAs get the
                            // same model.
                            if (args[pos].equals("1")) cia_model=1; else {
                                if (!args[pos].equals("0")) {
                                    status="invalid CIA model number";
                                    return false;
                                }
                            }
                            cia_button[0].set_button(cia_model);
                            cia_button[1].set_button(cia_model);
                            break;
                        case "-sidenginemodel":
                            pos++;
                            if (pos>=args.length) {
                                status="missing sidenginemodel number";
                                return false;
                            }
                            int sid_model=0;
                            // "256" selects button 0 (6581) and "257" button 1 (8580), applied to
                            // both SIDs; any other value fails.
                            if (args[pos].equals("257")) sid_model=1; else {
                                if (!args[pos].equals("256")) {
                                    status="invalid SID model number";
                                    return false;
                                }
                            }
                            sid_button.set_button(sid_model);
                            sid2_button.set_button(sid_model);
                            break;
                        case "-reu":
                            pos++;
                            if (pos>=args.length) {
                                status="missing REU option";
                                return false;
                            }
                            // The token after -reu is always consumed, but only "-reusize 512"
                            // acts; any other REU size fails.
                            if (args[pos].equals("-reusize")) {
                                pos++;
                                if (pos>=args.length) {
                                    status="missing REU size";
                                    return false;
                                }
                                if (args[pos].equals("512")) {
                                    // Clears reu_inserted and then runs enable_reu.
                                    c64memory.c64_cartridge.reu_inserted=false;
                                    c64memory.c64_cartridge.enable_reu.execute();
                                } else {
                                    status="Unsupported REU size";
                                    return false;
                                }
                            }
                            break;
                        case "-snapshot":
                            pos++;
                            if (pos>=args.length) {
                                status="missing snapshot filename";
                                return false;
                            }
                            c64.snapshot.load_snapshot(args[pos]);
                            break;
                        case "-limitcycles":
                            pos++;
                            if (pos>=args.length) {
                                status="missing argument for limitcycles";
                                return false;
                            }
                            try {
                                // Parses the count as decimal and passes a callback that ends the
                                // process with exit code 1.
                                memory.clock_signal.set_TTL(Integer.parseInt(args[pos],10),new Support_Cycle() {
                                    @Override
                                    public void execute() { System.exit(1); }
                                });
                            } catch (Exception e) {
                                status="invalid argument for limitcycle";
                                return false;
                            }
                            break;
                        // Unknown options are reported and the loop goes on.
                        default: System.out.println("unknown option:"+args[pos]);
                    }
                } else {
                    // Only non-option arguments ending in .prg (any case) are used; others are
                    // ignored.
                    if (args[pos].toLowerCase().endsWith(".prg")) {
                        // Steps the machine up to 1000 cycles, looking for an opcode fetch at the
                        // idle address.
                        for (int i=0; i<1000; i++) {
                            c64memory.clock_signal.clock_cycle.execute();
                            if (c64memory.maincpu.clock_cycle.is_fetch_cycle()&&c64memory.maincpu.AB==c64memory.idle_address()) {
                                memory.loadfile(ROM.read(args[pos]),true,0,true);
                                // Returns at once, so arguments after a directly loaded .prg are
                                // not processed.
                                return true;
                            }
                        }
                        // If idle was not reached in 1000 cycles, the load is queued to run when
                        // the CPU gets there.
                        c64memory.maincpu.execute_at_idle(autoload_file(args[pos]));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Ejects any cartridge, selects PAL, new CIAs and SID engine 256, which configure() maps to
     * the 6581.
     */
    private final String[] default_string={"-default","-pal","-ciamodel","1","-sidenginemodel","256"};

    /**
     * number is the 0-based drive index (0 for drive 8); model is a button index in that drive's
     * model list.
     */
    public void set_drive(int number,int model) {
        drives[number].set_button(model);
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes later results as well.
     */
    @Override
    public String[] default_config() {
        return default_string;
    }
}
