/*
 * Emulates a peripheral chip with two 8-bit ports, two 16-bit down counters, a BCD time-of-day
 * clock with alarm, a serial shift register and an interrupt register, all reached through 16 byte
 * registers in getByte and setByte. Once per cycle clock_cycle steps timer A, then timer B, then
 * interrupt() while updateIRQ is set. Timer underflows, the FLAG and CNT pin callbacks and the TOD
 * alarm all latch bits in ICR through triggerIRQ(mask). That call raises the IRQ line only for
 * bits enabled in IMR. SDR_buffer is shared by serial input (the CNT handler) and serial output
 * (timer A underflow), and a change of CR bit 6 clears it.
 */
package zalrito;

import common.Integrated_Circuit;
import common.Support_Cycle;
import common.pin.IO_PIN;
import common.pin.IO_TTL2;
import common.pin.Input;
import common.pin.Master_Clock;

import input.Inputdevice;

/**
 * MOS 6526 Complex Interface Adapter: two I/O ports, two interval timers,
 * a time-of-day clock, a serial shift register and interrupt control.
 */
public class MOS6526 extends Integrated_Circuit {

    /**
     * read_bits counts received bits and wraps to zero after the eighth.
     */
    private int SDR_buffer, read_bits;

    /**
     * Whether an IRQ was pending at the last fresh ICR read; it supplies bit 7 of read_ICR when a
     * read is extended or prepared in interrupt().
     */
    private boolean set_ICR_MSB;
    private int read_ICR;
    /**
     * Set by interrupt() on the cycle after an ICR read. While it is set, the next ICR read
     * returns read_ICR as prepared instead of a new copy of ICR.
     */
    private boolean ICR_delay;
    /**
     * Selects between two IRQ timing models: true makes triggerIRQ() mark the IRQ pending at once,
     * false defers it one extra cycle through IRQnextcycle.
     */
    public boolean newCIA = true;
    /**
     * Computed by TimerB.timerON and tested only in timer A's underflow, where it makes timer B
     * count that underflow.
     */
    private boolean countA;

    /**
     * IRQdelay blocks firing on the cycle of an ICR read, triggerIRQ means an IRQ is pending,
     * IRQnextcycle is the old model's one-cycle deferral, and updateIRQ keeps interrupt() running.
     */
    private boolean IRQdelay, triggerIRQ, IRQnextcycle, updateIRQ;

    /**
     * This chip's own slot on the shared IRQ input, passed to every setstate and clearstate call.
     */
    public final int IRQNumber;
    /**
     * ICR latches sources as bit 0 timer A, bit 1 timer B, bit 2 alarm, bit 3 serial and bit 4
     * FLAG, with bit 7 set when the IRQ fires; IMR holds the enable bits 0 to 4.
     */
    private int ICR, IMR;
    private final CIATimer TA, TB;
    public final TOD tod_clock;
    private final Input IRQ;

    private final IO_TTL2[] ports;
    public final IO_TTL2 PA, PB;

    private int SDR;
    /**
     * SDRbits counts the half-bit steps left in a transmission (16 for one byte), and SDRloaded
     * means a byte written to register 12 waits to be sent.
     */
    private int SDRbits;
    private boolean SDRloaded;

    private Inputdevice device;

    public final Input flag = new Input();
    public IO_PIN SP = new IO_PIN(), CNT = new IO_PIN();
    /**
     * Run in place of input sampling whenever CNT changes while SP is an output.
     */
    public Support_Cycle cnt_out = new Support_Cycle();

    private final Master_Clock clock;

    private String name;

