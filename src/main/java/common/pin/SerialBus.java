/*
 * Models bus lines where each device holds its own bit, and a line reads released only when no
 * device's bit is held. CLK is derived from CLKfeed and DATA from its flags, and DATA runs
 * state_change on each change while connected.
 */
package common.pin;

import common.Integrated_Circuit;

public class SerialBus extends Integrated_Circuit {
  public final Input  DATA = new Input() {
    public void set_state(int s) {
      // Releasing a bit drops trigger once no device holds DATA; state_change runs on every call
      // while connected.
      flags &= ~s;      
      if (connected) {        
        if (flags == 0 && trigger) {
          trigger = false;
          state_change.execute();
        }    
        else
         state_change.execute(); 
      }     
    }
    public void clear_state(int s) {
      flags |= s;
      if (connected) {
        if (flags != 0 && !trigger) {
          trigger = true;
          state_change.execute();
        }  
        else
         state_change.execute();
      }
    }
  };
  public final Input SRQIN = new Input();
  private int CLKfeed; 
  public boolean ATN, CLK;  
  private int devicemask = 1;

  public SerialBus() {
    reset();
  }

  /**
   * Each call doubles the mask, so devices receive 2, 4, 8 and so on; bit 1 is never handed out.
   */
  public int getDeviceNumber() {
    devicemask <<= 1;
    return devicemask;
  }
  public void setCLK(int mask) {   
    CLKfeed &= ~mask; 
    CLK = CLKfeed == 0;
  } 
  public void clrCLK(int mask) {   
    CLKfeed |= (mask);
    CLK = false;
  }
  public void setDATA(int mask) {    
    DATA.set_state(mask);
  }
  public void clrDATA(int mask) {
    DATA.clear_state(mask);
  }
  public void setSRQ(int mask) {
    SRQIN.set_state(mask);
  }
  public void clrSRQ(int mask) {
    SRQIN.clear_state(mask);
  }
  public void reset() {
    CLKfeed = 0;
    CLK = ATN = true;
    DATA.reset();
  }
  public void snapshot() {
    // CLK and DATA.trigger are re-derived from the restored masks so they stay consistent with
    // those fields.
    ATN = snapshot(BYTE, ATN ? 1 : 0) == 1;
    CLKfeed = snapshot(DWORD, CLKfeed);
    CLK = CLKfeed == 0;
    DATA.flags = snapshot(DWORD, DATA.flags);
    DATA.trigger = DATA.flags != 0;
  } 
  public boolean get_DATA() {
    return DATA.trigger == false;
  }
  public String status() {
    return "CLK="+ CLK+", DATA="+DATA.flags + " " +DATA.trigger+","+DATA.trigger+", ATN="+ATN+", SRQIN="+SRQIN.trigger + " SRQflag=" + SRQIN.flags +"  connected="+SRQIN.connected;
  }
}
