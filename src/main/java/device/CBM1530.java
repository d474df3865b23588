/*
 * Emulates a datasette. In play mode getPulse is called once per tick and returns true whenever
 * the TAP image's next pulse delay has elapsed. In record mode it times the rising edges of CDO
 * and encodes the gaps into write_buffer, which insert_new_data splices into the TAP buffer. The
 * record, play, stop and rewind actions change CSS and rw, and update_motor derives motorON from
 * CSS and CMSC.
 */
package device;

import common.Memory;
import common.Support_Cycle;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.drive.disk.T64;
import device.drive.disk.TAP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import tools.Tape_Player;

public class CBM1530 {
  // # Tape state ----------------------------------------------------
  private boolean           last_CDO;
  /**
   * Pulse bytes recorded since the last flush; record_start is the index in the TAP buffer where
   * they will be copied.
   */
  private final int[]       write_buffer = new int[0x10000];
  private int               write_buffer_pos;
  private int               record_start;
  /**
   * Tape time of the previous rising CDO edge, the reference for the next recorded gap.
   */
  private int               last_tape_pulse;
  /**
   * Record sets this false and stop sets it back, which also ends edge capture.
   */
  private boolean           rw   = true;                                      // playing (read)
  public int                timer;
  /**
   * Tape time at which getPulse next reports a read pulse, advanced by each delay taken from the
   * TAP image.
   */
  private int               next;
  public Support_Cycle      update_status;
  private int               tape_time;

  // # Get memory pointer --------------------------------------------
  private final Memory      memory;
  
  // # Load files ----------------------------------------------------
  public final File_loader  file_loader;
  public final T64          t64;
  private final TAP         tap;

  // # Motor and transport -------------------------------------------
  public boolean            motorON;
  public boolean            CDO;
  public boolean            CSS;
  private boolean           CMSC;
  /**
   * Countdown in getPulse calls until motorON drops after the motor is told to stop; 0 means no
   * countdown is running.
   */
  private int               motor_ttl;

  public CBM1530(final Memory memory) {
    tape_time = 0;
    update_status = new Support_Cycle();
    motorON = false;
    CDO = false;
    CSS = true;
    CMSC = false;
    this.memory = memory;

    t64 = new T64(memory);
    tap = new TAP();
    
    file_loader = new File_loader(new File_format[] { tap, t64 }, "tape", new File("./tape")) {
      @Override
      public void load(final boolean convert_to_int) {
        super.load(convert_to_int);
        rewind.execute();
      }
    };
    file_loader.action_on_new = new Support_Cycle() {
      @Override
      public void execute() {
        // A new tape is an empty buffer, so reset_tape finds no pulses and total_time starts at
        // zero.
        tap.buffer = new int[0];
        reset_tape();
        tap.total_time = 0;
        update_status.execute();
      }
    };
  }

  public void set_CMSC(final boolean set) {
    if (set ^ CMSC) {
      CMSC = set;
      update_motor();
    }
  }

  private void check_motor() {
    memory.bank.changeMemConfig();
    update_motor();
  }

  private void update_motor() {
    // The motor runs only while a button is down (CSS false) and CMSC is low; otherwise a running
    // motor gets 32,000 calls of run-on instead of stopping at once.
    if (!CMSC && !CSS) {
      motorON = true;
      motor_ttl = 0;
    } else if (motorON) {
      // motor runs on for a while before it stops
      motor_ttl = 32_000;
    }
  }

  private int getTapePulseDelay() {
    // Reaching the end of the image while playing releases the transport, but a delay is still
    // returned so next keeps advancing.
    if (tap.eoi && !CSS) {
      stop.execute();
      update_status.execute();
    }
    return tap.get_next_pulse();
  }

  private void reset_tape() {
    tap.reset();
    tape_time = 0;
    stop.execute();
    // Stop runs before the first delay is read so next is measured from tape time 0, and copying
    // CDO keeps the current level from counting as an edge.
    next = getTapePulseDelay();
    last_CDO = CDO;
  }

  public JMenu menu() {
    final JMenu menu = new JMenu("Datasette");
    menu.add(file_loader.new_file);
    menu.add(file_loader.load);
    menu.add(file_loader.save_as);
    menu.add(menu_item("Record", record, true));
    menu.add(menu_item("Play", play, true));
    menu.add(menu_item("Stop", stop, true));
    menu.add(menu_item("Rewind", rewind, true));
    final Tape_Player tape_player = new Tape_Player(this);
    menu.add(menu_item("Tape Player", new Support_Cycle() {
      @Override
      public void execute() {
        tape_player.enable();
      }
    }, true));
    return menu;
  }