    public MOS6526(Input IRQ, Master_Clock clock, String name) {

        this.name = name;

        this.clock = clock;

        PA = new IO_TTL2();
        PB = new IO_TTL2();

        // 0x40 is the port B bit that timer A may drive; timer B uses 0x80.
        TA = new CIATimer(0x40);

        TB = new TimerB();

        tod_clock = new TOD();

        this.IRQ = IRQ;

        ports = new IO_TTL2[2];
        ports[0] = PA;
        ports[1] = PB;

        // A default device keeps reads of registers 0 and 1 from needing a later connectdevice
        // call.
        connectdevice(new Inputdevice());

        IRQNumber = IRQ.getStateNumber();

        clock_cycle = new Clock_cycle() {
            @Override
            public void execute() {

                // Timers step before interrupt() so an underflow in this cycle reaches the IRQ
                // logic in the same cycle.
                TA.cycle();
                TB.cycle();

                if (updateIRQ) {
                    interrupt();
                }
            }
        };

        //FLAG edge sets ICR bit 4
        flag.state_change = new Support_Cycle() {
            @Override
            public void execute() {
                if (flag.trigger) {
                    triggerIRQ(0x10);
                }
            }
        };

        //serial input: shift SP in on every CNT edge
        CNT.state_change = new Support_Cycle() {
            @Override
            public void execute() {

                // While SP is an output, CNT edges come from this chip's own shifting, so nothing
                // is sampled.
                if (SP.out) {
                    cnt_out.execute();
                } else if (CNT.trigger) {

                    // Bits arrive MSB first: each edge ORs the new bit into bit 0, and the shift
                    // below makes room. After seven shifts the first bit sits in bit 7, so the
                    // eighth edge completes the byte before any shift.
                    if (SP.trigger) {
                        SDR_buffer |= 1;
                    }

                    if (++read_bits == 8) {
                        triggerIRQ(8);
                        SDR = SDR_buffer & 0xff; 
                        // Clearing both here makes the following shift act on zero, so the next
                        // byte starts clean.
                        SDR_buffer = read_bits = 0;
                    }
                    SDR_buffer <<= 1;

                }
            }
        };

    }

    /**
     * The device receives the shared ports array, so its port0 and port1 reads see PA and PB as
     * they stand.
     */
    public void connectdevice(Inputdevice device) {
        this.device = device;
        device.port = ports;
    }

    /**
     * Only the low 4 address bits decode, so every 16-byte block mirrors the same registers, for
     * example 0x1D reads ICR.
     */
    public int getByte(int address) {
        switch (address & 0xf) {
            case 0:
                return device.port0();
            case 1:
                // Bits in PB.forcemask come from the timer outputs held in PB.force, and the rest
                // come from the device.
                return device.port1() & ~PB.forcemask | PB.force & PB.forcemask;

            case 2:
                return PA.mask;
            case 3:
                return PB.mask;

            case 4:
                return TA.value & 0xff;
            case 5:
                return TA.value >> 8;

            case 6:
                return TB.value & 0xff;
            case 7:
                return TB.value >> 8;

            case 8:
                // getDsec also points read back at the live time, so reading tenths ends any
                // latch.
                return tod_clock.read.getDsec();
            case 9:
                return tod_clock.read.get(1);
            case 10:
                return tod_clock.read.get(2);
            case 11:
                // When read is the live time, its overridden getHour copies the time into latch
                // first. Minutes and seconds then come from that copy until tenths are read.
                return tod_clock.read.getHour();

            case 12:
                return SDR;
            case 13:

                //if ICR Delay 2, SET MSB take effect 2 cycles after current read
                // this is done by delaying ICR read by one cycle
                //ICR with MSB reset is read on the next cycle
                //but reset of next cycle IRQ is delayed to the cycle after
                if (!ICR_delay) {
                    // A fresh read records whether an IRQ was pending, cancels it and captures the
                    // current flags.
                    set_ICR_MSB = triggerIRQ;
                    triggerIRQ = false;
                    read_ICR = ICR;
                } else if (!newCIA) {
                    // The old model's extended read drops flags that are no longer in ICR but
                    // keeps bit 7. It re-sets bit 7 if an IRQ was pending at the first read.
                    triggerIRQ = false;
                    read_ICR &= ICR | 0x80;
                    if (set_ICR_MSB) {
                        read_ICR |= 0x80;
                    }
                    //extend ICR read by one cycle, while delaying new flags
                }

                // Any read of this register clears every source. updateIRQ makes interrupt() run
                // next cycle to release the line and arm ICR_delay.
                ICR = 0;
                updateIRQ = true;
                //don't trigger new flags before the end of this cycle
                IRQdelay = true;
                return read_ICR;

            case 14:
                return TA.CR;
            case 15:
                return TB.CR;
        }
        return 0;
    }

