/*
 * Holds interrupt flags whose changes are queued: setstate marks bits for removal and clearstate
 * marks bits for addition, each after running update_IRQ.
 */
package common.pin;

import common.Support_Cycle;

public class Interrupt extends Input {
 public Support_Cycle update_IRQ;
 protected int clear=-1;
 protected int set=0;
 public boolean allowtrigger;
 public Interrupt(Support_Cycle update_IRQ) {
  super();  
  this.update_IRQ = update_IRQ;
 }
 /**
  * Clearing comes before setting, so a bit queued both ways ends up set; trigger also needs
  * allowtrigger.
  */
 public void apply_pending_states() {
  flags &= clear;
  flags |= set;
  trigger = allowtrigger && flags != 0;
  set = 0;
  clear=-1;
 }
 public void setstate(int s) {
  update_IRQ.execute();
  clear &= ~s;    
 } 
 public void clearstate(int s) {
  update_IRQ.execute();
  set |= s;  
 }
 public void trigger () {
   trigger = allowtrigger && flags != 0;
 }
 public void reset() {
  trigger = allowtrigger = false;
  flags=0;
 }
}
