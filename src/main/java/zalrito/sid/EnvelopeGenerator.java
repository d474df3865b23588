/*
 * Produces an 8-bit level that steps once per rate period, timed against master clock ticks. A
 * rising gate starts the attack, which counts up to 255 and then takes the decay period. Decay and
 * release count down only once every exponential_counter_period steps, and set_exponential_counter
 * changes that period at fixed levels. While the gate is held, the decay stops at the sustain
 * level. Clocking stops when the level reaches zero and resumes on the next rising gate, and
 * output() maps the level through the DAC table.
 */
package zalrito.sid;

import common.pin.Master_Clock;

// Attack rises linearly; decay and release follow the exponential counter.
class EnvelopeGenerator {

	private boolean ATTACK;
	
	/**
	 * Absolute master clock tick of the next rate step; clock() acts only on the tick exactly
	 * equal to it.
	 */
	private int nextperiod;
	private int rate_period;
	private int exponential_counter;
	private int exponential_counter_period;
	
	public int envelope_counter;
	
	private boolean envelope_pipeline;
	private boolean envelopeON;
	
	private int attack;
	private int decay;
	private int sustain;
	private int release;
	
	private boolean gate;
	
	private final Master_Clock clock;
	
	//frequency table
	private final int rate_counter_period[] = { 
			9,     //   2ms*1.0MHz/256 =     7.81
			32,     //   8ms*1.0MHz/256 =    31.25
			63,     //  16ms*1.0MHz/256 =    62.50
			95,     //  24ms*1.0MHz/256 =    93.75
			149,     //  38ms*1.0MHz/256 =   148.44
			220,     //  56ms*1.0MHz/256 =   218.75
			267,     //  68ms*1.0MHz/256 =   265.63
			313,     //  80ms*1.0MHz/256 =   312.50
			392,     // 100ms*1.0MHz/256 =   390.63
			977,     // 250ms*1.0MHz/256 =   976.56
			1954,     // 500ms*1.0MHz/256 =  1953.13
			3126,     // 800ms*1.0MHz/256 =  3125.00
			3907,     //   1 s*1.0MHz/256 =  3906.25
			11720,     //   3 s*1.0MHz/256 = 11718.75
			19532,     //   5 s*1.0MHz/256 = 19531.25
			31251     //   8 s*1.0MHz/256 = 31250.00
	};

	//decay-sustain table
	private final int sustain_level[] = { 
			0, 17, 34, 51,
			68, 85, 102, 119,
			136, 153, 170, 187,
			204, 221, 238, 255 
	};

	int[] model_dac;
		
	EnvelopeGenerator(Master_Clock clock,int[] model_dac) {
		this.clock = clock;
		this.model_dac = model_dac;
		reset();
	}

	void clock() {
		if (envelopeON) {
			// A decrement deferred by the previous step lands one call later, and the exponential
			// period is re-read for the new level.
			if (envelope_pipeline) {
				envelope_counter--;
				envelope_counter &= 0377;
				envelope_pipeline = false;
				set_exponential_counter();
			}
			if (nextperiod == clock.tick) {
				if (ATTACK) {
					exponential_counter = 0;
					envelope_counter++;
					envelope_counter &= 0377;
					set_exponential_counter();
					// Reaching 255 ends the attack, and the decay period applies from the next
					// step.
					if (envelope_counter == 0377) {
						ATTACK = false;
						rate_period = rate_counter_period[decay];
					}
				}
				else if (++exponential_counter == exponential_counter_period) {
					exponential_counter = 0;
					// While the gate is held the level stops at the sustain value; e.g. sustain 8
					// holds at 136.
					if (!(gate && (envelope_counter == sustain_level[sustain]))) {
						if (exponential_counter_period != 1)
							envelope_pipeline = true;
						else {
							envelope_counter--;
							envelope_counter &= 0377;
							set_exponential_counter();
						}
					}
				}
				nextperiod += rate_period;
			}
		}
	}
	
	int output() {
		return model_dac[envelope_counter];
	}
	
	void writeCONTROL_REG(int control) {
		boolean gate_next = (control&0x01) == 0x01;
		// A rising gate re-enables clocking and drops any pending decrement.
		if (!gate && gate_next) {
			ATTACK = true;
			updaterate(attack);
			envelopeON = true;
			envelope_pipeline = false;
		} else if (gate && !gate_next) {
			ATTACK = false;
			updaterate(release);
		}
		gate = gate_next;
	}

	void writeATTACK_DECAY(int attack_decay) {
		attack = (attack_decay>>4) & 0x0f;
		decay = attack_decay & 0x0f;
		// A new rate takes effect at once only for the phase currently running: attack, or decay
		// while the gate is on.
		if (ATTACK)
			updaterate(attack);
		else if (gate)
			updaterate(decay);
	}

	void writeSUSTAIN_RELEASE(int sustain_release) {
		sustain = (sustain_release>>4) & 0x0f;
		release = sustain_release & 0x0f;
		if (!gate)
			updaterate(release);
	}

	int readENV() {
		return envelope_counter;
	}

	void reset() {
		envelope_counter = 0;
		envelope_pipeline = false;

		attack = 0;
		decay = 0;
		sustain = 0;
		release = 0;
		gate = false;

		exponential_counter = 0;
		exponential_counter_period = 1;

		ATTACK = false;
		rate_period = rate_counter_period[release];
		nextperiod = rate_period;
		envelopeON = false;
	}

	/**
	 * Moves nextperiod back to the last step boundary of the old rate, then adds the new period;
	 * e.g. tick 1000, nextperiod 1005 and old period 9 give 996, and switching to rate 1 gives
	 * 1028. A result not after the current tick is pushed forward in steps of 32767.
	 */
	private void updaterate(int rate) {
		int cycles_to_next = nextperiod - clock.tick;
		if (cycles_to_next > 0) {
			nextperiod -= rate_period;
			if (cycles_to_next > rate_period)
				nextperiod -= 32767;
		} else
			nextperiod = (clock.tick - (clock.tick - nextperiod) % rate_period);
		rate_period = rate_counter_period[rate];
		nextperiod += rate_period;
		while (nextperiod - clock.tick <= 0)
			nextperiod += 32767;
	}

	// Exponential rate counter period values.
	private void set_exponential_counter() {
		// Levels between thresholds keep the period set at the last one crossed; e.g. decaying
		// from 0x5d down to 0x37 counts every second step.
		switch (envelope_counter) {
		case 0x00:
			exponential_counter_period = 1;
			// Envelope reached zero; stop clocking it.
			envelopeON = false;
			break;
		case 0x06:
			exponential_counter_period = 30;
			break;
		case 0x0e:
			exponential_counter_period = 16;
			break;
		case 0x1a:
			exponential_counter_period = 8;
			break;
		case 0x36:
			exponential_counter_period = 4;
			break;
		case 0x5d:
			exponential_counter_period = 2;
			break;
		case 0xff:
			exponential_counter_period = 1;
			break;
		}
	}
	
}