    public void setByte(int address, int data) {

        switch (address & 0xf) {
            case 0:
                PA.write(data);
                break;
            case 1:
                PB.write(data);
                break;

            case 2:
                PA.mask = data;
                break;
            case 3:
                PB.mask = data;
                break;

            case 4:
                TA.setlatchlo(data);
                break;
            case 5:
                TA.setlatchhi(data);
                break;

            case 6:
                TB.setlatchlo(data);
                break;
            case 7:
                TB.setlatchhi(data);
                break;

            case 8:
                // Time writes go to write, which is either the live time or the alarm, as chosen
                // by bit 7 of register 15.
                tod_clock.write.setDsec(data & 0xf);
                break;
            case 9:
                tod_clock.write.set(1, data & 0x7f);
                break;
            case 10:
                tod_clock.write.set(2, data & 0x7f);
                break;
            case 11:
                // An hour of 12 flips the PM bit as it is stored: writing 0x12 stores 0x92 and
                // 0x92 stores 0x12. The 0x9f mask then keeps PM and five hour bits.
                if ((data & 0x1f) == 0x12) {
                    data ^= 0x80;
                }
                tod_clock.write.setHour(data & 0x9f);
                break;
            case 12:
                SDR = data;
                // The byte waits here until a later timer A underflow, with SP as an output,
                // starts shifting it.
                SDRloaded = true;
                break;
            case 13: {
                // Bit 7 chooses set or clear. On set, a newly enabled source that is already
                // pending in ICR fires at once.
                if ((data & 0x80) == 0x80) {
                    IMR |= data & 0x1f;
                    if ((IMR & ICR) != 0) {
                        triggerIRQ();
                    }
                } else {
                    // Example: ICR=2 and IMR=2, then writing 0x02 clears IMR. The old model keeps
                    // the pending IRQ because timer B was its only enabled source.
                    boolean only_timerB = (ICR & IMR) == 2;
                    IMR &= ~data & 0x1f;
                    triggerIRQ &= ICR_delay || (ICR & IMR) > 0 || (only_timerB && !newCIA);
                }
            }
            break;

            case 14: {
                TA.control(data);
                // TODIN is how many tod_clock.cycle calls make one tenth of a second.
                tod_clock.TODIN = (data & 0x80) == 0x80
                        ? 5 //50hz
                        : 6;//60hz
            }
            break;

            case 15:
                TB.control(data);
                // Bit 7 of this register routes later TOD writes to the alarm instead of the time.
                tod_clock.ALARM((data & 0x80) == 0x80);
                break;
        }
    }

    /**
     * The flag is always latched in ICR, but an IRQ is requested only when every bit of mask is
     * enabled in IMR.
     */
    private void triggerIRQ(int mask) {
        ICR |= mask;
        if ((IMR & mask) == mask) {
            triggerIRQ();
        }
    }

    private void triggerIRQ() {
        if (newCIA) {
            updateIRQ = true;
            // force irq at next transition
            triggerIRQ = true;
            //have an extra flag ICR_delay
            //that delays the set ICR_MSB (delay 2)
            //also delaying reset of MSB in ICR (delay 1)
        } else {
            updateIRQ = true;
            //IRQ in next cycle
            IRQnextcycle = true;
        }
    }

    /**
     * Runs once per cycle while updateIRQ holds, in fixed order. It prepares a delayed ICR read,
     * then either honours the read's blocking cycle or fires the pending IRQ, then promotes an
     * old-model request.
     */
    private void interrupt() {
        if (ICR_delay) {

            // ICR_delay stays set only while another IRQ is pending, so a delayed read carries the
            // current ICR and the pending state as bit 7.
            ICR_delay = set_ICR_MSB = triggerIRQ;
            read_ICR = ICR;
            //prepare read_ICR with MSB for the cycle

        }

        if (IRQdelay) {
            //no irq on the cycle of an ICR read
            IRQdelay = false;
            // On the cycle after an ICR read the line is set back through setstate and nothing
            // fires, even if triggerIRQ is pending.
            IRQ.setstate(IRQNumber);
            ICR_delay = true;
        } else if (triggerIRQ) {
            //IRQdelay is off here on interrupt
            ICR |= 0x80;
            IRQ.clearstate(IRQNumber);
            triggerIRQ = false;
        }

        // Promoted after the firing branch, so an old-model request fires on the following call,
        // one cycle later than in the new model.
        if (IRQnextcycle) {
            IRQnextcycle = false;
            triggerIRQ = true;
        }

        // Keeps interrupt() scheduled only while an IRQ is pending or a delayed read is in
        // progress.
        updateIRQ = triggerIRQ || ICR_delay;
    }

