package model.commodore64;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import output.VDU;

/*------------------------------------------------------------------------------*/
/* the C64 as StartC64 joins it, its clock run by the tests frame by frame,     */
/* without sound and not in real time; its menus used as a user uses them       */
/*------------------------------------------------------------------------------*/
public class C64_machine extends StartC64 {

	public C64_machine(String... args) {
		super(args);
		mem.sid_chip.start(false);
	}

	/**
	 * Left empty so the clock does not start with the machine; the tests start it through
	 * run_until, or run frames themselves.
	 */
	@Override
	protected void start_clock() {
	}

	/*------------------------------------------------------------------------------*/
	/* runs the clock as the program does, on its own thread, not in real time,     */
	/* until the condition holds and no keys are being typed, at most about max     */
	/* frames; then pauses it                                                       */
	/*------------------------------------------------------------------------------*/
	public boolean run_until(BooleanSupplier condition, int max) {
		boolean limited = clock_signal.limit_speed;
		clock_signal.limit_speed(false);
		clock_signal.start();
		wait_for(() -> !clock_signal.pause_cb.getState());
		// A frame is counted as a fiftieth of cycles_per_second, so max = 200 allows 200 such
		// frames of cycles; give_up allows one second of wall time per frame.
		int last = tick(), done = 0, cycles = max * (clock_signal.master_clock.cycles_per_second / 50);
		long give_up = System.currentTimeMillis() + 1000 * max;
		// Stops once the condition holds and the keyboard has no typed input left, or once the
		// cycles run out.
		while (done < cycles && !(condition.getAsBoolean() && !mem.keyboard.autoinput)) {
			if (System.currentTimeMillis() > give_up) throw new AssertionError("the clock stopped");
			if (clock_signal.pause_cb.getState()) clock_signal.start(); // the last run's pause, taken again by the checkbox's listener as its clock ended, may stop this one
			sleep(2);
			int now = tick();
			done += now >= last ? now - last : now; // a hard reset starts the clock from 0
			last = now;
		}
		// Paused before returning, so the checks that follow see a still machine and frames may
		// run on this thread.
		clock_signal.pause(true);
		wait_for(() -> clock_signal.pause_cb.getState());
		clock_signal.limit_speed(limited);
		return condition.getAsBoolean();
	}

	/* runs frames on this thread, while the clock is paused */
	public void frames(int n) {
		for (int f = 0; f < n; f++) {
			clock_signal.running = true;
			clock_signal.clock_cycle.execute();
		}
	}

	/**
	 * Gives up without failing after about 5000 ms; callers check the state themselves.
	 */
	private static void wait_for(BooleanSupplier condition) {
		for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) sleep(1);
	}

	public int tick() {
		return clock_signal.master_clock.tick;
	}

	/* the menu item of the menu bar, found by their labels */
	public JMenuItem item(String menu, String item) {
		for (Component m : vdu.menuBar.getComponents()) {
			if (((JMenu) m).getText().equals(menu)) {
				for (Component i : ((JMenu) m).getMenuComponents()) {
					if (i instanceof JMenuItem && ((JMenuItem) i).getText().equals(item)) return (JMenuItem) i;
				}
			}
		}
		throw new AssertionError(menu + " > " + item);
	}

	public void click(String menu, String item) {
		on_swing(() -> item(menu, item).doClick());
	}

	/* clicks the menu item, which opens a file chooser, and chooses the file in it */
	public void click(String menu, String item, File file) {
		// invokeLater, not invokeAndWait: the item opens a modal chooser and doClick does not
		// return until it closes, so waiting here would never reach choose.
		SwingUtilities.invokeLater(() -> item(menu, item).doClick());
		choose(file);
	}

	/* waits for a file chooser to show and approves the file in it */
	public static void choose(File file) {
		// Polls for about 5 seconds, every 10 ms, for a showing window that holds a chooser.
		for (int i = 0; i < 500; i++) {
			for (Window window : Window.getWindows()) {
				final JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class) : null;
				if (chooser != null) {
					on_swing(() -> {
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					});
					// An empty task queued behind the approval, so the event thread has got past
					// it before this returns.
					on_swing(() -> {});
					return;
				}
			}
			sleep(10);
		}
		throw new AssertionError("no file chooser");
	}

	public static <T> T find(Container container, Class<T> type) {
		return find(container, type, null);
	}

	public static <T> T find(Container container, Class<T> type, String label) {
		for (Component c : container.getComponents()) {
			// With a label, every match of type is cast to AbstractButton, so labels fit only
			// button types; the search is depth first and returns the first match.
			if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container) c, type, label);
				if (t != null) return t;
			}
		}
		return null;
	}

	public static void on_swing(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/* the text on the C64's screen */
	public String screen() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			// Screen memory at $0400 holds 40 by 25 = 1000 codes; the top bit (reverse) is dropped
			// and codes below $20 are raised by $40, so screen code 1 reads as 'A' ($41).
			int c = mem.ram[0x400 + i] & 0x7f;
			s.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 40 == 39 ? "\n" : "");
		}
		return s.toString();
	}

	public void close() {
		for (Frame frame : Frame.getFrames()) frame.dispose();
	}

	/* a program at $0801 whose first line is 10 SYS2061, then the code at 2061 */
	public static int[] program(int... code) {
		// The 14-byte stub is the 2-byte load address and 12 bytes of BASIC from $0801 to $080C,
		// so the code lands at $080D = 2061.
		int[] prg = new int[14 + code.length];
		int[] stub = { 0x01, 0x08, 0x0b, 0x08, 0x0a, 0x00, 0x9e, '2', '0', '6', '1', 0, 0, 0 };
		System.arraycopy(stub, 0, prg, 0, stub.length);
		System.arraycopy(code, 0, prg, stub.length, code.length);
		return prg;
	}

	/* loads and runs the code as a program from READY., until it has set $C0FF, at most max frames */
	public boolean run(int max, int... code) {
		int[] done = { 0xa9, 0x01, 0x8d, 0xff, 0xc0, 0x60 }; // LDA #1, STA $C0FF, RTS
		int[] all = new int[code.length + done.length];
		System.arraycopy(code, 0, all, 0, code.length);
		System.arraycopy(done, 0, all, code.length, done.length);
		// Cleared first, so a flag left by an earlier run can't end this one at once.
		mem.ram[0xc0ff] = 0;
		mem.loadfile(program(all), true, 0, true);
		return run_until(() -> mem.ram[0xc0ff] == 1, max);
	}

	public static File write(File file, int[] data) throws IOException {
		byte[] bytes = new byte[data.length];
		// Only the low 8 bits of each value are kept, e.g. 0x1ff is written as 0xff.
		for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
		return Files.write(file.toPath(), bytes).toFile();
	}

	/*------------------------------------------------------------------------------*/
	/* System.exit of the program, caught: runs action and returns the exit status, */
	/* or -1 if it didn't exit                                                      */
	/*------------------------------------------------------------------------------*/
	public static int exit_status(Runnable action) {
		// A SecurityException, so it can leave System.exit through checkExit and unwind the action
		// on this thread; an exit on another thread is not caught here.
		class Exit extends SecurityException {
			final int status;

			Exit(int status) {
				this.status = status;
			}
		}
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		try {
			action.run();
			return -1;
		} catch (Exit e) {
			return e.status;
		} finally {
			System.setSecurityManager(null);
		}
	}
}
