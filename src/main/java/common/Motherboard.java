/*
 * Assembles and runs an emulated computer inside a Swing window. The constructor builds the clock,
 * testbench, snapshot handler and display, then calls set_chips to fill memory with the CPU, video
 * chip, keyboard and devices. Only after that does it wire the disassembler and the clock to the
 * computer, its devices and its power callback. It then builds the menu bar, sets the clock speed,
 * sizes the window and installs callbacks for Alt key shortcuts and frame display. Subclasses
 * reshape the machine through protected hooks such as set_chips, adjust_clock, custom_menu,
 * custom_shortcuts and post_snapshot, and every menu action reaches the machine through
 * clock_signal.stop_and_execute.
 */
package common;

import common.custom.Drag_and_Drop;
import common.pin.Clock_signal;

import device.Device;
import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import input.Keyboard;

import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import zalrito.cpu.MOS6502;

import output.VDU;

import tools.Disassembler;
import tools.Testbench;

/*------------------------------------------------------------------------------*/
/* The base class all emulators are defined from. */
/*------------------------------------------------------------------------------*/
public class Motherboard extends Device {
  public final Disassembler  machine_monitor;
  protected File_format      prg;
  /**
   * Optional; when non-null at menu build time, its load item heads the File menu followed by a
   * separator.
   */
  public File_loader         open_file;
  /**
   * Each loader's load item is added to the File menu; a null array adds none and no extra
   * separator.
   */
  public File_loader[]       loaders;
  public int                 saved_flags;
  public final Snapshot      snapshot;
  public VDU                 vdu;
  protected final Clock_signal clock_signal;
  public Memory              memory;
  protected Support_Cycle    monitor;
  /**
   * Stays null in this class unless a subclass sets it; when non-null, the constructor configures
   * it and makes the screen image a drop target, and settings() needs it to be non-null.
   */
  public  Motherboard_settings  settings_menu;
  
  /*----------------------------------------------------------------------------*/
  /* initialisation */
  /*----------------------------------------------------------------------------*/
  protected Motherboard(boolean peripheral_ON) {
    super();
    // Built first because Snapshot, set_chips and the menus all read clock_signal.
    clock_signal   = new Clock_signal();
    testbench      = new Testbench(this);
    snapshot       = new Snapshot(this);
    // The VDU must exist before set_chips, which connects the keyboard to it. getName, badge_size
    // and get_close_option are overridable and run here, before any subclass field initialisers
    // have run.
    vdu = new VDU(getName(),badge_size(),get_close_option());

    // Everything after this line reads memory, so set_chips must leave memory and its cpu,
    // video_chip, keyboard and devices non-null.
    set_chips();       // create the chips used by the computer
    machine_monitor  = new Disassembler(memory);
    clock_signal.set_computer_cycles(this);
    clock_signal.set_device_cycles(memory.devices);

    // power_cycle is a field initialiser, so it is already built here: Java runs field
    // initialisers right after super() and before the rest of the constructor body.
    clock_signal.set_power(power_cycle);

    vdu.connect_video_chip(memory.video_chip);

    // opens the machine monitor once the clock is stable
    monitor = new Support_Cycle() {
      @Override
      public void execute() { if (clock_signal.stable()) machine_monitor.monitorON(); }
    };

    // Menus must come after set_chips because the File menu's reset items take memory.reset and
    // memory.soft_reset.
    create_menus();
    vdu.startTitle(getName(),clock_signal);

    clock_signal.limit_speed(true);
    adjust_clock(peripheral_ON);   // set the clock speed, with or without peripherals
    vdu.default_screen();
    // Sizes the frame to its contents once the default screen has been set up.
    vdu.frame.pack();

    if (settings_menu!=null) {
      settings_menu.config();
      new DropTarget(vdu.dimg_label,new Drag_and_Drop(settings_menu,clock_signal));
    }

    memory.keyboard.alt_key = new Support_Cycle() { // tests keyboard for screen control ALT function keys
      @Override
      public void execute() { shortcuts(); memory.keyboard.reset_keyboard(); }
    };

    // The clock holds this callback; it only raises the video chip's display flag for the current
    // frame.
    clock_signal.display_this_frame = display_this_frame();
  }

  /**
   * Subclasses can return another WindowConstants value to change what closing the window does.
   */
  protected int get_close_option() {return WindowConstants.EXIT_ON_CLOSE;}