    /**
     * Timer B keeps the shared pipeline but drops the serial and cascade work of underflow. Its
     * timerON adds modes where it is driven by timer A underflows.
     */
    public class TimerB extends CIATimer {

        public TimerB() {
            super(0x80);
        }

        @Override
        protected void underflow() {
            // In the old model an underflow on an ICR read cycle does not latch bit 1, yet an
            // enabled IRQ is still requested.
            if (newCIA || !IRQdelay) {
                ICR |= 2;
            }
            if ((IMR & 2) == 2) {
                triggerIRQ();
            }
        }

        @Override
        protected void timerON() {
            // CR bits 5 and 6 give 00 clock counting and 01 CNT counting. 10 and 11 leave the mode
            // stopped because counting comes from timer A through countA.
            if ((CR & 1) == 0) {
                timer_on = timer_stopped;
            } else if ((CR & 0x60) == 0) {
                timer_on = clock_mode;
            } else if ((CR & 0x60) == 0x20) {
                timer_on = CNT_mode;
            } else {
                timer_on = timer_stopped;
            }
            int mode = CR & 0x61;
            // Cascade counting needs the start bit with 0x40, or with 0x60 only while CNT.trigger
            // is false.
            countA = mode == 0x41 || (mode == 0x61 && !CNT.trigger);
        }

    }

    /**
     * A 16-bit down counter. Its state moves through three Running_mode stages: timer_on is what
     * CR asks for, allow_underflow gates underflow, and running_mode does the counting.
     * updateTimer moves each stage one step per update(), so a start or stop lands a few cycles
     * late.
     */
    public class CIATimer {

        private int start_sdr_time;
        /**
         * Last CNT level seen, so CNT mode counts only changes.
         */
        private boolean last_cnt;

        public int value;
        /**
         * update asks cycle() to run update() this cycle; updateTimer means the three mode stages
         * have not yet settled.
         */
        boolean updateTimer, update;
        int CR, latch;
        private final int PBmask;

        //TODO? IF SP-out ~cnt buffer SP-buffer (on cnt high) (even when latch on cnt)
        private Running_mode running_mode, allow_underflow;
        final Running_mode clock_mode, CNT_mode,
                timer_stopped;//disabled by CR
        Running_mode timer_on;//enabled by CR
        
        /**
         * load reloads value from latch at the next update. reload repeats that reload once more,
         * so the counter holds the latch value for an extra step.
         */
        private boolean load, reload, oneshot;
        
        /**
         * PBToggle is the toggle-output level; PBON (CR bit 1) lets the timer drive its port B
         * bit; TOGGLE (CR bit 2) picks toggle over pulse output; updateCR applies CR one update
         * late.
         */
        private boolean PBToggle,updateCR, PBON, TOGGLE;

        public CIATimer(int PBmask) {
            this.PBmask = PBmask;
            // The stopped mode only reports pending updates, so a stopped timer still performs
            // loads.
            running_mode = timer_stopped = new Running_mode(0, false);
            allow_underflow = running_mode;
            timer_on = running_mode;

            clock_mode = new Running_mode(1, true) {
                @Override
                public boolean execute() {
                    // Example: after loading 3 the value steps to 2, 1 and 0, and update() runs on
                    // the cycle it reaches 0, where it underflows.
                    return --value == 0 || update;
                }
            };

            CNT_mode = new Running_mode(2, true) {
                @Override
                public boolean execute() {
                    if (last_cnt ^ CNT.trigger) {
                        System.out.println(name + ":CNT transition detected!" + CNT.trigger);
                        last_cnt = !last_cnt;
                        // a rising CNT edge counts the timer down
                        if (last_cnt && --value == 0) return true;
                    }
                    return update;
                }
            };

        }

        /**
         * update() runs only when the current mode counted down to zero or work is pending.
         */
        public void cycle() {
            if (running_mode.execute()) {
                update();
            }
        }

