/*
 * Tracks a line that is asserted while the line is connected and any source bit is set in flags,
 * running state_change each time trigger flips. Each source gets its own bit from getStateNumber,
 * then asserts it with clear_state and releases it with set_state.
 */
package common.pin;

import common.Support_Cycle;

public class Input {
  boolean connected  =true;
 public int flags;
 public boolean trigger;
 private int allocated_states;

 public Input() {
  reset();
 }
 public Support_Cycle state_change = new Support_Cycle();

 public void set_state(boolean value) {    
  if(trigger ^ value){
   trigger=value;
   state_change.execute();
  }
 }
 public void force_state(boolean value) {     
  if(trigger ^ value){
   trigger=value;
   state_change.execute(); 
  }
 } 
 public void set_state(int s) {
   flags &= ~s;
   if (connected && flags == 0 && trigger) {
     trigger = false;
     state_change.execute();
   }
 }
 public void clear_state(int s) {
   flags |= s;
   if (connected && flags != 0 && !trigger) {
     trigger = true;
     state_change.execute();
   }
 }
 
 public void setstate(int s) { // only update state - for use for optimising interrupts
   flags &= ~s;
 }
 public void clearstate(int s) {
   flags |= s;
 }
 public void trigger() {}
 public int getStateNumber() {
  int state_number = 0;   
  // Counts trailing one bits to find the lowest free bit; for example, allocated 0b011 gives bit
  // 2, which returns 4 and leaves 0b111 allocated.
  for (int find_empty = allocated_states; (find_empty & 1) == 1;find_empty >>= 1) {
   ++state_number;
  }
  if (state_number > 31)
    System.out.println("State Number Overflow error");
  state_number = 1 << state_number;
  allocated_states |= state_number;
  return state_number;
 }
 public void disconnect(int state_number) {
  allocated_states &= ~state_number;
  // Clearing the flag here does not update trigger or run state_change.
  flags &= ~state_number;
 }
 public void reset() {
  flags = 0;
 }
 public void high_impedance(boolean high_impedance) {
  connected = !high_impedance;
  if (high_impedance & trigger) {
   trigger = false;
   state_change.execute();
  }
  else if (connected && flags != 0) {
    trigger = true;
    state_change.execute();
  }
 }
 public boolean get_trigger() {
  return trigger;
 }
}
