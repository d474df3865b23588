/*
 * Drives two SID instances as one sound chip: clockcycle advances them, getwaveform packs their
 * outputs into stereo audio frames and flushes full buffers, and it sometimes feeds per-voice data
 * to a panel. The second SID starts disabled and is then neither clocked nor sampled.
 */
package zalrito.sid;

import common.Sound_chip;
import common.pin.Clock_signal;
import common.pin.Master_Clock;

public class SID_chip extends Sound_chip {

	public final SID sid[];
	private int outputcounter = 0;
	public final sidPanel output = new sidPanel();

	private final SID current_sid;

	public SID_chip(Master_Clock clock,Clock_signal clock_signal) {
		super(clock_signal,true);
		sid = new SID[2];
		current_sid = sid[0] = new SID(clock,0xd400);
		sid[1] = new SID(clock,0xd420);
		// Caps the passband below 0.9 of Nyquist: at 44100 Hz, 40000/44100 is about 0.907, so
		// pass_freq becomes 19845.
		double pass_freq = 20000.0;
		if ((2.0 * pass_freq / samplerate) >= 0.9)
			pass_freq = 0.9 * samplerate / 2;
		sid[0].extfilt.set_sampling_parameter(pass_freq);
		sid[1].extfilt.set_sampling_parameter(pass_freq);
		sid[0].enabled = true;
		sid[1].enabled = false;
	}

	public void getwaveform() {
		// Each call writes four bytes, two big-endian samples per channel; the flush test needs
		// the buffer size to be a multiple of four.
		int out = sid[0].output();
		buffer[index++] = (byte) ((out&0xff00)>>8);
		buffer[index++] = (byte) (out&0xff);
		// With the second SID disabled, out still holds the first SID's output, so both channels
		// repeat it.
		if (sid[1].enabled)
			out = sid[1].output();
		buffer[index++] = (byte) ((out&0xff00)>>8);
		buffer[index++] = (byte) (out&0xff);
		if (index == DEFAULT_INTERNAL_BUFSIZ)
			audioout();
		if (output.setpanel) {
			// Refreshes the panel only when the counter wraps, e.g. once per 256 samples for a
			// mask of 0xff.
			outputcounter = ((outputcounter + 1) & output.mask);
			if (outputcounter == 0) {
				// Shifts signed 16-bit output into 0..255: -32768 becomes 0 and 32767 becomes 255.
				out += 1 << 15;
				out >>= 8;
				int voicedata[] = new int[5];
				if (output.keypress.equals("w"))
					for (int v = 0;v < 3;v++)
						voicedata[v] = (current_sid.voices[v].wave.waveform_output>>4);
				if (output.keypress.equals("a"))
					for (int v = 0;v < 3;v++)
						voicedata[v] = current_sid.voices[v].envelope.envelope_counter;
				if (output.keypress.equals("o"))
					for (int v = 0;v < 3;v++)
						voicedata[v] = current_sid.voices[v].wave.accumulator>>16;
				// An empty key skips the update; an unmatched key sends zeros for the three
				// voices.
				if (!output.keypress.equals("")) {
					voicedata[3] = (current_sid.filter.vol * 16);
					voicedata[4] = out;
					output.updatevoices(voicedata);
				}
			}
		}
	}

	public void clockcycle() {
		sid[0].clockcycle();
		if (sid[1].enabled)
		sid[1].clockcycle();
	}

	public void reset() {
		sid[0].reset();
		sid[1].reset();
	}

	public void snapshot() {
		sid[0].snapshot();
	}

}