        void underflow() {

            triggerIRQ(1);

            // Serial output takes two underflows per bit. SDRbits starts at 16 with the MSB in
            // buffer bit 8; odd counts shift left and raise CNT, and even counts drive the next
            // bit on SP and lower CNT. At 3, before the last bit goes out at 2, the serial flag is
            // latched.
            if (SP.out) {
                if (SDRbits > 0) {
                    if ((--SDRbits & 1) == 0) {
                        if (SDRbits > 0) {
                            SP.output((SDR_buffer & 0x100) == 0x100);
                            CNT.output(false);
                        }
                    } else {
                        SDR_buffer = SDR_buffer << 1;
                        if (SDRbits <= 3) {
                            if (SDRbits == 3) {
                                triggerIRQ(8);
                                triggerIRQ = true;
                            }
                            //load next byte while shifting
                            if (SDRloaded && (CR & 1) == 1) {
                                SDRloaded = false;
                                SDR_buffer |= SDR;
                                SDRbits = 1 + 16;
                            }
                        }        
                        CNT.output(true);
                    }
                } else {
                    //load first byte
                    if (SDRloaded && (CR & 1) == 1) {
                        SDRloaded = false;
                        // One-shot mode adds two half-steps to the first byte.
                        SDRbits = oneshot ? 2 + 16 : 16;
                        SDR_buffer |= SDR;
                        SDR_buffer <<= 1;
                        SP.output((SDR_buffer & 0x100) == 0x100);
                        CNT.output(false);
                        start_sdr_time = clock.tick;

                    }
                }
            }

            // Timer B is given a pending update and clock mode as its requested stage. Its own
            // cycle, which runs next, passes that through its pipeline, and its timerON then
            // restores the CR mode.
            if (countA) {
                TB.update = TB.updateTimer = true;
                TB.timer_on = TB.clock_mode;
            }
        }

        /**
         * After an underflow a reload from latch is scheduled. One-shot clears the start bit, and
         * the port B toggle level flips.
         */
        private void uf() {
            underflow();
            load = true;
            if (oneshot) {
                CR &= 0xfe;
                updateTimer();
            }
            PBToggle = !PBToggle;
            if (PBON) {
                PB.force ^= PBmask;
            }

        }

        private void update() {

            // A reload left by the previous load pins value at the latch for this step as well.
            if (reload) {
                value = latch;
            }

            update = reload = false;

            // In pulse mode the port bit is cleared at every update, so the bit uf sets lasts
            // until the next update.
            if (!TOGGLE) {
                PB.force &= ~PBmask;
            }

            // Underflow is gated by the middle stage, so a timer that was just stopped or started
            // uses the earlier mode for this step.
            if (allow_underflow.timer_on && value == 0) {
                uf();
            }

            if (updateTimer) {
                updateTimer();
            }

            if (load) {
                value = latch;
                load = false;
                update = reload = true;
            }

            // CR takes effect one update after control(). Bit 4 is a strobe that forces a load and
            // is cleared from CR afterward.
            if (updateCR) {
                updateCR = false;
                oneshot = (CR & 8) == 8;
                update |= load = (CR & 0x10) == 0x10;
                CR &= 0xef;//load
            }

        }

        /**
         * Example of a start from stopped: control() sets timer_on to clock mode. The first pass
         * leaves running_mode stopped and allow_underflow in clock mode, and ids differ, so a
         * second pass makes running_mode count.
         */
        private void updateTimer() {
            running_mode = allow_underflow;
            allow_underflow = timer_on;
            timerON();
            //delay on CNT-TIMER
            //delay on timer-off
            update |= updateTimer
                    = running_mode.id != allow_underflow.id
                    || running_mode.id != timer_on.id;
        }

        public void control(int data) {

            // Starting a stopped timer sets the toggle level, so toggle output begins high.
            if ((data & 1) == 1 && (CR & 1) == 0) {
                PBToggle = true;
            }

            CR = data;
            PBON = (CR & 2) == 2;
            TOGGLE = (CR & 4) == 4;
            // One-shot is ORed in at once so an underflow before the next update already stops.
            // updateCR later sets it exactly from bit 3.
            oneshot |= (CR & 8) == 8;

            // This timer's port B bits are cleared before being re-applied, so turning PBON off
            // gives the bit back to the port.
            PB.forcemask &= ~PBmask;
            PB.force &= ~PBmask;
            //more than one force on bit -> soft circuit,
            //which is possible with timer a+b on two PB
            if (PBON) {
                PB.forcemask |= PBmask;
                if(PBToggle&&TOGGLE){
                    PB.force |= PBmask;
                }
            }

            timerON();

            update = updateTimer = updateCR = true;
        }

