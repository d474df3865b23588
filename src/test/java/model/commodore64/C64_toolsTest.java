package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.VDU;

/* the jobs of the Tools menu and of Setup's remote monitor, on one C64 started as StartC64.main does, in real time */
class C64_toolsTest {

	private static StartC64 c64;

	/**
	 * An instance field, so each test gets its own empty folder.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The machine is built on the Swing thread, and invokeAndWait returns only once its
		// windows exist.
		SwingUtilities.invokeAndWait(() -> c64 = new StartC64());
	}

	@AfterAll
	static void stop() throws Exception {
		// Pauses the clock and waits for the pause box to show it before the frames are disposed.
		c64.mem.clock_signal.pause(true);
		await(() -> c64.mem.clock_signal.pause_cb.getState(), "the clock stops");
		for (Frame frame : Frame.getFrames()) frame.dispose();
	}

	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Fails with the message what if the condition still does not hold after 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, what);
	}

	private static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		// A JMenu keeps its items in its popup menu, not among its children, so the search goes
		// into the popup instead.
		if (container instanceof JMenu) container = ((JMenu) container).getPopupMenu();
		for (Component c : container.getComponents()) {
			// Searches depth first and returns the first match. The cast comes after the
			// isInstance check.
			if (type.isInstance(c) && test.test((T) c)) return (T) c;
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static AbstractButton item(JMenuBar bar, String... path) {
		Container menu = bar;
		// Each label is looked up inside the container found for the label before it; for example,
		// the bar, then the Tools menu's popup, then Monitor. If a label is not found, the next
		// lookup gets null and throws.
		for (String name : path) menu = find(menu, AbstractButton.class, b -> b.getText().equals(name));
		return (AbstractButton) menu;
	}

	private static void click(AbstractButton button) throws Exception {
		edt(button::doClick);
	}

	private static JFrame window(String title, Class<? extends Component> holding) {
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && frame.getTitle().startsWith(title) && find((JFrame) frame, holding, c -> true) != null)
				return (JFrame) frame;
		return null;
	}

	/* opens a file chooser with the action and chooses the file in it, as a user does */
	private static void choose(AbstractButton opener, File file) throws Exception {
		SwingUtilities.invokeLater(opener::doClick);
		JFileChooser[] chooser = { null };
		// Polls the visible dialogs until one of them holds a JFileChooser, since the click posted
		// above opens the chooser later on the Swing thread.
		await(() -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JDialog) chooser[0] = find((JDialog) w, JFileChooser.class, c -> true);
			return chooser[0] != null;
		}, "a file chooser");
		edt(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
		// Waits for one more pass of the event queue, so that events queued by the approval have
		// been handled before this returns.
		edt(() -> {});
	}

	private static String screen() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			// Reads the 1000 screen codes at $0400, which make 25 rows of 40, and drops bit 7.
			int c = c64.mem.ram[0x400 + i] & 0x7f;
			// Codes below $20 are moved up by $40 into ASCII letters; for example, code 1 becomes
			// 'A'. A newline follows every 40th character.
			s.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 40 == 39 ? "\n" : "");
		}
		return s.toString();
	}

	/* File > Reset > Hard, then the stand-in ROM's banner and READY. */
	private static void reset() throws Exception {
		// Clears the first screen cell, so that the old banner cannot satisfy the wait below
		// before the reset redraws the screen.
		c64.mem.ram[0x400] = 0;
		click(item(c64.vdu.menuBar, VDU.messages.getString("menu.file"), VDU.messages.getString("reset"), "Hard"));
		await(() -> screen().startsWith("****") && screen().contains("READY."), "READY.");
	}

	private static final int[] BASIC_SYS_2061 = { 0x01, 0x08, 0x0b, 0x08, 0x0a, 0x00, 0x9e, '2', '0', '6', '1', 0, 0, 0 };

	private File prg(String name, int... code) throws IOException {
		byte[] bytes = new byte[BASIC_SYS_2061.length + code.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i < BASIC_SYS_2061.length ? BASIC_SYS_2061[i] : code[i - BASIC_SYS_2061.length]);
		return Files.write(dir.resolve(name), bytes).toFile();
	}

	/* waits until the monitor has listed the disassembly: its last step marks the current instruction's row */
	private static void listed(JFrame monitor) throws InterruptedException {
		// In column 0, every row holds " " except the one that marks the current instruction.
		JTable table = find(monitor, JTable.class, c -> true);
		await(() -> {
			try {
				for (int row = table.getRowCount() - 1; row >= 0; row--)
					if (!" ".equals(table.getValueAt(row, 0))) return true;
			} catch (ArrayIndexOutOfBoundsException being_listed) { // the monitor refills the rows while they are read
			}
			return false;
		}, "the disassembly listed");
	}

	@Test
	void the_monitor_opens_on_the_stopped_machine_and_its_commands_and_step_buttons_work_on_it() throws Exception {
		reset();
		click(item(c64.vdu.menuBar, "Tools", "Monitor"));
		await(() -> window("", JTextArea.class) != null, "the monitor");
		JFrame monitor = window("", JTextArea.class);
		listed(monitor);
		JTextArea output = find(monitor, JTextArea.class, c -> true);
		JTextField box = find(monitor, JTextField.class, c -> true);
		// Types the text into the command field and fires its action as Enter does, waiting on the
		// Swing thread until the command has been handled.
		java.util.function.Consumer<String> command = text -> {
			try {
				edt(() -> {
					box.setText(text);
					box.postActionEvent();
				});
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		byte[] delay = { (byte) 0xa2, 0, (byte) 0xa0, 0, (byte) 0x88, (byte) 0xd0, (byte) 0xfd, (byte) 0xca, (byte) 0xd0, (byte) 0xf8 };
		Files.write(dir.resolve("delay.bin"), delay); // 65536 rounds of a loop, about a third of a second
		command.accept("cd " + dir);
		command.accept("cd delay.bin"); // a file: the folder stays, and dir lists it
		assertTrue(output.getText().endsWith("The system cannot find the path specified"), output.getText());
		command.accept("dir");
		assertTrue(output.getText().contains(" delay.bin\n"), output.getText());
		// Loads the 10 bytes of delay.bin at $C000, so they fill $C000 to $C009.
		command.accept("l delay.bin c000");
		command.accept("a c00a inc $d020");
		// INC $D020 takes 3 bytes, so the field is filled with the next line's start at $C00D,
		// ready for the JMP.
		assertEquals("a c00d ", box.getText());
		command.accept(box.getText() + "jmp $c000");
		command.accept("d c000");
		// The branch offset $FD is -3. Counted from $C007, the address after the branch, it leads
		// to $C004, the DEY.
		assertTrue(output.getText().contains("c005: d0 fd     BNE $c004"), output.getText());
		assertTrue(output.getText().contains("c00a: ee 20 d0  INC $d020"), output.getText());
		assertTrue(output.getText().contains("c00d: 4c 00 c0  JMP $c000"), output.getText());
		command.accept("m c000");
		assertTrue(output.getText().contains("c000:a2 00 a0 00 88 d0 fd ca d0 f8 ee 20 d0 4c 00 c0"), output.getText());
		command.accept("s c000 c00a copy.bin");
		// The 10 bytes saved match the file loaded, so s saves from the start address up to, but
		// not including, $C00A.
		assertArrayEquals(delay, Files.readAllBytes(dir.resolve("copy.bin")));

		command.accept("b c00a");
		command.accept("b");
		assertTrue(output.getText().contains("Breakpoint:c00a"));
		// g runs from $C000. The monitor hides, and it shows again once the delay loop ends and
		// the breakpoint at $C00A is reached.
		command.accept("g c000");
		await(() -> !monitor.isVisible(), "g leaves the monitor");
		await(() -> monitor.isVisible() && c64.mem.maincpu.PC == 0xc00a, "the breakpoint opens the monitor at c00a");
		listed(monitor);
		click(find(monitor, JButton.class, b -> "I".equals(b.getText())));
		assertEquals(0xc00d, c64.mem.maincpu.PC);
		int tick = c64.mem.clock_signal.master_clock.tick;
		click(find(monitor, JButton.class, b -> "C".equals(b.getText())));
		// C moves the clock on, which shows as a larger master tick.
		assertTrue(c64.mem.clock_signal.master_clock.tick > tick);
		command.accept("z 1");
		assertEquals(0xc002, c64.mem.maincpu.PC);
		tick = c64.mem.clock_signal.master_clock.tick;
		command.accept("r 3");
		// After r 3 the tick is at least 3 past the reading taken before it.
		assertTrue(c64.mem.clock_signal.master_clock.tick >= tick + 3);
		command.accept("c 5");
		// After c 5, the first byte of the first pixel buffer reads 5.
		assertEquals(5, c64.mem.video_chip.model.pixel_buffers[0][0]);
		command.accept("b c00a");
		command.accept("x");
		// x hides the monitor. The tick then moving more than 100000 past its reading shows that
		// the machine runs on.
		assertTrue(!monitor.isVisible());
		int now = c64.mem.clock_signal.master_clock.tick;
		await(() -> c64.mem.clock_signal.master_clock.tick > now + 100000, "x lets the machine run on");
	}

	@Test
	void the_assembler_opens_a_source_assembles_it_to_the_c64_where_run_starts_it_to_prg_and_bin_files_and_saves_it() throws Exception {
		// The file that prog.asm includes, which defines value as $2A.
		Files.writeString(dir.resolve("value.asm"), "value = $2a\n");
		File source = Files.writeString(dir.resolve("prog.asm"), String.join("\n", "\tinclude \"value.asm\"",
				"*=$0801", "\t.byte $0b,$08,$0a,$00,$9e,\"2061\",0,0,0 ; 10 SYS 2061",
				"start\tldx #1", "\tlda #value", "\tsta $fa,x", "\tsta $c000", "\trts", "")).toFile();
		// The bytes expected from $0801: the BASIC line, then LDX #1, LDA #$2A, STA $FA,X, STA
		// $C000 and RTS.
		int[] image = { 0x0b, 0x08, 0x0a, 0x00, 0x9e, '2', '0', '6', '1', 0, 0, 0,
				0xa2, 0x01, 0xa9, 0x2a, 0x95, 0xfa, 0x8d, 0x00, 0xc0, 0x60 };
		reset();
		click(item(c64.vdu.menuBar, "Tools", "Assembler"));
		JMenuBar menu = c64.mem.assembler.getJMenuBar();
		JTextPane text = find(c64.mem.assembler.getContentPane(), JTextPane.class, c -> true);
		choose(item(menu, "File", "Open"), source);
		await(() -> text.getText().contains("include"), "the source opened");

		click(item(menu, "Assemble", "Assemble to C64"));
		for (int i = 0; i < image.length; i++) assertEquals(image[i], c64.mem.ram[0x0801 + i], "at " + i);
		// Types RUN and Enter into the keyboard buffer.
		c64.mem.keyboard.initautoinput("run;E");
		// STA $FA,X with X=1 stores to $FB, so both stores show that the program ran.
		await(() -> c64.mem.ram[0xc000] == 0x2a && c64.mem.ram[0xfb] == 0x2a, "RUN starts the program");

		click(item(menu, "Assemble", "Assemble to file"));
		click(item(menu, "Assemble", "Assemble to binary file"));
		byte[] prg = Files.readAllBytes(dir.resolve("prog.prg")), bin = Files.readAllBytes(dir.resolve("prog.bin"));
		// The .prg file is the image with the load address $0801 in front, low byte first, while
		// the .bin file holds the image alone. Both are written next to prog.asm.
		assertEquals(image.length + 2, prg.length);
		assertEquals(image.length, bin.length);
		assertEquals(0x01, prg[0]);
		assertEquals(0x08, prg[1]);
		for (int i = 0; i < image.length; i++) {
			assertEquals(image[i], prg[i + 2] & 0xff);
			assertEquals(image[i], bin[i] & 0xff);
		}

		edt(() -> {
			for (java.awt.event.KeyListener l : text.getKeyListeners())
				l.keyPressed(new KeyEvent(text, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SEMICOLON, ';'));
			text.setCaretPosition(0);
			// Inserts a line at the start of the text, which Save must then write to prog.asm.
			text.replaceSelection("; saved\n");
		});
		click(item(menu, "File", "Save"));
		assertTrue(Files.readString(source.toPath()).startsWith("; saved\n\tinclude"));
	}

	/* counts the rows of a trace that have a white pixel */
	private static int rows(BufferedImage image) {
		int rows = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xffffff) {
					rows++;
					break;
				}
		return rows;
	}

	@Test
	void the_sid_panel_shows_the_waveforms_of_the_three_voices_of_a_note_played() throws Exception {
		int[] registers = { 0xd418, 15, 0xd401, 0x11, 0xd405, 0x22, 0xd406, 0xa4, 0xd404, 0x21, // sawtooth
				0xd408, 0x22, 0xd40a, 0x08, 0xd40c, 0x22, 0xd40d, 0xa4, 0xd40b, 0x41, // pulse
				0xd40f, 0x08, 0xd413, 0x22, 0xd414, 0xa4, 0xd412, 0x11 }; // triangle
		// Each address and value pair becomes LDA #value and STA address, 5 bytes. The 14 pairs
		// give 70 bytes, and one more holds the RTS.
		int[] code = new int[registers.length / 2 * 5 + 1];
		for (int r = 0; r < registers.length; r += 2) {
			// The store's address goes low byte first, so $D418 becomes $18 then $D4.
			int[] store = { 0xa9, registers[r + 1], 0x8d, registers[r] & 0xff, registers[r] >> 8 };
			System.arraycopy(store, 0, code, r / 2 * 5, 5);
		}
		code[code.length - 1] = 0x60;
		reset();
		c64.open_file.check_suffix(prg("note.prg", code));
		c64.open_file.load(true);
		click(item(c64.vdu.menuBar, "Tools", "SID panel"));
		await(() -> window("SID Output", JLabel.class) != null, "the SID panel");
		JFrame panel = window("SID Output", JLabel.class);
		// F5 is delivered straight to the panel's first key listener, as if it were pressed in the
		// panel.
		panel.getKeyListeners()[0].keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
		BufferedImage[] voices = new BufferedImage[3];
		// The panel's content holds one label per voice, and each label's icon is the image its
		// waveform is drawn in.
		for (int v = 0; v < 3; v++)
			voices[v] = (BufferedImage) ((ImageIcon) ((JLabel) panel.getContentPane().getComponent(v)).getIcon()).getImage();
		await(() -> rows(voices[0]) > 30 && rows(voices[1]) > 30 && rows(voices[2]) > 30, "three waveforms");
		// Turns the SID panel's output off once the waveforms have been seen.
		c64.mem.sid_chip.output.setsidpanel(false);
	}

	private static int colour(Object icon) {
		// Draws the icon onto a 16 by 16 image and reads its centre pixel. The icon PNG is read at
		// the same pixel, so the two values match when the tree shows that status icon.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(((ImageIcon) icon).getImage(), 0, 0, null);
		return image.getRGB(8, 8);
	}

	private static int colour(String name) throws IOException {
		return ImageIO.read(C64_toolsTest.class.getResourceAsStream("/assets/images/icons/size16/" + name + ".png")).getRGB(8, 8);
	}

	private static int status(JTree tree, int row) {
		Object node = tree.getPathForRow(row).getLastPathComponent();
		// Renders the row through the tree's own cell renderer, as a leaf that is neither selected
		// nor focused, and returns the colour of its icon.
		return colour(((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, row, false)).getIcon());
	}

	@Test
	void the_testbench_plays_a_test_list_shows_pass_fail_and_timeout_and_skips_and_stops() throws Exception {
		Files.writeString(dir.resolve("testbench.sh"), "");
		// The code starts at $080D, so LDA and STA take up to $0811, and JMP $0812 jumps to
		// itself. loop.prg's JMP $080D loops the same way.
		prg("pass.prg", 0xa9, 0x00, 0x8d, 0xff, 0xd7, 0x4c, 0x12, 0x08); // exit code 0 to $D7FF, then waits
		prg("fail.prg", 0xa9, 0xff, 0x8d, 0xff, 0xd7, 0x4c, 0x12, 0x08);
		prg("loop.prg", 0x4c, 0x0d, 0x08);
		// The list's fields are path, program, type and timeout. The third test has the shortest
		// timeout, and the two last ones have long timeouts, so Skip and Stop find them still
		// running.
		Files.writeString(dir.resolve("c64-testlist.in"), String.join("\n", "# path,program,type,timeout",
				".,pass.prg,exitcode,5000000", ".,fail.prg,exitcode,5000000", ".,loop.prg,exitcode,1000000",
				".,loop.prg,exitcode,100000000", ".,loop.prg,exitcode,100000000", ""));
		click(item(c64.vdu.menuBar, "Tools", "Testbench"));
		await(() -> window("Testbench", JTree.class) != null, "the testbench");
		JFrame testbench = window("Testbench", JTree.class);
		choose(find(testbench, JButton.class, b -> b.getText().equals("testbench directory")), dir.toFile());
		JTree tree = find(testbench, JTree.class, c -> true);
		await(() -> tree.getRowCount() == 5, "five tests listed");
		JLabel label = find(testbench, JLabel.class, l -> l.getText().endsWith("found."));
		JMenuBar menu = testbench.getJMenuBar();

		int timeout = colour("timeout"), cancel = colour("cancel");
		click(item(menu, "File", "Play"));
		// Waits for the third row to show the timeout icon. By then the first row shows a tick and
		// the second a cross.
		await(() -> status(tree, 2) == timeout, "the third test times out");
		assertEquals(colour("tick"), status(tree, 0));
		assertEquals(colour("cross"), status(tree, 1));
		Thread.sleep(500); // the fourth plays
		// Skip cancels the test that is playing, which is the fourth.
		click(item(menu, "File", "Skip"));
		await(() -> status(tree, 3) == cancel, "Skip cancels the fourth");
		Thread.sleep(500);
		click(item(menu, "File", "Stop"));
		await(() -> label.getText().startsWith("Tests complete"), "Stop ends the run");
		// Stop ends the run, and the fifth test, never finished, shows as cancelled.
		assertEquals(cancel, status(tree, 4));
		testbench.dispose();
	}

	@Test
	void the_testbench_runs_a_test_in_a_folder_whose_name_has_a_space() throws Exception {
		Files.writeString(dir.resolve("testbench.sh"), "");
		Files.createDirectory(dir.resolve("a b"));
		prg("a b/pass.prg", 0xa9, 0x00, 0x8d, 0xff, 0xd7, 0x4c, 0x12, 0x08);
		Files.writeString(dir.resolve("c64-testlist.in"), "a b,pass.prg,exitcode,5000000\n");
		click(item(c64.vdu.menuBar, "Tools", "Testbench"));
		await(() -> window("Testbench", JTree.class) != null, "the testbench");
		JFrame testbench = window("Testbench", JTree.class);
		choose(find(testbench, JButton.class, b -> b.getText().equals("testbench directory")), dir.toFile());
		JTree tree = find(testbench, JTree.class, c -> true);
		// The tree lists the folder a b and, under it, its one test.
		await(() -> tree.getRowCount() == 2, "the folder and its test listed");
		JLabel label = find(testbench, JLabel.class, l -> l.getText().endsWith("found."));
		click(item(testbench.getJMenuBar(), "File", "Play"));
		await(() -> label.getText().startsWith("Tests complete"), "the test ends");
		// Row 1, the test inside the folder with a space in its name, passes.
		assertEquals(colour("tick"), status(tree, 1));
		testbench.dispose();
	}

	@Test
	void the_remote_monitor_answers_ready_resets_soft_and_hard_keeps_alive_quits_serves_the_next_client_and_stops() throws Exception {
		int port;
		// Binding to port 0 gets a port that is free at that moment, and the socket is closed
		// again at once so the remote monitor can take the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		common.Remote_Monitor remote = c64.mem.remote_monitor;
		edt(() -> remote.port.setText("" + port));
		edt(() -> remote.start_remote.actionPerformed(null));
		reset();
		// Typing x and Enter leaves ?SYNTAX on the screen, a mark that only a reset clears. $C000
		// holds a second mark, which a soft reset keeps and a hard reset clears.
		c64.mem.keyboard.initautoinput("x;E");
		await(() -> screen().contains("?SYNTAX"), "a line typed");
		c64.mem.ram[0xc000] = 0x42;

		Socket client = null;
		// Retries every 50 ms for up to 30 seconds while the server starts listening.
		for (long end = System.currentTimeMillis() + 30000; client == null; Thread.sleep(50))
			try {
				client = new Socket("localhost", port);
			} catch (ConnectException e) {
				assertTrue(System.currentTimeMillis() < end, "the remote monitor listens");
			}
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		// The server greets every new connection with READY.
		assertEquals("READY.", in.readLine());
		out.println("reset 0");
		assertNull(in.readLine()); // without Keep Alive, one command a connection
		client.close();
		await(() -> !screen().contains("?SYNTAX") && screen().contains("READY."), "reset 0 restarts");
		// reset 0 restarted the machine but kept memory, so the mark at $C000 is still there.
		assertEquals(0x42, c64.mem.ram[0xc000]);

		// With Keep Alive, a connection takes several commands and answers each one with READY.
		edt(() -> remote.keep_alive.setSelected(true));
		client = new Socket("localhost", port);
		in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		out = new PrintWriter(client.getOutputStream(), true);
		assertEquals("READY.", in.readLine());
		int[] code = { 0xa9, 0x2a, 0x8d, 0x00, 0xc1, 0x4c, 0x15, 0xc0 }; // at $C010: LDA #$2A, STA $C100, then a loop
		for (int i = 0; i < code.length; i++) c64.mem.ram[0xc010 + i] = code[i];
		// 49168 is $C010, where the code above was stored.
		out.println("execute 49168");
		assertEquals("READY.", in.readLine());
		await(() -> c64.mem.ram[0xc100] == 0x2a, "execute runs the code at its address");
		out.println("reset");
		assertEquals("READY.", in.readLine());
		// reset without an argument clears memory, which removes the $42 mark.
		await(() -> c64.mem.ram[0xc000] != 0x42, "reset clears the memory");
		out.println("quit");
		// quit makes the server close the connection, so the read returns null.
		assertNull(in.readLine());
		client.close();
		client = new Socket("localhost", port); // a client that leaves without a command
		assertEquals("READY.", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		client.close();
		client = new Socket("localhost", port); // the next one is served
		// A 10 second read timeout means that a server still held by the client before fails the
		// read instead of blocking the test.
		client.setSoTimeout(10000);
		assertEquals("READY.", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		client.close();

		edt(() -> remote.stop_remote.actionPerformed(null));
		edt(() -> remote.keep_alive.setSelected(false));
		// After stopping, nothing listens on the port, so connecting is refused.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
	}
}
