/*
 * Emulates a peripheral chip with two 8-bit ports (PA, PB), control lines CA1, CA2, CB1 and CB2,
 * two timers, a shift register and interrupt flag and enable registers. The host drives it with
 * one clockcycle() call per cycle and with getByte/setByte at sixteen register addresses, selected
 * by the low four address bits. Many writes do not act at once: they set pending flags and bit 0
 * of cyclemode, so that update() applies timer loads and the ACR timer-B mode on the next cycle.
 * Interrupt flags sit in IFR and are gated by IER. Changes to the IRQ input are deferred through
 * updateflag to the end of a clockcycle().
 */
package zalrito;

import common.Integrated_Circuit;
import common.pin.IO;
import common.pin.Input;

import input.Inputdevice;

public class MOS6522 extends Integrated_Circuit {

    /**
     * loadA and loadB hold a counter load from a latch until the next update(). loadfromtimerA and
     * loadfromtimerA2 form the two-stage timer A reload after underflow. underflowA blocks
     * repeated underflows until that reload happens. intdelay and triggerInterrupt queue an IRQ
     * release or assertion for interrupt().
     */
    private boolean PBout, acr_pending, ONESHOTBnew,PB6,updateflag,triggerInterrupt,intdelay,
            loadA, loadB, loadfromtimerA, loadfromtimerA2,
            underflowA;
    /**
     * Bit field of per-cycle work. Bit 0 runs update() once, bit 1 restores CA2 from CA2POM, and
     * bit 2 restores CB2 from CB2POM. clockcycle() switches on the whole value 0 to 7.
     */
    private int cyclemode;
    private final int IRQNumber;
    private final Input IRQ;
    /**
     * Index 0 is PB and index 1 is PA; this array is handed to the connected Inputdevice.
     */
    private final IO ports[] = new IO[2];
    public final IO PA, PB;
    private boolean disableTimerAIRQ, disableTimerBIRQ,
            PBON=false, ONESHOTA=false, ONESHOTB=false;
    public final Input CA1, CA2;
    private boolean CA1lowtohigh = false, clearCA2 = true;
    public int CA2mode = 0;
    private boolean CA2POM = true, CA2lowtohigh = false, CB1;
    private boolean CB1lowtohigh = false;
    public Input CB2;
    private boolean clearCB2 = true;
    private int CB2mode = 0;
    private boolean CB2POM = true, CB2lowtohigh = false;
    /**
     * IFR bits used here: 0 CA2, 1 CA1, 2 shift register, 3 CB2, 4 CB1, 5 timer B, 6 timer A, 7
     * IRQ active.
     */
    private int SRmode = 0, TimerAValue, TimerALatch, TimerBLatch, TimerBValue, SR, ACR, PCR, IFR, IER;
    private Inputdevice device;
    /**
     * Set when timer A underflows and cleared when the latch is reloaded; while it is set, reading
     * register 4 leaves the timer A flag alone.
     */
    private boolean TimerA_triggered;

    /**
     * Call order inside a cycle matters: timers count first, so an underflow can schedule
     * update(); then pin restores and update() run; the IRQ line changes last.
     */
    public void clockcycle() {
        //DECREMENT TIMERS
        if(--TimerAValue<0 && !underflowA) underflowA();
        // Post-decrement, and only in one-shot mode. With a value of 2 the counter goes 2 to 1, 1
        // to 0, then the third cycle sees 0 and calls underflowB().
        if(ONESHOTB && TimerBValue-- <= 0) underflowB();
        switch (cyclemode) {
            case 0: /*                      No update needed (case 0)*/
                break;
            case 1: /* UPDATE ONLY */
                update();
                break;
            case 2:  /* CA2 ONLY */
                // In pulse mode, a port A access sets CA2POM false, so CA2 is driven low here for
                // one cycle. Resetting CA2POM to true drives it high again on the following cycle.
                CA2.force_state(CA2POM);
                CA2POM = true;
                break;
            case 3: /* UPDATE + CA2 */
                CA2.force_state(CA2POM);
                CA2POM = true;
                update();
                break;
            case 4: /* CB2 ONLY */
                CB2.force_state(CB2POM);
                CB2POM = true;
                break;
            case 5: /* UPDATE + CB2 */
                CB2.force_state(CB2POM);
                CB2POM = true;
                update();
                break;
            case 6: /* CA2 + CB2 */
                CA2.force_state(CA2POM);
                CA2POM = true;
                CB2.force_state(CB2POM);
                CB2POM = true;
                break;
            case 7: /*  UPDATE+CA2+CB2 */
                CA2.force_state(CA2POM);
                CA2POM = true;
                CB2.force_state(CB2POM);
                CB2POM = true;
                update();
        }
        if(updateflag) interrupt();
    }

