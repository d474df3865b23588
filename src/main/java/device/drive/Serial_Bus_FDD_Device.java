/*
 * Front end for one serial-bus disk drive: it owns the disk, its DOS layer and image formats, and
 * two drive models, one of which at a time is attached to the bus through change_model. It also
 * keeps the drive's panel image, showing door state, power and activity LEDs and the head's track,
 * and redraws it only when request_fresh is set. updateDrive and disk_changed each do a small step
 * of work per call, the latter stepping through the timed insertion sequence that change_disk
 * starts.
 */
package device.drive;

import common.Memory;
import common.Support_Cycle;
import common.custom.Control_Panel;
import common.pin.Clock_signal;
import common.pin.SerialBus;

import device.Floppy_drive;
import device.drive.cbm1541.CBM1541;
import device.drive.cbm1571.CBM1571;
import device.floppy_disk.CBM_DOS;
import device.floppy_disk.DS_DD_5_25;
import device.floppy_disk.Disk_Image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;

import output.Diskviewer;
import output.VDU;

public class Serial_Bus_FDD_Device {
  private int                    disk_change_delay;
  private int                    disk_change_count;

  private final LED              led;
  private int                    track_number;

  private BufferedImage          drive_image;
  private BufferedImage          drive_OPEN;
  private BufferedImage          drive_CLOSE;
  private BufferedImage          drive_text_holder;
  private BufferedImage          LED_ON;
  private BufferedImage          LED_OFF;

  private BufferedImage          POWER_ON;
  private BufferedImage          POWER_OFF;

  /**
   * Bus device number, handed to both models and used again in disconnect.
   */
  private final int              device_mask;

  /**
   * Set by any change to the panel image and cleared by updateDrive once it asks the control panel
   * to redraw the region.
   */
  public boolean                 request_fresh;
  public JCheckBox               ON_cb;
  private final int              drive_number;
  private final Memory           master_memory;
  public Diskviewer              directory;
  public Floppy_drive            current_drive_model;
  public Floppy_drive[]          drive_model;
  private SerialBus              Sbus;
  public DS_DD_5_25              floppy_disk;
  public CBM_DOS                 cbm_dos;
  public Disk_Image              d64;
  public Disk_Image              d71;
  private final Control_Panel    control_panel;
  private final int              region_id;

