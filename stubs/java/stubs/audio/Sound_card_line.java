package stubs.audio;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/*------------------------------------------------------------------------------*/
/* Stand-in for the sound card's output line (README, "Stand-ins"): the machine   */
/* has no sound card. The line holds a buffer that drains at the byte rate of its */
/* format, so write blocks as on a real card and the emulation keeps its pace.    */
/* When the property stubs.audio.file names a file, what is written is also saved */
/* there as a WAV file, whose sizes are rewritten after each write so that it     */
/* stays valid when the program ends with System.exit.                            */
/*------------------------------------------------------------------------------*/
public class Sound_card_line implements SourceDataLine {

	private final DataLine.Info info;
	private AudioFormat format;
	private final int default_size;
	private int buffer_size, frame_size;
	private boolean open, running;
	private long level, position, last;	// bytes in the buffer, bytes played, nanoTime played up to
	private RandomAccessFile wav;
	private long wav_size;

	Sound_card_line(DataLine.Info info, AudioFormat format, int size) {
		this.info = info;
		this.format = format != null && format.getSampleRate() > 0 ? format
				: new AudioFormat(44100, 16, 2, true, true);
		frame_size = this.format.getFrameSize();
		default_size = size > 0 ? size : 40960;
	}

	/* drains the buffer by the whole frames played since last */
	private void play() {
		long now = System.nanoTime();
		if (running && level > 0) {
			long frames = (long) ((now - last) * (double) format.getFrameRate() / 1e9);
			long bytes = Math.min(frames * frame_size, level);
			level -= bytes;
			position += bytes;
			last = level == 0 ? now : last + (long) (bytes / frame_size * 1e9 / format.getFrameRate());
		} else
			last = now;
	}

	public void open() {
		open(format, default_size);
	}

	public void open(AudioFormat format) {
		open(format, default_size);
	}

	public synchronized void open(AudioFormat format, int size) {
		if (open)
			return;
		if (!info.isFormatSupported(format) || format.getSampleRate() <= 0)
			throw new IllegalArgumentException("format not supported: " + format);
		this.format = format;
		frame_size = format.getFrameSize();
		buffer_size = Math.max(size > 0 ? size : default_size, frame_size) / frame_size * frame_size;
		level = position = 0;
		String file = System.getProperty("stubs.audio.file");
		if (file != null)
			try {
				wav = new RandomAccessFile(file, "rw");
				wav.setLength(0);
				wav_size = 0;
				byte[] header = new byte[44];
				put(header, 0, 0x46464952, 4);	// "RIFF"
				put(header, 8, 0x45564157, 4);	// "WAVE"
				put(header, 12, 0x20746d66, 4);	// "fmt "
				put(header, 16, 16, 4);
				put(header, 20, 1, 2);	// PCM
				put(header, 22, format.getChannels(), 2);
				put(header, 24, (int) format.getSampleRate(), 4);
				put(header, 28, (int) format.getSampleRate() * frame_size, 4);
				put(header, 32, frame_size, 2);
				put(header, 34, 16, 2);
				put(header, 36, 0x61746164, 4);	// "data"
				wav.write(header);
				record(new byte[0], 0, 0);
			} catch (IOException e) {
				e.printStackTrace();
				wav = null;
			}
		open = true;
	}

	/* little endian value into the WAV header */
	private static void put(byte[] b, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			b[at + i] = (byte) (value >> 8 * i);
	}

	/* appends the samples, little endian, to the WAV file and updates its sizes */
	private void record(byte[] b, int off, int len) throws IOException {
		byte[] samples = new byte[len];
		int low = format.isBigEndian() ? 1 : 0;
		for (int i = 0; i < len; i += 2) {
			samples[i] = b[off + i + low];
			samples[i + 1] = b[off + i + 1 - low];
		}
		wav.seek(44 + wav_size);
		wav.write(samples);
		wav_size += len;
		byte[] sizes = new byte[4];
		put(sizes, 0, (int) (36 + wav_size), 4);
		wav.seek(4);
		wav.write(sizes);
		put(sizes, 0, (int) wav_size, 4);
		wav.seek(40);
		wav.write(sizes);
	}

	public synchronized int write(byte[] b, int off, int len) {
		if (len % frame_size != 0)
			throw new IllegalArgumentException("not a whole number of frames: " + len);
		int written = 0;
		while (open) {
			play();
			int n = (int) Math.min(buffer_size - level, len - written);
			if (n > 0) {
				if (wav != null)
					try {
						record(b, off + written, n);
					} catch (IOException e) {
						e.printStackTrace();
						wav = null;
					}
				level += n;
				written += n;
			}
			if (written == len || !running)
				break;
			/* wait until half a buffer, or the rest, has been played */
			double bytes = Math.min(len - written, buffer_size / 2);
			try {
				wait(Math.max(1, (long) (bytes * 1000 / (format.getFrameRate() * frame_size))));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return written;
	}

	public synchronized void drain() {
		while (open && running && level > 0) {
			play();
			try {
				wait(Math.max(1, (long) (level * 1000 / (format.getFrameRate() * frame_size))));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized void flush() {
		play();
		level = 0;
		notifyAll();
	}

	public synchronized void start() {
		play();
		running = open;
	}

	public synchronized void stop() {
		play();
		running = false;
		notifyAll();
	}

	public synchronized void close() {
		stop();
		level = 0;
		open = false;
		if (wav != null)
			try {
				wav.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		wav = null;
	}

	public synchronized boolean isOpen() { return open; }
	public synchronized boolean isRunning() { return running; }
	public synchronized boolean isActive() { play(); return running && level > 0; }
	public AudioFormat getFormat() { return format; }
	public synchronized int getBufferSize() { return open ? buffer_size : default_size; }
	public synchronized int available() { play(); return open ? (int) (buffer_size - level) : 0; }
	public int getFramePosition() { return (int) getLongFramePosition(); }
	public synchronized long getLongFramePosition() { play(); return position / frame_size; }
	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

	public Line.Info getLineInfo() { return info; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no control " + control);
	}
	public void addLineListener(LineListener listener) {}
	public void removeLineListener(LineListener listener) {}
}
