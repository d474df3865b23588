package zalrito;

import common.Integrated_Circuit;
import common.pin.Clock_signal;
import common.pin.IO;

/**
 * MOS6532 - RAM, two I/O ports and an interval timer
 */
public class MOS6532 extends Integrated_Circuit {

    private final IO PA, PB; 
    public final int[] ram;

    private int timer=0, timerstatus, timertype;

    public MOS6532(Clock_signal clock_signal) {

        ram = new int[128];

        PA = new IO();
        PB = new IO();

        reset();

    }
    private final int[] latchintervals = {0, 3, 6, 10};

    public void cycle() {

        // The timer counts single cycles. On underflow it wraps to 255 at interval 1, so it keeps
        // counting down once per cycle, and status bit 7 is set.
        if (--timer < 0) {
            timer = 255;
            timerstatus |= 0x80;
            timertype = 0;//post-underflow-counting (counting multiplies of 1)
        }
    }

    public int getByte(int address) {

        // Reads decode only the low four address bits, so 8-15 mirror 0-7. Writes decode five
        // bits.
        switch (address & 0xf) {

            case 0://PA0-PA7 (rw)
            case 8:
                return PA.read();

            case 1://DDR A (w)
            case 9://   <- (r)
                return PA.mask;

            case 2://PB0-PB7 (rw)
            case 10:
                return PB.read();

            case 3://DDR B (w)
            case 11://   <- (r)
                return PB.mask;

            case 4:
            case 6:
            case 12:
            case 14:
                //timer counts cycles; scale down by the 1, 8, 64 or 1024 interval
                return timer >> latchintervals[timertype];

            case 5:
            case 7:
            case 13:
            case 15:
                int status = timerstatus;
                timerstatus &= 0x40;//clear bit 7 when read
                return status;
        }
        return 0;
    }

    public void setByte(int address, int data) {

        switch (address & 0x1f) {

            case 0://PA0-PA7 (rw)
            case 8:
            case 16:
            case 24:
                PA.write(data);
                break;

            case 1://DDR A (w)
            case 9://   <- (r)
            case 17:
            case 25:
                PA.mask = data;
                break;

            case 2://PB0-PB7 (rw)
            case 10:
            case 18:
            case 26:
                PB.write(data);
                break;

            case 3://DDR B (w)
            case 11://   <- (r)
            case 19:
            case 27:
                PB.mask = data;
                break;

            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            //set the timer with an interval of 1, 8, 64 or 1024 cycles
            {
                // The low two address bits pick the interval, and the write also clears the
                // status.
                timertype = address & 3;
                // For example, 10 written at 0x16 (interval 64) gives 640 cycles, read back as 640
                // >> 6 = 10.
                timer = data << latchintervals[timertype];
                timerstatus = 0;
                break;
            }
            case 0x1c:
            case 0x1d:
            case 0x1e:
            case 0x1f:
            {
                timertype = address & 3;
                timer = data << latchintervals[timertype];
                timerstatus = 0;
                break;
            }

        }
    }

    private void reset() {
        PA.reset();
        PB.reset();
    }

}
