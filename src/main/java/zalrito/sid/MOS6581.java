/*
 * Emulates a three-voice sound chip. setByte dispatches bus writes to each voice's waveform and
 * envelope units and to the filter, and keeps a copy in a 32-entry register array. clockcycle
 * advances every voice one step, then mixes them through the filter and the external filter, and
 * output() scales and clamps that result. Reads return live values only at 0x19-0x1c; any other
 * address returns the last bus value, which drops to 0 once more than 0x4000 ticks pass after a
 * write.
 */
package zalrito.sid;

import common.Integrated_Circuit;
import common.ROM;
import common.pin.Master_Clock;

public class MOS6581 extends Integrated_Circuit {
	
	private final Master_Clock clock;
	private final int[] register;
	private int bus_value = 0;
	private int bus_clock = 0;
	private boolean bus_write = false;
	public int POTX;
	public int POTY;
	
	final Voice voices[] = new Voice[3];
	final SIDfilter filter = new SIDfilter();
	final ExternalFilter extfilt = new ExternalFilter();
	
	MOS6581(Master_Clock clock) {
		this.clock = clock;
		register = new int[32];
		POTX = 255;
		POTY = 255;
		
		// Indexed by a 3-bit waveform selector: tables 0 and 4 are constant 0x0fff, 1 and 2 are
		// computed below, and 3, 5, 6 and 7 are loaded from resources and shifted left by 4 bits.
		int[][] waveforms = new int[8][4096];
		int[] model_dacW = Electrical_Component.build_dac_table(12, 2.2, false);
		int[] model_dacE = Electrical_Component.build_dac_table(8, 2.2, false);

		waveforms[3] = ROM.getROM(getClass().getResourceAsStream("wave6581__ST.dat"));
		waveforms[5] = ROM.getROM(getClass().getResourceAsStream("wave6581_P_T.dat"));
		waveforms[6] = ROM.getROM(getClass().getResourceAsStream("wave6581_PS_.dat"));
		waveforms[7] = ROM.getROM(getClass().getResourceAsStream("wave6581_PST.dat"));

		int accumulator = 0;
		for (int i = 0; i < 4096; i++) {
			waveforms[0][i] = 0x0fff;
			// The accumulator is i shifted left 12, so table 2 is simply i, and table 1 rises as
			// 2i then folds down once bit 23 is set; e.g. i=1000 gives 2000 and i=3000 gives 2190.
			waveforms[1][i] = ((accumulator & 0x800000) == 0x800000 ? ~accumulator : accumulator) >> 11 & 0x0ffe;
			waveforms[2][i] = accumulator>>12;
			waveforms[3][i] <<= 4;
			waveforms[4][i] = 0x0fff;
			waveforms[5][i] <<= 4;
			waveforms[6][i] <<= 4;
			waveforms[7][i] <<= 4;
			accumulator += 4096;
		}

		voices[0] = new Voice(clock,waveforms,model_dacW,model_dacE);
		voices[1] = new Voice(clock,waveforms,model_dacW,model_dacE);
		voices[2] = new Voice(clock,waveforms,model_dacW,model_dacE);
		// Sync sources form a ring: voice 1 follows voice 3, voice 2 follows voice 1, voice 3
		// follows voice 2.
		voices[0].setSYNCsource(voices[2]);
		voices[1].setSYNCsource(voices[0]);
		voices[2].setSYNCsource(voices[1]);
		voices[0].number = 1;
		voices[1].number = 2;
		voices[2].number = 3;
		reset();
	}

	/**
	 * Every oscillator is stepped before any synchronize call, so each voice's sync sees its
	 * source already advanced this cycle.
	 */
	public void clockcycle() {
		voices[0].envelope.clock();
		voices[0].wave.cycle();
		voices[1].envelope.clock();
		voices[1].wave.cycle();
		voices[2].envelope.clock();
		voices[2].wave.cycle();
		voices[0].wave.synchronize();
		voices[1].wave.synchronize();
		voices[2].wave.synchronize();
		voices[0].wave.set_waveform_output();
		voices[1].wave.set_waveform_output();
		voices[2].wave.set_waveform_output();
		filter();
	}
	
	private void filter() {
		filter.clock(voices[0].generate(),voices[1].generate(),voices[2].generate(), 0);
		extfilt.clock(filter.output());
	}

