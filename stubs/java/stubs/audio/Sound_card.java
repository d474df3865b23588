/*
 * Offers one mixer whose only source line is 16-bit signed PCM, mono or stereo, in either byte
 * order and at any rate. It turns down any line that a mixer of another installed provider
 * supports.
 */
package stubs.audio;

import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/*------------------------------------------------------------------------------*/
/* Stand-in for the sound card (README, "Stand-ins"): where the machine has none,  */
/* AudioSystem.getLine finds no line and no emulator starts. This mixer hands out */
/* Sound_card_lines for 16 bit signed PCM, mono or stereo, at any rate. A real    */
/* card that can play the line is still used: this mixer then declines it.       */
/*------------------------------------------------------------------------------*/
public class Sound_card extends MixerProvider {

	private static final Mixer.Info mixer_info = new Mixer.Info("Z64K stand-in sound card", "Z64K",
			"plays at the rate of the format, records to -Dstubs.audio.file", "1.0") {};
	private static final Card mixer = new Card();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { mixer_info };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == mixer_info)
			return mixer;
		throw new IllegalArgumentException("no mixer " + info);
	}

	/* true when a mixer of another provider (a real card) supports the line */
	private static boolean real_card_supports(Line.Info info) {
		for (MixerProvider provider : ServiceLoader.load(MixerProvider.class))
			if (!(provider instanceof Sound_card))
				for (Mixer.Info mixer : provider.getMixerInfo())
					if (provider.getMixer(mixer).isLineSupported(info))
						return true;
		return false;
	}

	private static class Card implements Mixer {

		private final DataLine.Info line_info;

		Card() {
			AudioFormat[] formats = new AudioFormat[4];
			for (int i = 0; i < 4; i++)
				formats[i] = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
						1 + i / 2, 2 * (1 + i / 2), AudioSystem.NOT_SPECIFIED, i % 2 == 0);
			line_info = new DataLine.Info(SourceDataLine.class, formats, AudioSystem.NOT_SPECIFIED,
					AudioSystem.NOT_SPECIFIED);
		}

		public Mixer.Info getMixerInfo() { return mixer_info; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { line_info }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

		public boolean isLineSupported(Line.Info info) {
			return info.matches(line_info) && !real_card_supports(info);
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("line not supported: " + info);
			int size = info instanceof DataLine.Info ? ((DataLine.Info) info).getMaxBufferSize() : -1;
			AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : null;
			return new Sound_card_line(line_info, formats != null && formats.length > 0 ? formats[0] : null, size);
		}

		public int getMaxLines(Line.Info info) {
			return info.matches(line_info) ? AudioSystem.NOT_SPECIFIED : 0;
		}
		/**
		 * Unlike a real mixer, the lines handed out by getLine are not tracked, so none are ever
		 * listed here.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}
		public void unsynchronize(Line[] lines) {}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		/**
		 * Open and close do nothing and isOpen always returns true, whereas a real mixer reports
		 * whether it has been opened.
		 */
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no control " + control);
		}
		/**
		 * Listeners are ignored, so no open or close LineEvents are ever sent, unlike a real
		 * mixer.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}
}