  protected Support_Cycle display_this_frame() {
    return new Support_Cycle() {
      @Override
      public void execute() {
        memory.video_chip.display_this_frame = true;
      }
    };
  }

  /*------------------------------------------------------------------------------*/
  /* keyboard shortcuts to configure the screen and clock */
  /*------------------------------------------------------------------------------*/
  protected void shortcuts() {
    // alt_command holds the key code of the last Alt combination. Example: Alt+Ctrl+R picks
    // memory.reset and Alt+R alone picks memory.soft_reset; codes not matched here go to
    // custom_shortcuts.
    switch (memory.keyboard.alt_command) {
      case  KeyEvent.VK_ENTER: vdu.toggle_fullscreen.execute();                           break;
      case  KeyEvent.VK_R:   clock_signal.execute_now(memory.keyboard.CTRL?memory.reset:memory.soft_reset); break;
      // Passes restart=false, whereas every menu_item call in this class passes true.
      case  KeyEvent.VK_M:   clock_signal.stop_and_execute(monitor,false);                 break;
      case  KeyEvent.VK_PAUSE: clock_signal.play_pause();                                          break;
      case  KeyEvent.VK_W:   clock_signal.toggle_speed();                               break;
      default: custom_shortcuts();
    }
    // Cleared to -1 so the same command is not handled again on a later call.
    memory.keyboard.alt_command=-1;
  }

  protected int badge_size() {return 1;}

  protected void custom_shortcuts() {}

  public String getName() {return "Motherboard";}
  
  /*----------------------------------------------------------------------------*/
  /* prevents concurrancy */
  /*----------------------------------------------------------------------------*/
  private final Support_Cycle power_cycle = new Support_Cycle() {
    @Override
    public void execute() {
      if (lock) System.out.println("System too slow");
      else {
        lock=true;
        clock_signal.clock_cycle.execute();
        lock=false;
      }
    }
  };

  /**
   * Set only for the duration of one clock_cycle.execute call in power_cycle.
   */
  private boolean lock;

  /*----------------------------------------------------------------------------*/
  /* set the clock cycle frequency */
  /*----------------------------------------------------------------------------*/
  protected void adjust_clock(boolean peripheral_ON) {
    // Subclasses override this to pass their own value instead of 1000000.
    clock_signal.adjust(peripheral_ON,1000000);
  }

  /*------------------------------------------------------------------------------*/
  /* the menu options displayed on the menu bar */
  /*------------------------------------------------------------------------------*/
  protected JMenu settings() {
    JMenu menu = new JMenu(VDU.messages.getString("menu.settings"));
    clock_signal.limit_speed_cb.setText(VDU.messages.getString("limitspeed"));
    clock_signal.pause_cb.setText(VDU.messages.getString("pause"));
    menu.add(clock_signal.limit_speed_cb);
    menu.add(clock_signal.pause_cb);
    menu.addSeparator();
    menu.add(menu_item(VDU.messages.getString("menu.settings.chipset"), settings_menu.show_machine_menu,true));
    menu.add(menu_item(VDU.messages.getString("menu.settings.screen"), settings_menu.show_screen_menu,true));
    menu.add(menu_item(VDU.messages.getString("menu.settings.colours"), settings_menu.show_color_menu,true));
    menu.add(menu_item(VDU.messages.getString("menu.settings.devices") , settings_menu.show_device_menu,true));
    menu.add(menu_item(VDU.messages.getString("menu.settings.setup") , settings_menu.show_setup_menu,true));
    return menu;
  }

  /*------------------------------------------------------------------------------*/
  /* the menu options displayed on the menu bar */
  /*------------------------------------------------------------------------------*/
  private void create_menus() {
    // Hidden while rebuilt; removeAll lets this run again after a language change without
    // duplicating menus. The resulting order is File, any menus from custom_menu, Language, Help.
    vdu.menuBar.setVisible(false);
    vdu.menuBar.removeAll();
    vdu.addMenu(standard(loaders));
    custom_menu();
    vdu.addMenu(language());
    vdu.addMenu(help());
    vdu.menuBar.setVisible(true);
  }

  protected void custom_menu() {}
  