    /**
     * Sets IFR bit 6 unless a one-shot interrupt was already given. In one-shot mode
     * disableTimerAIRQ becomes true, so later underflows stay silent until register 5 is written.
     * In free-run mode it stays false. PB7 output toggles on each reported underflow when PBON is
     * set.
     */
    private void underflowA() {
        underflowA = true;
        if (!disableTimerAIRQ) {
            disableTimerAIRQ = ONESHOTA;
            if (PBON) PBout = !PBout;
            triggerinterrupt(64);
            TimerA_triggered = true;
         }
        loadfromtimerA = true;
        cyclemode |= 1;// request update() on the next cycle
        // Placeholder count while the latch reload travels through the two update() stages.
        TimerAValue = 65535;
    }


    /**
     * Only one interrupt per load. disableTimerBIRQ is cleared again by writing register 9, or by
     * reading register 8 in one-shot mode.
     */
    private void underflowB() {
        TimerBValue = 65535;
        if (!disableTimerBIRQ) {
            disableTimerBIRQ = true;
            triggerinterrupt(32);
        }
    }
    /**
     * Clears only bit 0 of cyclemode, keeping the CA2 and CB2 pulse bits. A pending timer A reload
     * sets bit 0 again, so the reload finishes one update later.
     */
    private void update() {
        cyclemode &= 6;
        if (loadA) {
            if (!loadfromtimerA2) TimerAValue = TimerALatch;
            loadA = false;
            underflowA = false;
            }
        if (loadB) {
            TimerBValue = TimerBLatch;
            loadB = false;
        }
        if (loadfromtimerA2) {
            TimerAValue = TimerALatch;
            underflowA = false;
            TimerA_triggered = false;
            loadfromtimerA2 = false;
        }
        // Stage one after an underflow only arms stage two (loadfromtimerA2 above). The latch
        // value therefore reaches the counter on the second update() after the underflow.
        if (loadfromtimerA) {
            loadfromtimerA2 = true;
            cyclemode |= 1;
            loadfromtimerA = false;
        }
        // The timer B mode written to ACR takes effect here, one cycle after the write.
        if (acr_pending) {
            acr_pending = false;
            ONESHOTB = ONESHOTBnew;
        }
    }


    public int getByte(int address) {
        int PAoutput, PBoutput;
        switch (address & 0x000F) {
            case 0:
                PBoutput = device.port0();
                // Reading port B clears the CB1 flag (16), and also the CB2 flag (8) unless CB2 is
                // in an independent-interrupt mode.
                clearIRQ(clearCB2 ? 24 : 16);
                if (PBON) {
                    return PBout ? (PBoutput | 0x80) : (PBoutput & ~0x80);
                } else {
                    return PBoutput;
                }
            case 1:
                // While the CA1 flag is set, the value latched at the CA1 edge is returned instead
                // of the live port.
                PAoutput = (IFR & 2) == 2 ? PA.read_latch() : device.port1();
                clearIRQ(clearCA2 ? 3 : 2);
                // Handshake mode 4 drives CA2 low on a port A read until the next active CA1 edge.
                // Pulse mode 5 gives a one-cycle low via CA2POM.
                if (CA2mode == 4) {
                    CA2.force_state(false);
                }
                if (CA2mode == 5) {
                    CA2POM = false;
                }
                return PAoutput;
            case 2:
                return PB.mask;
            case 3:
                return PA.mask;
            case 4:
                // Between underflow and reload this read does not clear the timer A flag.
                if (!TimerA_triggered) interruptoff(64);
                return TimerAValue & 0xFF;
            case 5:
                return (TimerAValue & 0xFF00) >> 8;
            case 6:
                return TimerALatch & 0xFF;
            case 7:
                return (TimerALatch & 0xFF00) >> 8;
            case 8:
                if (ONESHOTB) {
                    interruptoff(32);
                    disableTimerBIRQ = false;
                }
                return TimerBValue & 0xFF;
            case 9:
                return (TimerBValue & 0xFF00) >> 8;
            case 10:
                return SR;
            case 11:
                return ACR;
            case 12:
                return PCR;
            case 13:
                return IFR;    /*      IFR           */
            case 14:
                return IER | 0x80;
            case 15:
                // Same port A value as register 1, but without clearing flags or touching CA2.
                return (IFR & 2) == 2 ? PA.read_latch() : device.port1();
            default:
                return 0;
        }
    }

