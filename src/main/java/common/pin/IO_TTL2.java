/*
 * A port whose external level is the AND of two input devices, so either one pulling a bit low
 * makes that bit read low.
 */
package common.pin;

import input.Inputdevice;

public class IO_TTL2 extends IO {
 public final Inputdevice[] device;
 public IO_TTL2() {
  mask = 0xff;
  output = 0;
  this.device = new Inputdevice[2];
  this.device[0] = new Inputdevice();
  this.device[1] = new Inputdevice();
 }
 
 public void peripheralWrite(int data) {
  // Only device[0] is written here; device[1] keeps its own value.
  device[0].setValue(data);  
 }
 public void reset() {
  device[0].setValue(0xff);
  device[1].setValue(0xff);
  mask = output = forcemask = force = 0;
 }
 protected int input() {
   return (device[0].getValue() & device[1].getValue()); // signals 'anded together on the bus'
 }
}