  public final Support_Cycle record  = new Support_Cycle() {
                                       @Override
                                       public void execute() {
                                         // Ignored while already recording; recording starts at
                                         // the TAP read pointer, and eoi is cleared so play can
                                         // start even at the end of the image.
                                         if (rw) {
                                           write_buffer_pos = 0;
                                           rw = false;
                                           last_tape_pulse = tape_time;
                                           record_start = tap.pointer;
                                           tap.eoi = false;
                                           play.execute();
                                         }
                                       }
                                     };

  public final Support_Cycle play    = new Support_Cycle() {
                                       @Override
                                       public void execute() {
                                         if (CSS && !tap.eoi) {
                                           CSS = false;
                                           check_motor();
                                         }
                                       }
                                     };

  public final Support_Cycle stop    = new Support_Cycle() {
                                       @Override
                                       public void execute() {
                                         // Recording ends here, but buffered pulses are only
                                         // written when the motor's run-on expires in getPulse.
                                         if (!CSS) {
                                           CSS = true;
                                           check_motor();
                                           rw = true;
                                         }
                                       }
                                     };

  public final Support_Cycle rewind  = new Support_Cycle() {
                                       @Override
                                       public void execute() {
                                         reset_tape();
                                         timer = 0;
                                         update_status.execute();
                                       }
                                     };

  public boolean getPulse() {
    // # Turn off motor after the run-on delay -------------------------
    if (motor_ttl > 0) {
      motor_ttl--;
      if (motor_ttl == 0) {
        motorON = false;
        if (write_buffer_pos > 0) insert_new_data();
      }
    }

    // # Advance tape counter --------------------------------------------
    if ((tape_time & 0xFFFFF) == 0xFFFFF) {
      if (++timer > 999) timer = 0;
      update_status.execute();
    }

    if (!rw) {
      if (last_CDO ^ CDO) {
        last_CDO = CDO;
        if (CDO) {
          // Gaps up to 2040 ticks become one byte in units of 8 (360 ticks gives 45); longer ones
          // become a 0 marker plus three little-endian bytes (3000 gives 0, 0xB8, 0x0B, 0). Gaps
          // under 8 ticks are reported and dropped.
          final int value = tape_time - last_tape_pulse;
          if (value > 255 * 8) {
            write_buffer[write_buffer_pos++] = 0;
            write_buffer[write_buffer_pos++] = value & 0xFF;
            write_buffer[write_buffer_pos++] = (value >> 8) & 0xFF;
            write_buffer[write_buffer_pos++] = (value >> 16) & 0xFF;
          } else {
            if (value < 8) System.out.println("Write error");
            else
              write_buffer[write_buffer_pos++] = value >> 3;
          }
          // Flushing four slots before the end keeps room for a four-byte entry.
          if (write_buffer_pos >= write_buffer.length - 4) insert_new_data();
          last_tape_pulse = tape_time;
        }
      }
      tape_time++;
    } else if (tape_time++ == next) {
      next += getTapePulseDelay();
      return true;
    }
    return false;
  }

  public int current_tape_time() {
    return tape_time / memory.clock_signal.speed;
  }

  public int total_tape_time() {
    return tap.total_time / memory.clock_signal.speed;
  }

  private void insert_new_data() {
    // The TAP buffer grows only to fit the new data exactly; otherwise the bytes overwrite content
    // from record_start on, which then moves past them.
    if (write_buffer_pos + record_start > tap.buffer.length) {
      final int[] temp = new int[write_buffer_pos + record_start];
      System.arraycopy(tap.buffer, 0, temp, 0, tap.buffer.length);
      tap.buffer = temp;
    }
    System.arraycopy(write_buffer, 0, tap.buffer, record_start, write_buffer_pos);
    record_start += write_buffer_pos;
    write_buffer_pos = 0;
    tap.update_tape_info();
    update_status.execute();
  }

  private JMenuItem menu_item(final String title, final Support_Cycle execute, final boolean restart) {
    final JMenuItem item = new JMenuItem(title);
    item.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        // The action runs through the clock signal's stop_and_execute with the restart flag, which
        // every item here sets to true.
        memory.clock_signal.stop_and_execute(execute, restart);
      }
    });
    return item;
  }
}
