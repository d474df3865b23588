package common;

import common.pin.Clock_signal;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class Sound_chip extends Integrated_Circuit {

	private boolean ON = true;
	private double sample, sidsampleincrement;
	protected final double samplerate;
	protected final Clock_signal clock_signal;
	private final double stereo_sample_rate;

	// samples are 16 bit big endian, written byte by byte into the buffer
	protected final byte[] buffer;
	protected final int DEFAULT_INTERNAL_BUFSIZ;
	private SourceDataLine m_sourceLine;

	protected int index;

	public Sound_chip(Clock_signal clock_signal, boolean stereo) {
		this.clock_signal = clock_signal;
		final int depth = 4; // 4 bytes per value if 2 channels
		DEFAULT_INTERNAL_BUFSIZ = 2048*depth;
		buffer = new byte[DEFAULT_INTERNAL_BUFSIZ];

		final int nominal = 4;
		samplerate = (44100 * nominal);
		final int nInternalBufferSize = 40960;
		stereo_sample_rate = samplerate * (stereo ?2 :1);
		AudioFormat format = new AudioFormat((int)samplerate, 16,  stereo ?2 :1, true, true);
		DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, format, nInternalBufferSize);
		try {
			m_sourceLine = (SourceDataLine) AudioSystem.getLine(sourceInfo);
			m_sourceLine.open(format);
			m_sourceLine.start();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		}
		clock_signal.set_sound_chip(this);
	}

	/**
	 * 
	 * @param speed cycles per seconds
	 */
	public void set_sample_rate(int speed) {
		sidsampleincrement = samplerate / speed;
	}

	public void clock_cycle() {
		if (ON) {
			clockcycle();
			sample += sidsampleincrement;
			if (sample > 1.) {
				sample--;
				getwaveform();
			}
		}
	}

	/**
	 * switches the sound output on or off
	 * 
	 * @param start true to play, false to flush and stop
	 */
	public void start(boolean start) {
		if (ON == start) {
			return;
		}
		ON = start;
		if (ON) {
			m_sourceLine.start();
		} else {
			m_sourceLine.flush();
			m_sourceLine.stop();
		}
	}

	/* non final methods are executed every clock cycle */

	/**
	 * do internal housekeeping
	 */
	protected void clockcycle() {
	}
	/**
	 * calculate the values that should go into the sampler buffer
	 */
	public void generate() {
	}

	/* non final methods are executed every sample,*/
	// normally the calculations for buffer are done here

	/**
	 * generate an output value that will go into the sound buffer
	 */
	public void getwaveform() {
	}

	/**
	 * send the buffer to audio chip
	 */
	public void audioout() {
		m_sourceLine.write(buffer, 0, index);
		index = 0;
	}

	/**
	 * 
	 * @return latency in ms
	 */
	public int get_latency() {
		return (int)((m_sourceLine.getBufferSize() - m_sourceLine.available())
		// time in ms
		* 1000 / stereo_sample_rate);
	}

}