        void timerON() {
            // A change in CR bit 6 turns SP and CNT around and discards any partial serial byte in
            // either direction.
            if (SP.out ^ (CR & 0x40) == 0x40) {
                //yes, sdr input schedules output mode
                SP.set_direction((CR & 0x40) == 0x40);
                CNT.set_direction(SP.out);
                CNT.output(true);
                SDR_buffer = SDRbits = read_bits = 0;
            }
            if ((CR & 1) == 0) {
                timer_on = timer_stopped;
            } else if ((CR & 0x20) == 0) {
                timer_on = clock_mode;
            } else {
                timer_on = CNT_mode;
            }
        }

        /**
         * Example: latch 0x1234 with data 0xAB gives 0xAB34. When the timer is stopped, the
         * counter is also loaded on the next update.
         */
        public void setlatchhi(int data) {
            latch = latch & 0xff | data << 8;
            if ((CR & 1) == 0) {
                update = load = true;
            }

        }

        public void setlatchlo(int data) {
            // data must be 0 to 255, or it spills into the high byte.
            latch = latch & 0xff00 | data;
        }

        /**
         * Loops update() until nothing is pending, so the mode pipeline settles to stopped before
         * the chip runs.
         */
        public void reset() {
            value = 0xffff;
            latch = 0xffff;
            control(0);
            while (update) {
                update();
            }
            PBToggle = false;
        }

        /**
         * id tells the stages apart for updateTimer, timer_on says whether a stage may underflow,
         * and the base execute serves the stopped stage.
         */
        private class Running_mode {

            public final boolean timer_on;
            private final int id;

            public Running_mode(int id, boolean timer_on) {
                this.id = id;
                this.timer_on = timer_on;
            }

            public boolean execute() {
                return update;
            }
        }

    }

    /**
     * Each TOD_value packs four BCD bytes: byte 0 tenths, 1 seconds, 2 minutes and 3 hours, with
     * bit 7 of the hours byte as PM.
     */
    public class TOD {


        /**
         * The alarm fires once per match and re-arms only after the time differs from lastmatch.
         */
        private boolean alarm_can_trigger, running;
        private int lastmatch, TODINcount, TODIN;

        /**
         * write is either tod or alarm; read is either tod or latch.
         */
        TOD_value write, read, tod, latch;
        final TOD_value alarm;

        public TOD() {

            tod = new TOD_value() {
                @Override
                public int getHour() {
                    //reading hours latches the time until tenths are read
                    latch.value = tod.value;
                    // Later minute and second reads go to the frozen copy until getDsec points
                    // read back at tod.
                    read = TOD.this.latch;
                    return get(3);
                }

                @Override
                public void setDsec(int data) {
                    //writing tenths starts the clock
                    running = true;
                    set(0, data);
                }

                @Override
                public void setHour(int data) {
                    // Writing hours stops the clock and restarts the prescaler, so a full time
                    // write goes hours first and tenths last.
                    running = false;
                    TODINcount = 0;
                    set(3, data);
                }

            };
            latch = new TOD_value();
            alarm = new TOD_value();
            reset();
        }

        public void cycle() {
            // Each call counts toward TODIN; the call that reaches it adds one tenth and checks
            // the alarm.
            if (running && ++TODINcount >= TODIN) {
                tod.inc(0);
                checkAlarm();
                TODINcount = 0;
            }
        }

        public void ALARM(boolean alarmSelected) {
            write = alarmSelected ? alarm : tod;
        }

        private class TOD_value {

            public int value;

            /**
             * Any byte write also checks the alarm, so setting the alarm to the current time fires
             * at once.
             */
            public void set(int pos, int data) {
                pos <<= 3;
                value &= ~(0xff << pos);
                value |= data << pos;
                checkAlarm();
            }

            public int get(int pos) {
                return value >> (pos << 3) & 0xff;
            }