  /*----------------------------------------------------------------------------*/
  /* default chipset */
  /*----------------------------------------------------------------------------*/
  protected void set_chips() {
    // Order matters below: the CPU and video chip take memory, and the model must exist before
    // pixels is taken from its first buffer.
    memory = new Memory(clock_signal,true);   // setup the memory map
    memory.cpu = new MOS6502(clock_signal,memory);  // create a new CPU
    memory.video_chip = new Video_chip(new String[]{});
    memory.video_chip.model = memory.video_chip.new Video_chip_model(312, 63, 8);
    memory.video_chip.pixels = memory.video_chip.model.pixel_buffers[0];
    memory.video_chip.memory = memory;
    // The assignment inside the call stores the new Keyboard in memory and also connects it to the
    // VDU.
    vdu.connectInput(memory.keyboard = new Keyboard());
    memory.devices = new Device();
  }

  /*------------------------------------------------------------------------------*/
  /* starts the emulator on the Swing event thread */
  /*------------------------------------------------------------------------------*/
  public static void main(final String[] args) {
    // Construction, including all Swing components, runs on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {new Motherboard(true);}
    });
  }


  /*------------------------------------------------------------------------------*/
  /* file menu */
  /*------------------------------------------------------------------------------*/
  private JMenu standard(File_loader[] loaders) {
    JMenu menu = new JMenu(VDU.messages.getString("menu.file"));
    // Optional loaders add their items with a separator; snapshot load and save, screenshot and
    // the reset submenu are always present.
    if (open_file!=null) {menu.add(open_file.load); menu.addSeparator();}
    if (loaders!=null) {for (File_loader loader:loaders) menu.add(loader.load); menu.addSeparator();}
    menu.add(snapshot.file_loader.load);
    menu.add(snapshot.file_loader.save_as);
    menu.add(menu_item("Screenshot", vdu.save_screen_shot,true));

    menu.addSeparator();
    JMenu reset = new JMenu(VDU.messages.getString("reset"));
    // Hard maps to memory.reset and Soft to memory.soft_reset, the same pair that Alt+Ctrl+R and
    // Alt+R pick.
    reset.add(menu_item("Hard",memory.reset,true));
    reset.add(menu_item("Soft",memory.soft_reset,true));
    menu.add(reset);
    return menu;
  }

  private final Support_Cycle toggle_speed = new Support_Cycle() {
    @Override
    public void execute() {
      clock_signal.toggle_speed();
    }
  };

  /**
   * Called by Snapshot after chips are restored from a loaded file and before the clocks are
   * synced; does nothing here.
   */
  protected void post_snapshot() {}

  /*------------------------------------------------------------------------------*/
  /* language menu */
  /*------------------------------------------------------------------------------*/
  private JMenu language() {
    JMenu language = new JMenu(VDU.messages.getString("language"));
    language.add(lang("english","en"));
    language.add(lang("french","fr"));
    language.add(lang("german","de"));
    language.add(lang("italian","it"));
    language.add(lang("spanish","es"));
    language.add(lang("slovak","sk"));
    language.add(lang("turkish","tr"));
    return language;
  }

  private JMenu help() {
    JMenu help = new JMenu(VDU.messages.getString("help"));
    JMenuItem about = new JMenuItem(VDU.messages.getString("about"));
    about.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent event) {
        JOptionPane.showMessageDialog(vdu.frame,
            "[Build 170917.0835]\n"+"Copyright © 2014-2017 Alex Sample"
            ,VDU.messages.getString("about"), JOptionPane.INFORMATION_MESSAGE);
      }
    });
    help.add(about);
    return help;
  }

  private JMenuItem lang(final String language, final String locale) {
    JMenuItem item = new JMenuItem(VDU.messages.getString("language."+language));
    item.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent event) {
        // Loads the bundle whose base name is Messages_ plus the code, for example Messages_fr,
        // and replaces the static VDU.messages for every reader; create_menus then rebuilds the
        // menus so their titles use it.
        VDU.messages = ResourceBundle.getBundle("Messages_"+locale);
        create_menus();
      }
    });
    return item;
  }

  /*------------------------------------------------------------------------------*/
  /* returns true if the CPU is fetching */
  /*------------------------------------------------------------------------------*/
  @Override // device
  public boolean sync() {return memory.cpu.clock_cycle.is_fetch_cycle();}


  /**
   * Wraps a Support_Cycle in a menu item whose click passes it and the restart flag to
   * clock_signal.stop_and_execute.
   */
  protected JMenuItem menu_item(String title,final Support_Cycle execute,final boolean restart) {
    JMenuItem item = new JMenuItem(title);
    item.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent event) {
        clock_signal.stop_and_execute(execute,restart);
      }
    });
    return item;
  }

  // TEST BENCH ===========================================================================
  protected final Testbench  testbench;
  // ======================================================================================
}
