/*
 * Builds the launcher window that lists four emulated machines and starts the chosen one. Clicking
 * a row records it in current_model, enables New Session, enables Resume only when
 * ./<folder>/default.zsf exists, and shows ./<folder>/default.png or a blank picture. New Session
 * calls start(model) for a fresh machine, while Resume and double-click call start(model, file) to
 * hand the snapshot path over. Row order in the table, the model_names folders and the start
 * switch cases all share the same index, 0 to 3.
 */
package portal;

import common.ROM;
import common.Support_Cycle;
import common.custom.Custom_table;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import model.atari2600.Start_Atari2600;
import model.commodore128.StartC128;
import model.commodore64.StartC64;
import model.vic20.StartVIC20;

import tools.Application;

public class Z64K extends Application {

  /**
   * PNG bytes of the blank screen, so a machine with no saved screenshot is shown through the same
   * ImageIO.read path as a default.png file.
   */
  byte[] blank_compressed;
  /**
   * Stays -1 until the first row click; afterwards it holds the row index used for model_names and
   * the start switch.
   */
  private int current_model = -1;

  public Z64K() {
    JPanel panel = get_box ("Machine");
    JPanel models = new JPanel (new GridLayout (1, 2));
    String[] column_names = {"", ""};
    int [][] column_width = {{1,30},{1,30}};  //{icon pixels fixed},{column width}
    Custom_table table = new Custom_table (column_width, column_names, "monospaced");
    table.tablemodel.setRowCount (0);
    table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
    models.add (table);
    JPanel model_info = new JPanel (new GridLayout (2, 1));
    // A new TYPE_INT_RGB image starts black; it is the first icon shown and the source of
    // blank_compressed.
    BufferedImage blank_screen = new BufferedImage (389, 286, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write (blank_screen, "PNG", out);
      blank_compressed = out.toByteArray();
      }
    catch (IOException e) {
      e.printStackTrace();
      }
    JLabel screenshot = new JLabel (new ImageIcon (blank_screen));
    model_info.add (screenshot);
    Border paddingBorder = BorderFactory.createEmptyBorder (10, 10, 10, 10);
    Border border = BorderFactory.createLineBorder (Color.BLUE);
    screenshot.setBorder (BorderFactory.createCompoundBorder (border, paddingBorder));
    models.add (model_info);
    panel.add (models);
    // The rows, the folder names and the start switch cases are matched by position, so a machine
    // added here needs an entry at the same index in each.
    String[] machines = {"Atari 2600", "Commodore 64", "Commodore 128", "VIC 20"};
    String[] model_names = {"atari2600", "C64", "C128", "VIC20"};
    JButton resume = new JButton ("Resume");
    resume.addActionListener (new ActionListener() {
      @Override
      public void actionPerformed (ActionEvent e) {
        // Resume is only enabled after a row click whose default.zsf existed at that moment, so
        // current_model is a valid index here.
        start (current_model, new File ("." + File.separator + model_names[current_model] +
          File.separator + "default.zsf"));
        }
      });
    JButton new_session = new JButton ("New Session");
    new_session.addActionListener (new ActionListener() {
      @Override
      public void actionPerformed (ActionEvent e) {
        start (current_model);
        }
      });
    // Both buttons stay disabled until a row is chosen, because their handlers index model_names
    // with current_model, which starts at -1.
    resume.setEnabled (false);
    new_session.setEnabled (false);
    for (String machine:machines) {
      Object[] row = {" ", machine};
      table.tablemodel.addRow (row);
      }
    table.action_on_left_click = new Support_Cycle() {
      @Override
      public void execute () {
        // Clicking the row that is already chosen does nothing; the buttons and picture are
        // refreshed only when the choice changes.
        if (current_model != table.hover) {
          current_model = table.hover;
          new_session.setEnabled (true);
          File cfg = new File ("." + File.separator + model_names[current_model] + File.separator + "default.png");
          resume.setEnabled (new File ("." + File.separator + model_names[current_model] + File.separator + "default.zsf").exists());
          // For example, choosing "Commodore 64" with ./C64/default.png present shows that file;
          // otherwise the blank PNG bytes are decoded.
          byte[] screen = (cfg.exists()) ? ROM.read_bytes (cfg.getAbsolutePath()) : blank_compressed;
          try {
            screenshot.setIcon (new ImageIcon (ImageIO.read (new ByteArrayInputStream (screen))));
            }
          catch (IOException e) {
            e.printStackTrace();
            }
          }
        }
      };
    table.action_on_double_click = new Support_Cycle() {
      @Override
      public void execute () {
        // Double-click reads table.hover directly and leaves current_model and the buttons
        // unchanged.
        File cfg = new File ("." + File.separator + model_names[table.hover] + File.separator + "default.zsf");
        if (cfg.exists()) {
          start (table.hover, cfg);
          }
        else {
          start (table.hover);
          }
        }
      };
    JPanel bottom = get_box();
    JPanel control = new JPanel();
    control.add (new_session);
    control.add (resume);
    bottom.add (control);
    model_info.add (bottom);
    // Closing the launcher ends the whole JVM, not only this window.
    frame.setDefaultCloseOperation (WindowConstants.EXIT_ON_CLOSE);
    frame.add (panel);
    frame.validate();
    frame.pack();
    frame.setVisible (true);
    }

  /**
   * The launcher frame is hidden, not disposed, so it can be shown again through enable.
   */
  private void start (int model) {
    frame.setVisible (false);
    switch (model) {
      case 0 :
        new Start_Atari2600();
        break;
      case 1 :
        new StartC64();
        break;
      case 2 :
        new StartC128();
        break;
      case 3 :
        new StartVIC20();
        break;
      }
    }

  private void start (int model, File filename) {
    frame.setVisible (false);
    // Only the C64 and C128 starters receive these arguments; cases 0 and 3 start the same way as
    // a new session.
    String[] args = { "-snapshot", filename.getAbsolutePath()};
    switch (model) {
      case 0 :
        new Start_Atari2600();
        break;
      case 1 :
        new StartC64 (args);
        break;
      case 2 :
        new StartC128 (args);
        break;
      case 3 :
        new StartVIC20();
        break;
      }
    }

  /**
   * The window is built on the Swing event dispatch thread.
   */
  public static void main (String[] args) {
    SwingUtilities.invokeLater (new Runnable() {
      @Override
      public void run() {
        new Z64K();
        }
      });
    }
  }