    /**
     * Clears flags only if every bit of val is set in IFR. When no enabled flag remains, the IRQ
     * release is deferred to the end of the current clockcycle() via intdelay.
     */
    private void interruptoff(int val) {
        if ((IFR & val) == val) {
            IFR &= ~val;
            if ((IER & IFR) == 0) {
                intdelay = true;
                updateflag = true;
            }
        }
    }

    /**
     * Unlike interruptoff(), this releases IRQ and clears IFR bit 7 at once, not at the end of the
     * cycle.
     */
    private void clearIRQ(int val) {
        IFR &= ~val;
        if ((IFR & IER) == 0) {
            IFR &= 0x7F;
            IRQ.setstate(IRQNumber);
        }
    }

    /**
     * The flag is always recorded; IRQ is only requested when the matching IER bit is also set.
     */
    private void triggerinterrupt(int val) {
        IFR |= val;
        if ((IER & val) == val) {
            triggerint();
        }
    }

    /**
     * Port B input is latched on every call, even when the level has not changed. A level change
     * raises the CB1 flag (0x10) only when the new level matches the edge selected by PCR bit 4.
     */
    public void setCB1(boolean trigger) {
        PB.latch = PB.device.getValue();
        if (CB1 ^ trigger) {
            if (trigger == CB1lowtohigh) triggerinterrupt(0x10);
            CB1 = trigger;
        }
    }

    /**
     * Modes 0 to 3 are input modes: modes 0 and 1 select a falling edge, modes 2 and 3 a rising
     * edge, and even modes clear the CA2 flag on port access. Modes 4 to 7 drive the pin. Only
     * mode 5 keeps cyclemode bit 1 set; the mask 5 keeps bits 0 and 2.
     */
    private void setCA2mode(int newmode) {
        if (CA2mode != newmode) {
            CA2mode = newmode & 7;
            cyclemode = CA2mode == 5 ? cyclemode | 2 : cyclemode & 5;
            switch (newmode) {
                case 0:
                case 1:
                    CA2lowtohigh = false;
                    clearCA2 = newmode==0;
                    break;
                case 2:
                case 3:
                    CA2lowtohigh = true;
                    clearCA2 = newmode==2;
                    break;
                case 4:
                case 5:
                case 7:
                    clearCA2 = true;
                    CA2.force_state(true);
                    break;
                case 6:
                    CA2.force_state(false);
                    clearCA2 = true;
                    break;
            }
        }
    }

    /**
     * Mirrors setCA2mode for CB2, using cyclemode bit 2 (kept only in mode 5) and mask 3.
     */
    private void setCB2mode(int newmode) {
        if (CB2mode != newmode) {
            CB2mode = newmode & 7;
            cyclemode = CB2mode == 5 ? cyclemode | 4 : cyclemode & 3;
            switch (newmode) {
                case 0:
                case 1:
                    CB2lowtohigh = false;
                    clearCB2 = newmode==0;
                    break;
                case 2:
                case 3:
                    CB2lowtohigh = true;
                    clearCB2 = newmode==2;
                    break;
                case 4:
                case 5:
                case 7:
                    clearCB2 = true;
                    CB2.force_state(true);
                    break;
                case 6:
                    CB2.force_state(false);
                    clearCB2 = true;
                    break;
            }
        }
    }

    private void setSRMode(int newmode) {
        SRmode = newmode & 7;
        switch (newmode) {
            case 0:
                // Mode 0 disables the shift register, so its flag (bit 2) is cleared.
                interruptoff(0x04);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                System.out.println("SRmode " + newmode + " not implemented");
                break;
        }
    }