  public Serial_Bus_FDD_Device(final int drive_number, final SerialBus Sbus, final Clock_signal clock_signal, final Memory master_memory, final Control_Panel control_panel) {
    disk_change_delay = 0;
    disk_change_count = 0;
    track_number = -1;
    this.drive_number = drive_number;
    this.Sbus = Sbus;
    this.master_memory = master_memory;
    this.control_panel = control_panel;

    floppy_disk = new DS_DD_5_25(clock_signal.slave_clock);
    cbm_dos = new CBM_DOS(144, floppy_disk);
    d64 = new Disk_Image("d64", 1, 42, cbm_dos);
    d71 = new Disk_Image("d71", 2, 35, cbm_dos);

    led = new LED(clock_signal.slave_clock);

    drive_model = new Floppy_drive[2];
    device_mask = Sbus.getDeviceNumber();
    current_drive_model = drive_model[0] = new CBM1541(drive_number, Sbus, clock_signal, floppy_disk, led, device_mask);
    drive_model[1] = new CBM1571(drive_number, Sbus, clock_signal, floppy_disk, led, device_mask);

    try {
      drive_OPEN = ImageIO.read(getClass().getClassLoader().getResourceAsStream("assets/images/open.png"));
      drive_image = ImageIO.read(getClass().getClassLoader().getResourceAsStream("assets/images/disk.png"));
    } catch (final IOException e) {
      e.printStackTrace();
    }

    // Drive 8 takes panel position 0; clicking the region toggles the directory viewer, which
    // setVideo creates.
    region_id = control_panel.request_region(drive_image, drive_number - 8, 0, 1, 2, 8, false, new Support_Cycle() {
      @Override
      public void execute() {
        directory.toggle_visible();
      }
    });

    // The closed-door, text-area and LED-off crops are copied from the loaded image before
    // anything is drawn over it, so they keep the original art used later to restore those areas.
    drive_CLOSE = new BufferedImage(135, 100, BufferedImage.TYPE_INT_RGB);
    drive_CLOSE.createGraphics().drawImage(drive_image.getSubimage(72, 0, 135, 100), 0, 0, null);

    drive_text_holder = new BufferedImage(65, 34, BufferedImage.TYPE_INT_RGB);
    drive_text_holder.createGraphics().drawImage(drive_image.getSubimage(225, 2, 65, 34), 0, 0, null);

    POWER_ON = get_LED(10, 4, new Color(255, 223, 217)); // power led
    POWER_OFF = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
    POWER_OFF.createGraphics().drawImage(drive_image.getSubimage(13, 71, 10, 4), 0, 0, null);
    // Painted only after POWER_OFF was captured, so the saved off state still shows the original
    // pixels.
    drive_image.createGraphics().drawImage(POWER_ON, 13, 71, null);

    LED_ON = get_LED(10, 4, new Color(247, 255, 221)); // activity led
    LED_OFF = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
    LED_OFF.createGraphics().drawImage(drive_image.getSubimage(13, 78, 10, 4), 0, 0, null);

    current_drive_model.power = true;
    ON_cb = new JCheckBox("ON", true);
    ON_cb.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        current_drive_model.power = ON_cb.isSelected();
        current_drive_model.ON();
        drive_image.createGraphics().drawImage(current_drive_model.power ? POWER_ON : POWER_OFF, 13, 71, null);
        request_fresh = true;
        current_drive_model.reset();
      }
    });
    // Goes through the full model switch so the drive starts connected and with the disk insertion
    // sequence pending.
    change_model(0);
    d64.read(new int[0]);
  }

  private BufferedImage get_LED(final int width, final int height, final Color color) {
    final BufferedImage led = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = led.createGraphics();
    g.setColor(color);
    g.fillRect(0, 0, width, height);
    g.dispose();

    return led;
  }

  public void setVideo(final int[] characters, final int[][] colors) {
    // Only the first call creates the viewer and marks the disk inserted.
    if (directory == null) {
      directory = new Diskviewer(characters, colors, drive_number, master_memory, this);
      floppy_disk.inserted = true;
    }
  }

  public void updateDrive() {
    // Update directory
    if (directory.size != VDU.expand) {
      directory.updatedir();
    }

    // write track
    if (floppy_disk.track_number != track_number) {
      // The holder art is drawn first to erase the previous track text.
      final Graphics2D g2d = drive_image.createGraphics();
      g2d.drawImage(drive_text_holder, 225, 2, null);
      // The track number counts half-tracks: 34 gives "18.0", 35 gives "18.5", and 0 gives "01.0"
      // after padding.
      String text = Integer.toString((floppy_disk.track_number + 2) >> 1);
      if (text.length() < 2) {
        text = '0' + text;
      }

      text += (floppy_disk.track_number & 1) == 1 ? ".5" : ".0";
      g2d.setColor(Color.black);
      g2d.setFont(new Font(g2d.getFont().getFontName(), java.awt.Font.PLAIN, 28));
      g2d.drawString(text, 228, 30); // left-right, up-down
      g2d.dispose();
      track_number = floppy_disk.track_number;
      request_fresh = true;
    }

    // With power off this test always passes and intensity is forced to 0, so only the off LED
    // shows; otherwise the on image is blended over it at the averaged intensity.
    if (led.intensity_changed() || current_drive_model.power == false) {
      // stop animation if power is off
      if (current_drive_model.power == false) {
        led.intensity_factor = 0f;
      }

      final Graphics2D g2d = drive_image.createGraphics();
      g2d.drawImage(LED_OFF, 13, 78, null);
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, led.intensity_factor));
      g2d.drawImage(LED_ON, 13, 78, null);
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
      g2d.dispose();
      request_fresh = true;
    }

    // Disk changes are written back to the image tracks and directory only while the model reports
    // its motor off.
    if (!current_drive_model.get_motor_status() && floppy_disk.changed) {
      floppy_disk.changed = false;
      cbm_dos.update_image_tracks();
      cbm_dos.update_directory();
      directory.change();
      System.out.println("Disk updated");
    }

    if (request_fresh) {
      request_fresh = false;
      control_panel.redraw_region(region_id);
    }
  }

  public void change_model(final int value) {
    // The old model is powered down and reset before the swap; the new one takes its power from
    // the checkbox and then sees a fresh disk insertion.
    disconnect();
    current_drive_model = drive_model[value];
    connect();
    current_drive_model.connect();
    current_drive_model.reset();
    change_disk();
  }

  public void connect() {
    control_panel.enable_region(region_id, true);
    current_drive_model.power = ON_cb.isSelected();
    current_drive_model.ON();
    ON_cb.setEnabled(true);
  }

  public void disconnect() {
    control_panel.enable_region(region_id, false);
    current_drive_model.power = false;
    current_drive_model.reset();
    ON_cb.setEnabled(false);
    Sbus.setCLK(device_mask);
    Sbus.setDATA(device_mask);
  }

  public void disk_changed() {
    if (disk_change_count == 0) return;

    // Each step runs after 31 calls (the delay counts 30 down to -1), so change_disk's count of 3
    // ends after 93 calls: write protect goes off, on, then off again as the door closes and the
    // disk is marked inserted.
    if (--disk_change_delay < 0) {
      disk_change_delay = 30;
      switch (--disk_change_count) {
        case 0: // Set disk in, write protect off
          floppy_disk.inserted = true;
          request_fresh = true;
          drive_image.createGraphics().drawImage(drive_CLOSE, 72, 0, null);
          floppy_disk.WRITE_PROTECT(false);
          floppy_disk.set_track();
          break;
        case 1: // write protect on
          floppy_disk.WRITE_PROTECT(true);
          break;
        case 2: // write protect off
          floppy_disk.WRITE_PROTECT(false);
          floppy_disk.set_track();
          break;
      }
    }
  }

  public void change_disk() {
    disk_change_delay = 30;
    disk_change_count = 3;
    request_fresh = true;
    // With the door open the disk is out and write protected until disk_changed completes.
    floppy_disk.WRITE_PROTECT(true);
    floppy_disk.inserted = false;
    drive_image.createGraphics().drawImage(drive_OPEN, 72, 0, null);
  }

  public void reset() {
    current_drive_model.reset();
    // Puts the head on half-track 34, shown as 18.0, before replaying the insertion.
    floppy_disk.track_number = 34;
    floppy_disk.set_track();
    change_disk();
  }
}
