/*
 * Paces emulated hardware against real time. A background thread started by start calls power once
 * per pass, sleeps to hold 50 passes per second when speed is limited, and fires
 * display_this_frame every 20 ms and status every second. Cycle_Batch steps the clock's cycle tick
 * by tick up to end_of_cycles, and get_next_cycle_batch moves that boundary either to the next
 * frame, running power_cycle, or to an earlier TTL event. When the master and slave clocks differ,
 * the batch counts the faster clock and steps the slower one on all but one of every few ticks. A
 * stop request clears running so the batch ends, and the loop thread then runs the queued
 * stop_cycle.
 */
package common.pin;

import common.Sound_chip;
import common.Support_Cycle;

import device.Device;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBoxMenuItem;

import output.VDU;

public class Clock_signal {
  private boolean lag_valid, slow_master;
  private double clock_ratio = 1;
  private int clock_offset;
  private Cycles_to_Execute clock_synchroniser;
  public boolean running;
  private Support_Cycle null_cycle, stop_cycle;
  private final double TARGET_FPS = 50;
  private boolean debug_mode_on = false, stop;
  public boolean lag_invalid = false;
  private Sound_chip sound_chip; 
  private boolean sound_chip_available = false;
  public int lag;
  public final JCheckBoxMenuItem limit_speed_cb;
  public final JCheckBoxMenuItem pause_cb = new JCheckBoxMenuItem(VDU.messages.getString("pause"));
  public boolean limit_speed;
  public Support_Cycle display_this_frame; 

  public Cycle_Batch clock_cycle;
  public int multiplier = 1;
  private int end_of_cycles;
  public int speed;
  public boolean PAL;

  private Device computer = new Device();
  private Device devices = new Device();

  private Support_Cycle power_cycle;
  private Support_Cycle power;
  private boolean peripherals_ON;

  private boolean TTL_active = false;
  private int TTL;

  private int next_power;
  private Support_Cycle TTL_Cycle;
  public final Master_Clock master_clock = new Master_Clock();
  public final Master_Clock slave_clock = new Master_Clock();
  private int base_cycles_per_second;