	int output() {
		final int range = 1 << 16;
		final int half = range >> 1;

		// Divided by 11, then clamped to the signed 16-bit range -32768..32767.
		int sample = extfilt.output()/11;

		if (sample >= half)
			return half-1;
		else if (sample < -half)
			return -half;
		else
			return sample;
	}
	
	public int getByte(int address) {
		// The & 0x7fffffff keeps the tick difference non-negative across wrap; reads also refresh
		// bus_clock, so only an idle bus decays.
		if (bus_write && ((clock.tick - bus_clock) & 0x7fffffff) > 0x4000) {
			bus_value = 0;
			bus_write = false;
		}
		switch (address&0x1f) {
		case 0x19:
			bus_value = POTX;
			break;
		case 0x1a:
			bus_value = POTY;
			break;
		case 0x1b:
			bus_value = voices[2].wave.readOSC();
			break;
		case 0x1c:
			bus_value = voices[2].envelope.readENV();
			break;
		}
		bus_clock = clock.tick;
		return bus_value;
	}

	public void setByte(int address,int data) {
		bus_write = true;
		bus_value = data;
		bus_clock = clock.tick;
		address &= 0x1f;
		register[address] = data;
		switch (address) {
		case 0x00:
			voices[0].wave.writeFREQ_LO(data);
			break;
		case 0x01:
			voices[0].wave.writeFREQ_HI(data);
			break;
		case 0x02:
			voices[0].wave.writePW_LO(data);
			break;
		case 0x03:
			voices[0].wave.writePW_HI(data);
			break;
		case 0x04:
			// The control register feeds both the envelope gate and the waveform unit.
			voices[0].envelope.writeCONTROL_REG(data);
			voices[0].wave.writeCONTROL_REG(data);
			break;
		case 0x05:
			voices[0].envelope.writeATTACK_DECAY(data);
			break;
		case 0x06:
			voices[0].envelope.writeSUSTAIN_RELEASE(data);
			break;
		case 0x07:
			voices[1].wave.writeFREQ_LO(data);
			break;
		case 0x08:
			voices[1].wave.writeFREQ_HI(data);
			break;
		case 0x09:
			voices[1].wave.writePW_LO(data);
			break;
		case 0x0a:
			voices[1].wave.writePW_HI(data);
			break;
		case 0x0b:
			voices[1].envelope.writeCONTROL_REG(data);
			voices[1].wave.writeCONTROL_REG(data);
			break;
		case 0x0c:
			voices[1].envelope.writeATTACK_DECAY(data);
			break;
		case 0x0d:
			voices[1].envelope.writeSUSTAIN_RELEASE(data);
			break;
		case 0x0e:
			voices[2].wave.writeFREQ_LO(data);
			break;
		case 0x0f:
			voices[2].wave.writeFREQ_HI(data);
			break;
		case 0x10:
			voices[2].wave.writePW_LO(data);
			break;
		case 0x11:
			voices[2].wave.writePW_HI(data);
			break;
		case 0x12:
			voices[2].envelope.writeCONTROL_REG(data);
			voices[2].wave.writeCONTROL_REG(data);
			break;
		case 0x13:
			voices[2].envelope.writeATTACK_DECAY(data);
			break;
		case 0x14:
			voices[2].envelope.writeSUSTAIN_RELEASE(data);
			break;
		case 0x15:
			filter.writeFC_LO(data);
			break;
		case 0x16:
			filter.writeFC_HI(data);
			break;
		case 0x17:
			filter.writeRES_FILT(data);
			break;
		case 0x18:
			filter.writeMODE_VOL(data);
			break;
		default:
			break;
		}
	}

	public void reset() {
		POTY = 255;
		POTX = 255;

		voices[0].reset();
		voices[1].reset();
		voices[2].reset();

		filter.reset();
		extfilt.reset();
	}

	/**
	 * After the register array is passed to snapshot, every one of the 32 entries is written back
	 * through setByte, so voice and filter state is set from the array's contents.
	 */
	public void snapshot() {
		snapshot(register);
		snapshot(BYTE, 0);
		snapshot(BYTE, 0);
		for (int l = 0;l < register.length;l++)
			setByte(l,register[l]);
	}
	
}