            /**
             * BCD increment with carry. Example: seconds 0x59 become 0x5a, +6 gives 0x60, so
             * minutes carry and seconds go to 0.
             */
            private void inc(int pos) {

                int t = get(pos);

                t = (t & 0xf0) | (((t + 1) & 0xf));

                switch (pos) {
                    case 0:
                        //tenths of a second carry into seconds
                        if (t == 0xa) {
                            inc(pos + 1);
                            t = 0;
                        }
                        break;

                    case 1:
                    case 2:
                        //bcd carry
                        if ((t & 0xf) == 0xa) {
                            t += 6;
                            t &= 0x7f;
                        }
                        if ((t & 0xf0) == 0x60) {
                            inc(pos + 1);
                            t = 0;
                        }
                        break;

                    // Hours 0x11 become 0x12 with PM flipped to 0x92; 0x92 becomes 0x93, which
                    // wraps to 0x81. The hours byte never carries further.
                    case 3://AM/PM
                        if ((t & 0x1f) == 10) {
                            t += 6;
                            t &= 0x9f;
                        }
                        if ((t & 0x1f) == 0x12) {
                            t ^= 0x80;//toggle PM flag
                        }
                        if ((t & 0x1f) == 0x13) {
                            t &= 0x81;//wrap 12 to 1
                        }
                        break;
                }
                pos <<= 3;
                value &= ~(0xff << pos);
                value |= t << pos;
            }

            public int getDsec() {
                // Called on read, so reading tenths from the latch releases it.
                read = tod;
                return get(0);
            }

            public int getHour() {
                return get(3);
            }

            public void setDsec(int data) {
                set(0, data);
            }

            public void setHour(int data) {
                set(3, data);
            }
        }

        private void checkAlarm() {

            // lastmatch is Integer.MIN_VALUE after reset, so the first check always re-arms.
            if (!alarm_can_trigger && lastmatch != tod.value) {
                alarm_can_trigger = true;
            }

            if (alarm_can_trigger && tod.value == alarm.value) {
                alarm_can_trigger = false;
                lastmatch = tod.value;
                triggerIRQ(4);
            }
        }

        public void reset() {
            TODINcount = 0;
            TODIN = 5;// 5 == 50HZ
            // Hour byte 1 with zero minutes, seconds and tenths.
            latch.value = 0x01000000;
            tod.value = 0x01000000;
            alarm.value = 0;
            lastmatch = Integer.MIN_VALUE;
            write = read = tod;
            running = false;
            alarm_can_trigger = false;
        }

    }

    public void reset() {
        PA.reset();
        PB.reset();
        TA.reset();
        TB.reset();
        tod_clock.reset();

        // ICR and IMR are cleared just after, so no source is pending or enabled after reset.
        IRQ.setstate(IRQNumber);
        ICR = IMR = 0;
        CNT.reset();
        SP.reset();
        flag.reset();

        SDRbits = 0;
        SDRloaded = false;
    }

    @Override
    public void snapshot() {

        // Each field passes through the inherited snapshot call with its width, and the result is
        // assigned back.
        PA.output = snapshot(BYTE, PA.output);
        PB.output = snapshot(BYTE, PB.output);
        PA.mask = snapshot(BYTE, PA.mask);
        PB.mask = snapshot(BYTE, PB.mask);

        TA.value = snapshot(WORD, TA.value);
        TB.value = snapshot(WORD, TB.value);

        tod_clock.tod.value = snapshot(DWORD, tod_clock.tod.value);

        SDR = snapshot(BYTE, SDR);
        IMR = snapshot(BYTE, IMR);

        TA.CR = snapshot(BYTE, TA.CR); //timerA control
        TB.CR = snapshot(BYTE, TB.CR);

        //Timer latches (A,B)
        TA.latch = snapshot(WORD, TA.latch);
        TB.latch = snapshot(WORD, TB.latch);

        //Interrupt control register
        ICR = snapshot(BYTE, ICR);

        //PB6 toggle/PB7 pulse control
        PB.force = snapshot(BYTE, PB.force);

        //TOD (clock)
        //Time of Day alarm register 0-3
        tod_clock.alarm.value = snapshot(DWORD, tod_clock.alarm.value);
        //TOD latch register
        tod_clock.latch.value = snapshot(DWORD, tod_clock.latch.value);

        // Rewriting both control registers and running a cycle after each rebuilds state derived
        // from CR. That includes the PB output flags, the timer mode stages, the TOD rate and the
        // TOD write target.
        setByte(14, TA.CR);
        clock_cycle.execute();
        setByte(15, TB.CR);
        clock_cycle.execute();

    }

    public String status() {
        // Both counter values as 4-digit hex, timer A first.
        return hex(4, TA.value) + "," + hex(4, TB.value);

    }

}
