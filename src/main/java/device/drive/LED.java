package device.drive;

import common.pin.Master_Clock;

public class LED {

  public float        intensity_factor; // current led intensity factor (0 to 1)
  private int         last_clock_tick;
  private int         intensity;
  private int         interval_start;
  private boolean     ON  = false;
  private final Master_Clock  clock;

  public LED(final Master_Clock clock) {
    this.clock = clock;
  }


  /**
   * Calculate the led intensity averaged over the time since the last call.
   * 
   * @return {@code true} if led intensity has changed <br>
   *         {@code false} if led intensity is the same
   */
  public boolean intensity_changed() {
    int period = clock.tick - last_clock_tick;
    if (period <= 0) { // period can be 0 if called again in the same cycle
      period = 1;
    }
    if (ON) {
      intensity += (1 + clock.tick - interval_start);
      interval_start = clock.tick;
    }

    if (intensity < 0) { // for negative intensity.
      intensity = 0;
    } else if (intensity > period) { // intensity can't exceed the period
      intensity = period;
    }

    final float new_intensity_factor = intensity / (period * 1.0f);
    final boolean changed = new_intensity_factor != intensity_factor;
    intensity_factor = new_intensity_factor;
    intensity = 0;
    last_clock_tick = clock.tick;
    return changed;
  }

  public void switch_on(final boolean set) {
    if (ON ^ set) {
      ON = set;
      if (set) {
        interval_start = clock.tick;
      } else {
        intensity += clock.tick - interval_start;
      }
    }
  }
}
