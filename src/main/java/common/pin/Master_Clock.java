/*
 * Converts an externally advanced tick count into reportable units scaled by reportable_shift, and
 * lets one-shot wrappers hook the current cycle. schedule_cycle installs a wrapper in cycle, and
 * when cycle is next executed the wrapper restores the saved cycle, runs it, then runs its
 * registered cycle once.
 */
package common.pin;

import common.Support_Cycle;

public class Master_Clock {
  public int cycles_per_second;
  private int number_of_support_cycles = 0;
  private Support_Cycle[] registered_support_cycles;
  public double reportable_shift = 1;

  public int tick;
  private int reportable_ticks, last_tick;
  private int get_ticks() {
    // The subtraction wraps in int arithmetic, so ticks that elapse across a rollover still count.
    int number_of_ticks = tick - last_tick;
    last_tick = tick;
    return (int)((number_of_ticks & 0x7FFFFFFF) * reportable_shift); // mask out int top bit, ignoring clock rollover
  }
  public void reset() {
    last_tick = tick = 0;
  }
  public Master_Clock() {
    registered_support_cycles = new Support_Cycle[10];
  }
  public Support_Cycle cycle = new Support_Cycle();
  public class Support_Cycle_update extends Support_Cycle {
    public boolean update_pending;
    public Support_Cycle saved_support_cycle;
    public final Support_Cycle registered_support_cycle;
    public Support_Cycle_update(Support_Cycle registered_support_cycle) {
      this.registered_support_cycle = registered_support_cycle;      
    }
    public void execute() { 
      // Restoring first means later executions skip this wrapper until schedule_cycle installs it
      // again.
      cycle = saved_support_cycle;
      cycle.execute();
      registered_support_cycle.execute();
      update_pending = false;
    }
  }
  public void schedule_cycle(Support_Cycle_update update_cycle) {
    update_cycle.saved_support_cycle = cycle;
    update_cycle.update_pending = true;
    cycle = update_cycle;
  }
  public Support_Cycle_update register_support_cycle(Support_Cycle support_cycle) {
    if (number_of_support_cycles < registered_support_cycles.length)
      registered_support_cycles[number_of_support_cycles++] = support_cycle;
    return new Support_Cycle_update(support_cycle);
  }
  public int get_reportable() {
    int reportable_value = reportable_ticks + get_ticks(); // accumulate remainder of reportable ticks
    reportable_ticks = 0;
    return reportable_value;
  }
  public void adjust(double reportable_shift) {
    // For example, run at shift 1 for 100 ticks, then call adjust(0.5) and run 40 more ticks:
    // get_reportable returns 100 + 20 = 120.
    reportable_ticks += get_ticks(); // accumulate reportable_ticks in ticks of previous shift size
    this.reportable_shift = reportable_shift;
  }
}
