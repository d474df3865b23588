/*
 * Shows a window of five scrolling traces, one per voice. updatevoices writes one sample per voice
 * into a 2048-entry ring buffer, and a timer redraws every trace from those buffers every 20 ms
 * while the panel is shown. Closing the window calls setsidpanel(false), which stops the timer and
 * hides the frame. Function keys toggle flags, set keypress and widen or narrow mask.
 */
package zalrito.sid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class sidPanel implements KeyListener {

	private final static int X = 768;
	private final static int Y = 70;
	/**
	 * Ring buffers have datamask + 1 = 2048 slots, so indexes are wrapped with & datamask and posx
	 * can keep counting up.
	 */
	private final int datamask = 2047;

	private final JFrame sidpanel;

	public int coord[] = new int[5];

	private final int datab[][] = new int[5][datamask+1];

	public String keypress = "a";

	private boolean voice1ON = true;
	private boolean voice2ON = true;
	private boolean voice3ON = true;
	private boolean voice4ON = true;
	private boolean volumeON = true;

	private final static BufferedImage voices[] = new BufferedImage[5];

	private Timer timer;

	private TimerTask task;

	public boolean setpanel;

	private int posx;

	public sidPanel() {
		this.sidpanel = new JFrame();

		this.sidpanel.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent evt) {
				setsidpanel(false);
			}
		});

		this.sidpanel.setResizable(false);

		this.sidpanel.addKeyListener(this);

		sidpanel.getContentPane().setPreferredSize(new Dimension(X + 12, 500));
		this.sidpanel.getContentPane().setLayout(new GridLayout(0, 1));

		for (int v = 0; v < 5; v++) {
			voices[v] = new BufferedImage(X, Y, BufferedImage.TYPE_INT_RGB);
			this.sidpanel.getContentPane().add(
					new JLabel(new ImageIcon(voices[v])));
			clearvoicepanel(v);
		}
		this.sidpanel.setTitle("SID Output");
		this.sidpanel.setVisible(false);
		this.sidpanel.pack();
	}

	private void start() {

		this.timer = new Timer();

		this.task = new TimerTask() {
			@Override
			public void run() {
				for (int voice = 0; voice < voices.length; voice++) {
					drawpanel(voice);
				}
				sidpanel.repaint();
			}
		};

		this.timer.scheduleAtFixedRate(this.task, 20, 20);

	}

	public void setsidpanel(boolean setpanel) {

		// start makes a new Timer on every call, so the running one is cancelled first; without
		// this, a second setsidpanel(true) would leave two timers drawing.
		if (this.setpanel) {
			this.timer.cancel();
		}

		this.setpanel = setpanel;
		if (setpanel) {
			this.start();
		}
		this.sidpanel.setVisible(setpanel);
		System.out.println("SETPANEL " + this.setpanel);
	}

	private void drawpanel(int voice) {

		this.clearvoicepanel(voice);

		Graphics2D graphics = voices[voice].createGraphics();

		graphics.setColor(Color.WHITE);

		// The trace ends at the newest sample: with posx = 1000, start = 232, and the lines join
		// samples 232 to 999. At startup posx = 0 gives (-768) & 2047 = 1280, which reads slots
		// still holding zero.
		int start = posx - X;

		for (int l = 0; l < X-1; l++) {

			graphics.drawLine(l, datab[voice][(start + l) & datamask], l + 1, datab[voice][(start + l + 1) & datamask]);

		}

	}

	public void updatevoices(int[] voices) {
		// The parameter hides the static image array, and it must hold at most five entries
		// because datab has five rows.
		for (int voice = 0; voice < voices.length; voice++) {

			int data = voices[voice] >> 2;
			// Scales to a pixel row with larger values drawn higher: 200 becomes 50, then row 15,
			// and 0 becomes row 65. Values above 263 give negative rows outside the image.
			data = 65 - data;

			datab[voice][posx & datamask] = data;

		}
		posx++;
	}

	public int mask = 0x00ff;

	private void clearvoicepanel(int voice) {
		Graphics g = voices[voice].getGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, voices[voice].getWidth(), voices[voice].getHeight());
	}

	@Override
	public void keyTyped(KeyEvent kevt) {


	}

	@Override
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_F1:
			this.voice1ON = !this.voice1ON;
			break;
		case KeyEvent.VK_F2:
			this.voice2ON = !this.voice2ON;
			break;
		case KeyEvent.VK_F3:
			this.voice3ON = !this.voice3ON;
			break;

		case KeyEvent.VK_F4:
			this.voice4ON = !this.voice4ON;
			break;

		case KeyEvent.VK_F5:
			this.keypress = "w";
			break;
		case KeyEvent.VK_F6:
			this.keypress = "a";
			break;
		case KeyEvent.VK_F7:
			this.keypress = "o";
			break;

		case KeyEvent.VK_F8:
			this.volumeON = !this.volumeON;
			break;

		case KeyEvent.VK_F9:
			this.keypress = "";
			break;

		case KeyEvent.VK_F11:
			// F11 shifts in a one bit (0xff becomes 0x1ff), capped at 15 bits. F12 keeps bit 0
			// set, so mask never drops below 1.
			this.mask <<= 1;
			this.mask |= 1;
			this.mask &= 0x7fff;
			break;
		case KeyEvent.VK_F12:
			this.mask >>= 1;
			this.mask |= 1;
			break;
		}

	}

	@Override
	public void keyReleased(KeyEvent arg0) {

	}

}
