/*
 * Base class for the program's Swing windows: it owns one JFrame on the default screen and offers
 * helpers that subclasses use to build it. The helpers scale a font to screen DPI, make vertical
 * boxed panels, size labels, format seconds as clock text, load classpath icons, and group radio
 * buttons whose selection calls an overridable execute hook.
 */
package tools;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import output.VDU;

public class Application {

  public final JFrame frame = new JFrame (GraphicsEnvironment.getLocalGraphicsEnvironment().
    getDefaultScreenDevice().getDefaultConfiguration());

  /**
   * Shows the frame again after a subclass has hidden it.
   */
  public void enable() {
    frame.setVisible (true);
    }

  protected Application() {
    }

  Font get_font (String font_name) {
    // Scales a 14 point size by DPI over 96, so at 144 DPI the font is 14 * 144 / 96 = 21.
    return new Font (font_name, Font.PLAIN, (int) Math.round ((double) 14 * get_resolution() / 96));
    }

  private int get_resolution() { // determine screen resolution
    return Toolkit.getDefaultToolkit().getScreenResolution();
    }

  /**
   * Radio buttons in one ButtonGroup; a subclass overrides execute to react to the chosen value.
   */
  protected class Grouped_Buttons {

    private final JRadioButton[] items;

    public Grouped_Buttons (JPanel grouped_buttons, String[] titles, int set_pos, int offset, boolean language_support) {
      ButtonGroup group = new ButtonGroup();
      items = new JRadioButton [titles.length];
      for (int i = 0; i < titles.length; i++) {
        // The value passed to execute is the index plus offset, so offset 1 turns the first button
        // into value 1.
        final int sp = i + offset;
        // The button whose shifted value equals set_pos starts selected; if none matches, none is
        // selected.
        JRadioButton item = items[i] = new JRadioButton (language_support ? VDU.messages.getString (titles[i])
          : titles[i], set_pos == sp);
        group.add (item);
        grouped_buttons.add (item);
        item.addItemListener (new ItemListener() {
          @Override
          public void itemStateChanged (ItemEvent e) {
            // Only the SELECTED event is handled, so each change calls execute once and the
            // deselection of the old button is ignored.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                execute (sp);
              }
            }
          });
        }
      }

    /**
     * Empty here; a subclass fills it in.
     */
    protected void execute (final int value) {
      }

    /**
     * Takes the raw array index without offset; if this changes the selection, the listener calls
     * execute(number + offset).
     */
    public void set_button (int number) {
      items[number].setSelected (true);
      }

    public void enable_buttons (boolean set) {
      for (JToggleButton button : items) {
        button.setEnabled (set);
        }
      }

    public void enable_button (int number, boolean set) {
      items[number].setEnabled (set);
      }
    }

  protected JPanel get_box (String title) {
    JPanel panel = get_box();
    panel.setBorder (BorderFactory.createTitledBorder (title));
    return panel;
    }

  protected JPanel get_box() {
    JPanel panel = new JPanel();
    panel.setLayout (new BoxLayout (panel, BoxLayout.PAGE_AXIS));
    return panel;
    }

  protected JLabel resized_label (String title, int width) {
    JLabel new_label = new JLabel (title);
    Font new_font = new_label.getFont();
    // Width is counted in font-size units, so width 10 with a 12 point font gives 120 by 12
    // pixels.
    new_label.setPreferredSize (new Dimension (width * new_font.getSize(), new_font.getSize()));
    return new_label;
    }

  /**
   * Examples: 125 seconds without hours gives "2:05", 30 gives "0:30", and 3725 with hours gives
   * "01:02:05"; without hours minutes are not wrapped, so 3725 gives "62:05".
   */
  protected String timer_output (int time, boolean include_hour) {
    int digit = time % 60; // seconds
    String min = include_hour ? "00" : "0";
    String hr = "00";
    String sec = ((digit < 10) ? "0" : "") + digit;
    if (time > 59) { // minutes:seconds
      time /= 60;
      digit = time % 60;
      min = time + "";
      if (include_hour) {
        min = ((digit < 10) ? "0" : "") + digit;
        if (time > 59) { // hours:minutes:seconds
          time /= 60;
          hr = ((time < 10) ? "0" : "") + time;
          }
        }
      }
    return (include_hour ? hr + ":" : "") + min + ":" + sec;
    }

  protected ImageIcon get_icon (String filename) {
    // The stream is closed by try-with-resources; if reading fails, an empty icon is returned.
    try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream (filename)) {
      return new ImageIcon (ImageIO.read (stream));
      }
    catch (IOException e) {
      e.printStackTrace();
      }
    return new ImageIcon();
    }
  }
