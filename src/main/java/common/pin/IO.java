/*
 * Models an 8-bit port where output holds driven values, mask picks the output bits, and the input
 * device supplies external pin levels. Reads merge the two bit by bit, while setPIN and clearPIN
 * change only the external level through peripheralWrite.
 */
package common.pin;

import input.Inputdevice;

public class IO {

  public boolean latched;
  public int latch;
  public int mask;
  public int output;
  public int force = 0;
  public int forcemask = 0;
  public Inputdevice device = new Inputdevice();

  public IO() {
    device.setValue(0xff);
    mask = 0xff;
    output = 0;
  }
  public void write(int state) {
    output = state;
  }

  public void peripheralWrite(int data) {
    device.setValue(data);
  }
  public int read() {
    // For example, output 0x0F, mask 0xF0 and input 0xAA give 0x00 | 0x0A = 0x0A.
    return (output & mask) | (input() & ~mask); 
  }
  public int readpins() {
    return (output & mask | ~mask) & input();
  }
  public int read_latch() {
    return (output & mask) | ((latched ? latch : input()) & ~mask); 
  }
  public void setPIN(int pin) {
    peripheralWrite(input() | (1 << pin));
  }
  public void clearPIN(int pin) {
    peripheralWrite(input() & ~(1 << pin));
  }
  public boolean readPIN(int pin) {
    return (read() & (1 << pin)) == (1 << pin);
  }
  public void reset() {
    device.setValue(0xff);
    mask = output = forcemask = force = 0;

  }
  int input() {
    return device.getValue();
  }
}
