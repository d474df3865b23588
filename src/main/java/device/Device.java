/*
 * Default device: its hooks do nothing, sync always succeeds, and the accelerated clock falls back
 * to the 1,000,000 base frequency.
 */
package device;

import common.Support_Cycle;

public class Device extends Support_Cycle {

  public boolean power;

  @Override
  public void reset() {
  }

  public void ON() {
  }

  public boolean sync() {
    return true;
  }

  @Override
  public void execute() {
  }

  public int get_clock_frequency() {
    return 1_000_000;
  }

  public int get_accelerated_clock_frequency() {
    return get_clock_frequency();
  }

  public String msg() {
    return "";
  }
}