    public void setByte(int address, int val) {
        switch (address & 0x000F) {
            case 0:
                // 0xE7 clears IFR bits 4 and 3; 0xEF clears only bit 4. Either mask keeps bit 7
                // until interrupt() runs.
                IFR &= clearCB2 ? 0xE7 : 0xEF;
                if ((IFR & IER) == 0) {
                    intdelay = true;
                    updateflag = true;
                }
                if (CB2mode == 4) CB2.force_state(false);
                if (CB2mode == 5) CB2POM = false;
                PB.write(val);
                break;
            case 1:
                IFR &= clearCA2 ? 0xFC : 0xFD;
                if ((IFR & IER) == 0) {
                    intdelay = true;
                    updateflag = true;
                }
                if (CA2mode == 4) CA2.force_state(false);
                if (CA2mode == 5) CA2POM = false;
                PA.write(val);
                break;
            case 2:
                PB.mask = val;
                break;
            case 3:
                PA.mask = val;
                break;
            case 4:
                TimerALatch = (TimerALatch & 0xFF00) | val;
                break;
            case 5:
                // Writing the high byte starts timer A. underflowA stays true until update()
                // copies the latch, so the counter cannot underflow during the one-cycle load
                // delay.
                TimerALatch = (TimerALatch & 0xFF) | (val << 8);
                loadA = true;
                disableTimerAIRQ = false;
                interruptoff(64);
                cyclemode |= 1;
                underflowA = true;
                if (PBON) PBout = false;
                break;
            case 6:
                TimerALatch = (TimerALatch & 0xFF00) | val;
                break;
            case 7:
                // Latch-only write: the running counter is untouched, but the timer A flag is
                // still cleared.
                TimerALatch = (TimerALatch & 0xFF) | (val << 8);
                interruptoff(64);
                break;
            case 8:
                TimerBLatch = (TimerBLatch & 0xFF00) | val;
                break;
            case 9:
                TimerBLatch = (TimerBLatch & 0xFF) | (val << 8);
                loadB = true;
                interruptoff(32);
                cyclemode |= 1;
                disableTimerBIRQ = false;
                break;
            case 10:
                SR = val;
                break;
            case 11:
                // ACR bits: 0 and 1 enable port latching, 2 to 4 select the shift mode, 5 clear
                // means timer B one-shot, 6 clear means timer A one-shot, 7 enables PB7 output.
                PA.latched = (val & 1) == 1;
                PB.latched = (val & 2) == 2;
                SRmode = (val & 28) >> 2;
                setSRMode(SRmode);
                ONESHOTBnew = (val & 32) == 0;
                ONESHOTA = (val & 64) == 0;
                if (PBON ^ (val & 128) == 128) {
                    PBON = (val & 128) == 128;
                    // Enabling PB7 output starts it high; disabling it leaves PBout unchanged.
                    PBout |= PBON;
                }
                ACR = val;
                acr_pending = true;
                cyclemode |= 1;
                break;
            // PCR bits: 0 CA1 edge, 1 to 3 CA2 mode, 4 CB1 edge, 5 to 7 CB2 mode. For 0xA0, CA1 is
            // falling, CA2 mode is 0, CB1 is falling and CB2 mode is 5 (pulse).
            case 12:
                PCR = val;
                CA1lowtohigh = (val & 1) == 1;
                val >>= 1;
                setCA2mode(val & 7);
                val >>= 3;
                CB1lowtohigh = (val & 1) == 1;
                val >>= 1;
                setCB2mode(val & 7);
                break;
            case 13:
                // Writing 1 to a flag bit clears it; bit 7 is never cleared by this write.
                IFR &= ~(val & 127);
                if ((IER & IFR) == 0) {
                    intdelay = true;
                    updateflag = true;
                }
                break;
            case 14:
                // Bit 7 selects set or clear. 0xC0 enables the timer A interrupt, and 0x40
                // disables it.
                if ((val & 128) != 0) {
                    IER |= val & 127;
                    if ((IER & IFR) != 0) triggerint();
                } else {
                    IER &= ~(val & 127) & 127;
                    if ((IER & IFR) == 0) {
                        intdelay = true;
                        updateflag = true;
                    }
                }
                cyclemode |= 1;
                break;
            case 15:
                PA.write(val);
                break;
        }
    }

    private void triggerint() {
        updateflag = true;
        triggerInterrupt = true;
    }

    /**
     * Release takes priority. If a trigger is also pending, updateflag stays true, so the IRQ is
     * asserted on the next cycle.
     */
    private void interrupt() {
        if (intdelay) {
            intdelay = false;
            IFR &= 0x7F;
            IRQ.setstate(IRQNumber);
        } else {
            if (triggerInterrupt) {
                triggerInterrupt = false;
                IFR |= 0x80;
                IRQ.clearstate(IRQNumber);
            }
        }
        updateflag = triggerInterrupt;
    }


    /**
     * Register 0 reads device.port0() and registers 1 and 15 device.port1().
     */
    public void connectdevice(Inputdevice device) { //Connects 1 device at a time
        this.device = device;
        device.port = ports;
    }