  public Clock_signal() {
    limit_speed = true;
    pause_cb.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        pause(pause_cb.getState());
      }
    });
    // All six hooks start as one shared default instance until the setters or set_TTL replace
    // them; stop_cycle and TTL_Cycle are put back to null_cycle after use.
    null_cycle = stop_cycle = power_cycle = power = display_this_frame = TTL_Cycle = new Support_Cycle(); 
    limit_speed_cb = new JCheckBoxMenuItem(VDU.messages.getString("limitspeed"));
    limit_speed_cb.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // XOR is true only when the menu state differs from the field, so a setState that already
        // matches limit_speed changes nothing; the sound chip is restarted only while the loop is
        // running.
        if (limit_speed ^ limit_speed_cb.isSelected()) {
          limit_speed = !limit_speed;
          if (sound_chip_available && is_Running)
            sound_chip.start(limit_speed);
        }
      }
    });

  }

  public final Support_Cycle adjust_clocks = new Support_Cycle() {
    public void execute() {
      initialise_clocks();
    }
  };
  private void initialise_clocks() {
    // Establish master and slave clocks
    slave_clock.cycles_per_second = base_cycles_per_second;
    // The master clock follows the computer's accelerated frequency and the slave follows the base
    // rate given to adjust; whichever is faster becomes the batch's tick counter.
    master_clock.cycles_per_second = computer.get_accelerated_clock_frequency();
    if (master_clock.cycles_per_second != slave_clock.cycles_per_second) {
      slow_master = master_clock.cycles_per_second < slave_clock.cycles_per_second;
      Master_Clock fast = slow_master ? slave_clock : master_clock;
      Master_Clock slow = slow_master ? master_clock : slave_clock;
      clock_ratio = fast.cycles_per_second / (slow.cycles_per_second * 1.0);
      // The synchroniser interval is ratio over (ratio minus one): with fast 1,200,000 and slow
      // 1,000,000 it is 1/0.2 + 1 = 6, so the slow clock misses one of every six fast ticks and
      // keeps the 5:6 ratio.
      clock_synchroniser = new Cycles_to_Execute(fast, 1 / (((fast.cycles_per_second - slow.cycles_per_second) / (slow.cycles_per_second * 1.0))) + 1);
      clock_offset = fast.tick;
      clock_offset += clock_synchroniser.next(); // bring offset up to date in case ratio has changed
      clock_cycle = new Cycle_Batch(fast) {
        protected void run() {
          do {
            this.clock.cycle.execute();
            // On the tick marked by clock_offset the slow clock is skipped and the next skip is
            // scheduled; every other tick also steps the slow clock.
            if (clock_offset == this.clock.tick)
              clock_offset += clock_synchroniser.next();
            else {
              slow.cycle.execute();
              slow.tick++;
            }
          } while(running = running & ++this.clock.tick != end_of_cycles);
        }
      };
    }
    else {
      clock_ratio = 1;
      clock_cycle = new Cycle_Batch(master_clock);    
    }
    if (sound_chip_available)
      sound_chip.set_sample_rate(computer.get_clock_frequency());
  }
  private boolean restart;

  public class Cycle_Batch {
    final Master_Clock clock;
    private final Cycles_to_Execute cycles_per_frame;
    public Cycle_Batch(Master_Clock c) {
      clock = c;
      // Cycles per frame is the clock rate over 50; at 985,248 Hz that is 19,704.96, so the
      // accumulator yields 19,704 or 19,705 ticks per frame.
      cycles_per_frame = new Cycles_to_Execute(c, c.cycles_per_second / TARGET_FPS);
      // Constructing a batch sets the shared boundary fields from the clock's current tick,
      // putting both end_of_cycles and next_power one frame ahead.
      end_of_cycles = next_power = clock.tick + cycles_per_frame.next();
    }
    public void execute() {
      // The boundary is recomputed only when the tick has reached it exactly; run always executes
      // at least one tick because it is a do-while.
      if (clock.tick == end_of_cycles) 
        end_of_cycles = get_next_cycle_batch();  
      run();
    }
    void run() {
      do {
        this.clock.cycle.execute(); // executes the most recent clock registered by a support chip
      } while(running = running & ++clock.tick != end_of_cycles);
    }
    int get_next_cycle_batch() {
      // Here next_power is returned unchanged, so the pending frame boundary still follows after
      // the TTL cycle.
      if (TTL_active && TTL == this.clock.tick) { // TTL reached: run the TTL cycle before the next power cycle
        TTL_active = false;
        execute_now(TTL_Cycle);
        TTL_Cycle = null_cycle;
        return next_power; // time for power cycle
      }
      else {
        next_power += cycles_per_frame.next();
        power_cycle.execute();  
        // A positive TTL is chosen when next_power is not earlier: with next_power 40,000 and TTL
        // 39,000 it returns 39,000. For a negative TTL the comparison is reversed.
        if (TTL_active && (TTL <= 0 || next_power >= TTL) && (TTL >= 0 || next_power <= TTL)) {// TTL overrides next_power cycle if sooner
          return TTL; // A TTL event needs to occur before next power interrupt       
        }
        return next_power;
      }
    }
  }

  /**
   * While the loop is running, the cycle is queued and later run on the loop thread after the
   * current pass; otherwise it runs at once on the caller's thread. A non-restart stop disables
   * the pause item.
   */
  public void stop_and_execute(Support_Cycle stop_cycle, boolean restart) {
    if (!restart)
      pause_cb.setEnabled(false);
    if (is_Running) {
      this.stop_cycle = stop_cycle;
      running = false;
      stop = true; 
      this.restart = restart;
    }
    else
      stop_cycle.execute();
  }

  public void execute_now(Support_Cycle stop_cycle) { // runs stop_cycle and keeps the clock running
    stop_and_execute(stop_cycle, true);
  }

  public void adjust(boolean peripherals_ON, int base_cycles_per_second) {
    this.peripherals_ON = peripherals_ON;
    this.base_cycles_per_second = base_cycles_per_second;
    initialise_clocks();
    speed = computer.get_clock_frequency();   
  }

  public void set_TTL(int TTL, Support_Cycle TTL_Cycle) { // on a slow master the TTL is scaled to fast clock ticks
    if (TTL != 0) {
      // TTL is an absolute tick compared with the batch clock's tick; with ratio 1.2 on a slow
      // master, 1000 becomes 1200. A TTL of zero is ignored.
      this.TTL = (slow_master ? (int)(TTL * clock_ratio) : TTL);
      this.TTL_Cycle = TTL_Cycle;
      TTL_active = true;
    }
  }
  public void cancel_TTL() {
    TTL_active = false;
  }
  public String status(String mb) {
    DecimalFormat formatter = new DecimalFormat("#,###");
    String text = mb + " "+ (PAL ? "PAL" : "NTSC") + ": " + formatter.format(master_clock.get_reportable() * multiplier);
    if (peripherals_ON) {
      text += " / " + formatter.format(slave_clock.get_reportable()) + devices.msg();
    }
    return text;
  }
  public void set_computer_cycles(Device computer) {
    this.computer = computer;
  }
  public void set_device_cycles(Device devices) {
    this.devices = devices;
  }
  public void set_power_cycles(Support_Cycle power_cycle) {
   this.power_cycle = power_cycle;
  }
  public void set_power(Support_Cycle power) {
    this.power = power;
  }
  private class Cycles_to_Execute {
    int cycle_correction;
    final int remainder;  // used for timing accuracy
    final int cycles_per_interval;
    /**
     * The fraction is kept as fixed point in billionths, and the remainder accumulates on each
     * call.
     */
    private final int precision = 1000000000;
    public final Master_Clock clock;
    public Cycles_to_Execute(Master_Clock clk, double pd) {
      clock = clk;
      cycles_per_interval = (int) pd;
      remainder = (int)((pd - cycles_per_interval) * precision);
    }
    public int next() { // works out fractional clock pulses and any correcting pulses required 
      // With remainder 960,000,000, the first call returns the whole part; the second reaches
      // 1,920,000,000, subtracts a billion and returns one extra tick.
      if ((cycle_correction += remainder) >= precision) {
        cycle_correction -= precision;
        return cycles_per_interval + 1;
      }
      return cycles_per_interval;
    }
  }
  public int get_next_power() {
    return end_of_cycles - master_clock.tick;
  }
  public void reset() {
    master_clock.reset();
    slave_clock.reset();
    end_of_cycles = next_power = 0;
    if (clock_synchroniser != null)
      clock_offset = clock_synchroniser.next();  
  }

  public void sync_clocks() {  // end the current batch on the next tick of the fast clock
    // The boundary becomes the faster clock's next tick, and the next slow-clock skip is scheduled
    // one interval after it.
    end_of_cycles = next_power = (slow_master ? slave_clock : master_clock).tick + 1;
    if (clock_synchroniser != null)
      clock_offset = end_of_cycles + clock_synchroniser.next();
  }
  public Support_Cycle status = new Support_Cycle();
  public void start() {
    if (!is_Running) {
      is_Running = true;
      Runnable r = new Runnable() {
        public void run() {
          long lastFpsTime = 0;
          long refresh_screen = 0;
          // At 50 fps OPTIMAL_TIME is 20,000,000 ns, the real-time length of one pass.
          long now, updateLength, OPTIMAL_TIME = (long)(1e+9 / TARGET_FPS);
          now = System.nanoTime();
          long lastLoopTime = now, next = now;  
          play_pause_cycle.execute();
          while (is_Running) { 
            running = true;
            power.execute();
            now = System.nanoTime();
            updateLength = now - lastLoopTime;
            lastLoopTime = now;
            if (stop) {
              // Only a restarting stop keeps the loop alive; because the queued cycle may request
              // another stop, it is rerun while stop is set, up to four times.
              is_Running &= restart;
              if (sound_chip_available && limit_speed && !is_Running)
                sound_chip.start(false);
              if (!restart) {
                status.execute();
                status.reset();
              }
              int stop_count = 0;
              while (stop && stop_count++ < 4) { // loop to confirm stop, at most 4 times
                stop = restart = false;
                stop_cycle.execute();
              }
              stop_cycle = null_cycle;
            }
            else { // update real time 
              if (limit_speed) {
                next += OPTIMAL_TIME;
                long sleep_time = next - now;
                // The thread sleeps only when more than 10 ms ahead, converted to whole
                // milliseconds; shorter waits are skipped.
                if (sleep_time > 10000000)
                  try {
                    Thread.sleep(sleep_time / 1000000);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                if (sound_chip_available && lag_valid) { 
                  lag = sound_chip.get_latency();
                  // Latency is treated as milliseconds: above 100 the next deadline is pushed back
                  // by lag minus 20 ms, so 150 adds 130 ms. A negative value stops further latency
                  // checks.
                  if (lag > 100)
                    next += (lag - 20) * 1000000;
                  else if (lag < 0)
                    lag_valid = false;
                }
              }
              else
                next = now + OPTIMAL_TIME;
            }
            lastFpsTime += updateLength;
            refresh_screen += updateLength;
            if (refresh_screen >= OPTIMAL_TIME) {
              refresh_screen -= OPTIMAL_TIME;
              display_this_frame.execute();
            }
            if (lastFpsTime >= 1000000000) { 
              status.execute();
              lastFpsTime -= 1000000000;
            }
          }
          play_pause_cycle.execute();
        }
      }; 
      new Thread(r).start();
    }
  }
  public void limit_speed(boolean l) {
    limit_speed_cb.setState(l);
  }
  private final Support_Cycle play_pause_cycle = new Support_Cycle() {
    public void execute() {
      // This runs as the thread starts and ends, so the pause item and the sound follow
      // is_Running.
      pause_cb.setState(!is_Running);   
      if (sound_chip_available)
        sound_chip.start(limit_speed && is_Running);
    }
  };
  public void set_sound_chip(Sound_chip sound_chip) {
    this.sound_chip = sound_chip;
    sound_chip.set_sample_rate(computer.get_clock_frequency());
    lag_valid = true;
    sound_chip_available = true;
  }
  public void toggle_speed() {
    limit_speed(!limit_speed);
  }
  private boolean is_Running;
  public void play_pause() {
    if (is_Running)
      stop = true;
    else
      start();
  }
  public void pause(boolean pause) {
    if (is_Running == pause)
      play_pause();
  }
  public boolean stable() {
    // Each attempt first clears running, so clock_cycle.execute runs a single tick before sync is
    // rechecked; after 200 attempts true is still returned.
    for (int sync_count = 0; sync_count < 200; ++sync_count) { 
      running = false;
      if (computer.sync() && devices.sync()) {
        System.out.println("SYNC COUNT=" + sync_count);
        return true;
      }
      else 
        clock_cycle.execute();
    }
    System.out.println("Unstable!!!");
    return true;
  }

  public void debug(boolean debug) {
    debug_mode_on = debug;
    // While debugging, the pause item is checked and locked.
    pause_cb.setState(debug_mode_on);  
    if (debug_mode_on)
      pause_cb.setEnabled(false);
    else
      pause_cb.setEnabled(true);
  }

}
