/*
 * Builds a settings window with five tabs (chipset, screen, colours, devices, setup). Their
 * contents come from overridable panel factories and from the memory's video output. init fills
 * the tab pane and creates one Support_Cycle per tab. Executing any of these shows the frame near
 * the mouse pointer with that tab selected, so init must run before those fields are used. The
 * other helpers build panels and Support_Cycle actions for subclasses, reading and writing the
 * shared Memory.
 */
package common;

import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import output.VDU;

import tools.Application;

public class Motherboard_settings extends Application {
  /**
   * Rebuilt on each init call; the show_*_menu actions pick tabs by position, so the addTab order
   * in init decides which action opens which tab.
   */
  private final JTabbedPane  tabs;
  /**
   * These five actions stay null until init assigns them.
   */
  public Support_Cycle       show_device_menu;
  public Support_Cycle       show_screen_menu;
  public Support_Cycle       show_color_menu;
  public Support_Cycle       show_machine_menu;
  public Support_Cycle       show_setup_menu;
  public Action              save_configuration;
  protected final JButton    save_config;
  protected final Memory     memory;
  public String status;
  
  public Motherboard_settings(String title,Memory memory) {
    frame.setTitle(title);
    save_config = new JButton(); save_config.setEnabled(false);
    tabs        = new JTabbedPane();
    frame.add(tabs);
    frame.setVisible(false);
    frame.setResizable(false);
    this.memory    = memory;
  }

  /*------------------------------------------------------------------------------*/
  /* hook called by the Motherboard at startup, override to configure defaults */
  /*------------------------------------------------------------------------------*/
  public void config() {}
  
  /**
   * Returns an action that opens the window on the tab at index, with the frame's corner 20 pixels
   * up and left of the pointer, e.g. a pointer at (500,300) puts the frame at (480,280).
   */
  private Support_Cycle show_menu(final int index) {
   return new Support_Cycle() {
     @Override
     public void execute() {
       // State 0 is Frame.NORMAL, which restores the window if it was iconified before it is
       // shown.
       frame.setState(0);
       frame.setVisible(true);
       Point mouse_position = MouseInfo.getPointerInfo().getLocation();
       frame.setLocation((int)mouse_position.getX()-20,(int)mouse_position.getY()-20);
       tabs.setSelectedIndex(index);
     }
   };
  }

  /*------------------------------------------------------------------------------*/
  /* override this to add your custom chips to the menu */
  /*------------------------------------------------------------------------------*/
  protected JPanel chips() {
    return new JPanel();
  }

  /*------------------------------------------------------------------------------*/
  /* Screen menu */
  /*------------------------------------------------------------------------------*/
  private JPanel screen() {
    // Stacks three rows in the box: border mode and deinterlacing side by side, then screen size,
    // then fullscreen and rendering hints side by side.
    JPanel screen = get_box();
    JPanel config = new JPanel(new GridLayout(1, 2));
    config.add(border_mode());
    config.add(memory.video_chip.video_out.deinterlace_mode);
    screen.add(config);
    screen.add(memory.video_chip.video_out.screen_size());
    JPanel bottom_panel = new JPanel(new GridLayout(1, 2)); 
    bottom_panel.add(memory.video_chip.video_out.fullscreen_panel());
    bottom_panel.add(memory.video_chip.video_out.rendering_hints());
    screen.add(bottom_panel); 
    return screen;
  }
  
  /*------------------------------------------------------------------------------*/
  /* Device menu */
  /*------------------------------------------------------------------------------*/
  protected JPanel devices() {
    return new JPanel();
  }
  
  /*------------------------------------------------------------------------------*/
  /* Configure Menu */
  /*------------------------------------------------------------------------------*/
  protected JPanel setup() {
    return new JPanel();
  }
  
  /*------------------------------------------------------------------------------*/
  /* set up and initiate megamenu */
  /*------------------------------------------------------------------------------*/
  public void init() {
    // Keeps the current tab so a rebuild leaves the user on the same page; getSelectedIndex gives
    // -1 while the pane is empty, as on the first call, hence the check below.
    int index = tabs.getSelectedIndex();
    // Dropping the panels from a previous call stops repeated init calls from duplicating tabs.
    tabs.removeAll();
    tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT); // single line of tabs
    tabs.addTab(VDU.messages.getString("menu.settings.chipset"), chips());
    tabs.addTab(VDU.messages.getString("menu.settings.screen"), screen());
    tabs.addTab(VDU.messages.getString("menu.settings.colours"), memory.video_chip.video_out.colors());
    tabs.addTab(VDU.messages.getString("menu.settings.devices") , devices());
    tabs.addTab(VDU.messages.getString("menu.settings.setup") , setup());
    if (index>=0) tabs.setSelectedIndex(index);
    // These indices match the addTab order above: 0 chipset, 1 screen, 2 colours, 3 devices, 4
    // setup.
    show_machine_menu= show_menu(0);
    show_screen_menu = show_menu(1);
    show_color_menu  = show_menu(2);
    show_device_menu = show_menu(3);
    show_setup_menu  = show_menu(4);
    frame.validate();
    // pack sizes the frame to the new tab contents; the constructor made it non-resizable, so the
    // user cannot enlarge it afterwards.
    frame.pack();
  }
  
  protected JPanel border_mode() {return get_box("Border mode");}

  /**
   * Returns true for any input without reading it.
   */
  public boolean configure(String[] config) {return true;}
  
  public String[] default_config() {return new String[]{};}
  
  /*------------------------------------------------------------------------------*/
  /* Adjust the CPU timing */
  /*------------------------------------------------------------------------------*/
  protected JPanel CPU() {
    JPanel cpu = get_box(VDU.messages.getString("cpu_speed"));
    // The four buttons start from the current clock multiplier, and the value passed to execute is
    // written straight back into it.
    new Grouped_Buttons(cpu, new String[]{"normal","double","triple","quadruple"},memory.clock_signal.multiplier,1,true) {
      @Override
      protected void execute(int value) {memory.clock_signal.multiplier=value;}
    };
    return cpu;
  }
  
  protected Support_Cycle autoload_disk(final String load_string) {
    return new Support_Cycle() {
      @Override
      public void execute() { memory.keyboard.initautoinput(load_string);    }
    };
  } 

  protected Support_Cycle autoload_file(final String filename) {
    return new Support_Cycle() {
      @Override
      public void execute() { memory.loadfile(ROM.read(filename),true,0,true);    }
    };
  }
  
  protected JCheckBox toggled_checkBox(final String title,final Support_Cycle action) {
    final JCheckBox cb = new JCheckBox(title);
    // A ChangeListener also fires on rollover and press, not only on selection. The set flag holds
    // the last selection seen, so action runs once per real toggle in either direction. Example:
    // checking the box gives true^false, so set becomes true and action runs; later rollover
    // events give true^true and do nothing.
    cb.addChangeListener(new ChangeListener() {
      // Starts false, matching the new unchecked box.
      private boolean set;
      @Override
      public void stateChanged(ChangeEvent e) {
        if (cb.isSelected()^set) {
          set=!set;
          action.execute();
        }
      }
    });
    return cb;
  }
}