    public void reset() {
        PA.reset();
        PB.reset();
        ACR = PCR = IFR = IER = 0;
        cyclemode |= 1;
        SR = 0;
        CA1.set_state(true);
        CA2.set_state(true);
        CB1 = true;
        CB2.set_state(true);
        ONESHOTBnew = ONESHOTB = false;
        TimerAValue = TimerALatch = 65535;
        // Timer B is reset to 255, not 65535 like timer A.
        TimerBLatch = TimerBValue = 255;
        // the pin updates above may have raised flags
        SR = ACR = PCR = IFR = IER = 0;
    }

    @Override
    public void snapshot() {
        // Each field is passed through snapshot() with its size and assigned the returned value.
        // The fixed order of these calls lays out the saved data. The calls with a constant 0 fill
        // positions whose values are not kept.
        PA.output = snapshot(BYTE,PA.output);
        PA.mask = snapshot(BYTE,PA.mask);
        PB.output = snapshot(BYTE,PB.output);
        PB.mask = snapshot(BYTE,PB.mask);
        TimerALatch = snapshot(WORD,TimerALatch);
        TimerAValue = snapshot(WORD,TimerAValue);
        TimerBLatch = snapshot(BYTE,TimerBLatch);
        TimerBValue = snapshot(WORD,TimerBValue);
        snapshot(BYTE,0);
        ACR = snapshot(BYTE,ACR);
        PCR = snapshot(BYTE,PCR);
        IFR = snapshot(BYTE,IFR);
        IER = snapshot(BYTE,IER);
        snapshot(BYTE,0);
        snapshot(BYTE,0);
        PA.latch = snapshot(BYTE,PA.latch);
        PB.latch = snapshot(BYTE,PB.latch);
        CA1.trigger = snapshot(BYTE,CA1.trigger ? 1 : 0)==1;
        CA2.trigger = snapshot(BYTE,CA2.trigger ? 1 : 0)==1;
        CB1 = snapshot(BYTE,CB1 ? 1 : 0)==1;
        CB2.trigger = snapshot(BYTE,CB2.trigger ? 1 : 0)==1;
        // Re-applies the restored ACR, PCR and IER through their write paths, so the derived
        // flags, pin modes and pending loads match them.
        setByte(11,ACR);
        setByte(12,PCR);
        setByte(14,IER | 0x80);
    }

    public MOS6522(Input IRQ) {
        this.PA = new IO();
        this.PB = new IO() {
            @Override
            public void peripheralWrite(int output) {
                super.peripheralWrite(output);
                // pulse counting mode: timer B counts falling edges on PB6
                if(!ONESHOTB && PB6 && (output & 0x40)==0) {
                    if(TimerBValue--<=0) underflowB();
                }
                PB6 = (output & 0x40) == 64;
            }
        };
        ports[0] = PB;
        ports[1] = PA;
        connectdevice(new Inputdevice());
        this.CA1 = new Input() {
            @Override
            public void set_state(boolean trigger) {
                // The port A latch follows the input only while the CA1 flag is clear, so it holds
                // the value from the last active edge.
                if((IFR & 2) == 0) PA.latch = PA.read();
                if(trigger ^ this.trigger) {
                    if(trigger == CA1lowtohigh) {
                        triggerinterrupt(2);
                        // In handshake mode 4, an active CA1 edge ends the low level that a port A
                        // access set on CA2.
                        if(CA2mode == 4) CA2.force_state(true);
                    }
                    this.trigger = trigger;
                }
            }
            @Override
            public void trigger() {
                // Produces a full edge pair (low, then high) only when the line is currently high.
                if(trigger) {
                    set_state(false);
                    set_state(true);
                }
            }
        };
        this.CA2 = new Input() {
            @Override
            public void set_state(boolean trigger) {
                // Levels are recorded only in input modes, where bit 2 of the mode is clear;
                // output modes ignore external changes.
                if((trigger ^ this.trigger) && (CA2mode & 4) == 0) {
                    this.trigger = trigger;
                    if(trigger == CA2lowtohigh && this.trigger) triggerinterrupt(1);
                }
            }
        };
        this.CB2 = new Input() {
            @Override
            public void set_state(boolean trigger) {
                if((trigger ^ this.trigger) && (CB2mode & 4) == 0) {
                    this.trigger = trigger;
                    if(trigger == CB2lowtohigh && this.trigger) triggerinterrupt(8);
                }
            }
        };
        this.IRQ = IRQ;
        // Stores the number this chip uses with IRQ.setstate and clearstate.
        IRQNumber = IRQ.getStateNumber();
        reset();
    }
}
