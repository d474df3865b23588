/*
 * Runs one VIC-20 for the whole class, on its own clock thread in real time, and drives it through
 * the same paths a user would: menus, the file loaders, key events, drag and drop, the disk
 * viewer, the monitor and the testbench. The test thread never touches the machine mid-cycle. It
 * hands actions to the clock with on_clock and polls with until, which fails after 20 seconds and
 * prints the screen and PC. Sound goes to a WAV file chosen by a system property before the
 * machine is built. Files touched in the working folder are backed up with keep and restored with
 * put_back. Most tests begin with hard_reset, because the machine is shared.
 */
package model.vic20;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Support_Cycle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.Testbench;

/* the VIC-20 as StartVIC20 starts it, on the stand-in ROMs, driven as a user drives it */
class StartVIC20Test {
	@TempDir
	static Path dir;
	private static StartVIC20 vic20;
	/**
	 * Set in start() before the machine is built; the sound test reads it back.
	 */
	private static File wav;

	/* 10 SYS4109, then: print "SYS RAN" on screen row 10, border red, background white */
	private static final int[] SYS_RAN = {0xa2, 0x06, 0xbd, 0x1e, 0x10, 0x9d, 0xdc, 0x1e, 0xca, 0x10, 0xf7,
		0xa9, 0x1a, 0x8d, 0x0f, 0x90, 0x60, 0x13, 0x19, 0x13, 0x20, 0x12, 0x01, 0x0e};

	@BeforeAll
	static void start() throws Exception {
		wav = dir.resolve("vic20.wav").toFile();
		// Read while StartVIC20 is built and cleared right after, so only this machine writes to
		// the WAV file.
		System.setProperty("stubs.audio.file", wav.getPath());
		// Built on the Swing event thread, since the constructor makes its windows.
		SwingUtilities.invokeAndWait(() -> vic20 = new StartVIC20());
		System.clearProperty("stubs.audio.file");
		until(() -> screen().contains("READY."));	// the clock holds one action at a time: the start's own (the video model) comes first
	}

	@AfterAll
	static void stop() {
		// Pausing keeps the clock thread from running on after the tests.
		vic20.mem.clock_signal.pause(true);
	}

	/* the program file: load address $1001, the line 10 SYS4109, the code at $100D */
	private static File prg(String name, int... code) throws Exception {
		// The load address $1001 is low byte first. Code begins at file index 14, which is $1001 +
		// 12 = $100D = 4109. File index 6, the SYS token, lands at $1005.
		int[] head = {0x01, 0x10, 0x0b, 0x10, 0x0a, 0x00, 0x9e, '4', '1', '0', '9', 0, 0, 0};
		byte[] b = new byte[head.length + code.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i < head.length ? head[i] : code[i - head.length]);
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), b);
		return file;
	}

	/* runs the action on the machine's clock, between two batches of cycles, as the menus do */
	private static void on_clock(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The action runs between batches of cycles on the clock thread, and the latch lets the
		// test thread wait for it.
		vic20.mem.clock_signal.execute_now(new Support_Cycle() {
			@Override
			public void execute() {
				action.run();
				done.countDown();
			}
		});
		// Fails if the clock does not run the action within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static void until(BooleanSupplier condition) throws Exception {
		// The message lambda builds the screen dump and PC only when the timeout fails.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, () -> "timed out on\n" + screen() + "PC=" + Integer.toHexString(vic20.mem.cpu.PC));
	}

	/* the 23 rows of 22 characters at $1E00 */
	private static String screen() {
		StringBuilder s = new StringBuilder();
		// 22 × 23 = 506 cells, with a newline after every 22nd. Masking and the +0x40 shift map
		// screen code 1 to 'A'.
		for (int i = 0; i < 22 * 23; i++) {
			int c = vic20.mem.ram[0x1e00 + i] & 0x7f;
			s.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 22 == 21 ? "\n" : "");
		}
		return s.toString();
	}

	private static void hard_reset() throws Exception {
		on_clock(() -> vic20.mem.reset.execute());
		until(() -> screen().contains("READY."));
	}

	private static void type(String keys) throws Exception {
		on_clock(() -> vic20.mem.keyboard.initautoinput(keys));
		// Waits until the keyboard has typed every key.
		until(() -> !vic20.mem.keyboard.autoinput);
	}

	private static void program_ran() throws Exception {
		until(() -> screen().contains("SYS RAN"));
		// 0x1a is the value SYS_RAN stores in VIC register $0F.
		assertEquals(0x1a, vic20.mem.vic.getByte(0x0f));
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		// A JMenu keeps its items in its popup, so they are read with getMenuComponents.
		// Depth-first, it returns the first match. A null text matches any component of the type;
		// otherwise only a button's or label's text can match.
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(child instanceof AbstractButton
					? ((AbstractButton) child).getText() : child instanceof JLabel ? ((JLabel) child).getText() : null)))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static Frame frame(String title) {
		for (Frame f : Frame.getFrames())
			if (String.valueOf(f.getTitle()).startsWith(title)) return f;
		return null;
	}

	private static void click(Container c, String text) throws Exception {
		// Clicks on the event thread; a missing button throws inside invokeAndWait.
		SwingUtilities.invokeAndWait(() -> find(c, AbstractButton.class, text).doClick());
	}

	private static void key(int code, boolean pressed) {
		// A new JPanel is the source; the event goes straight to the keyboard listener.
		KeyEvent e = new KeyEvent(new JPanel(), pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code,
			KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
		if (pressed) vic20.mem.keyboard.keyPressed(e);
		else vic20.mem.keyboard.keyReleased(e);
	}

	/* File > Screenshot's picture of the screen */
	private static BufferedImage shot() {
		try {
			// capture() runs on the clock. ImageIO then decodes the screenshot bytes, and any
			// failure becomes unchecked so the lambdas in until can call it.
			on_clock(() -> vic20.vdu.capture());
			return ImageIO.read(new ByteArrayInputStream(vic20.vdu.screenshot));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void starts_to_its_banner_and_ready_set_up_for_22x23_text_at_1e00_and_echoes_the_keys_typed() throws Exception {
		hard_reset();
		assertTrue(screen().startsWith("Z64K STAND-IN VIC-20  \nROM, PAL"));
		until(() -> vic20.mem.cpu.PC >= 0xe5ea && vic20.mem.cpu.PC <= 0xe5f4);
		// Register 2 holds the 22 columns and bit 9 of the screen address.
		assertEquals(0x96, vic20.mem.vic.getByte(2));	// 22 columns, screen bit 9
		// Bits 1–6 of register 3 hold the row count, so 23 is stored as 0x2e in those bits.
		assertEquals(23, (vic20.mem.vic.getByte(3) & 0x7e) >> 1);
		assertEquals(0xf0, vic20.mem.vic.getByte(5));	// screen $1E00, characters $8000
		assertEquals(0, vic20.mem.ram[0xca]);
		assertArrayEquals(new int[] {0, 0, 0}, new int[] {vic20.mem.ram[0x1000], vic20.mem.ram[0x1001], vic20.mem.ram[0x1002]});

		for (int code : new int[] {KeyEvent.VK_H, KeyEvent.VK_I, KeyEvent.VK_ENTER}) {
			String before = screen();
			// Each key is held until the screen changes and only then released, so the scan sees
			// it down.
			key(code, true);
			until(() -> !screen().equals(before));
			key(code, false);
		}
		// READY. padded to 22 columns followed by a newline puts HI at the start of the next row.
		assertTrue(screen().contains(String.format("%-22s\nHI", "READY.")), screen());
		until(() -> screen().contains("?SYNTAX ERROR"));
	}

	@Test
	void a_prg_opened_from_the_file_menu_lands_at_1001_and_runs_its_sys_line() throws Exception {
		hard_reset();
		File file = prg("sysran.prg", SYS_RAN);
		vic20.open_file.check_suffix(file);
		vic20.open_file.load(true);
		program_ran();
		// $1005 is file index 6, which shows the file landed at $1001.
		assertEquals(0x9e, vic20.mem.ram[0x1005]);
	}

	@Test
	void a_d64_through_the_disk_viewer_and_a_t64_through_the_datasette_load_their_program() throws Exception {
		byte[] program = Files.readAllBytes(prg("sysran.prg", SYS_RAN).toPath());
		File disk = d64("SYSRAN", program);
		hard_reset();
		vic20.mem.fd_drive[0].directory.file_loader.check_suffix(disk);
		vic20.mem.fd_drive[0].directory.file_loader.load(true);
		assertEquals("SYSRAN", vic20.mem.fd_drive[0].cbm_dos.files[0].name);
		JLabel listing = find(frame("DRIVE 8: " + disk), JLabel.class, null);
		// Depends on the viewer's size field; it targets the first file's row.
		int y = 2 * 8 * vic20.mem.fd_drive[0].directory.size + 1;	// the first file's row
		// A click count of 2 makes a double click on the listing.
		SwingUtilities.invokeAndWait(() -> listing.dispatchEvent(new MouseEvent(listing, MouseEvent.MOUSE_CLICKED, 0, 0, 10, y, 2, false)));
		// 0xa2 is SYS_RAN's first byte, so this shows the code reached $100D. The program is only
		// loaded, hence the typed run.
		until(() -> vic20.mem.ram[0x100d] == 0xa2);
		type("run\n");
		program_ran();

		byte[] t64 = new byte[0x60 + program.length - 2];
		System.arraycopy("C64S tape image file".getBytes(), 0, t64, 0, 20);
		// Version at 0x20–0x21, one entry at 0x22, one used at 0x24. The entry at 0x40 starts at
		// $1001.
		t64[0x20] = 1; t64[0x21] = 1; t64[0x22] = 1; t64[0x24] = 1;
		t64[0x40] = 1; t64[0x41] = (byte) 0x82; t64[0x42] = 0x01; t64[0x43] = 0x10;
		// The end is exclusive. The program is 14 + 24 = 38 bytes, so the low byte is 37 and the
		// end is $1025 = $1001 + 36 data bytes.
		t64[0x44] = (byte) (program.length - 1); t64[0x45] = 0x10; t64[0x48] = 0x60;
		System.arraycopy(program, 2, t64, 0x60, program.length - 2);
		File tape = dir.resolve("sysran.t64").toFile();
		Files.write(tape.toPath(), t64);

		hard_reset();
		vic20.mem.c1530.file_loader.check_suffix(tape);
		vic20.mem.c1530.file_loader.load(true);
		until(() -> vic20.mem.ram[0x100d] == 0xa2);
		type("run\n");
		program_ran();
	}

	/* a .d64 image holding the program as its one file, at track 17 sector 0 */
	private static File d64(String name, byte[] program) throws Exception {
		byte[] d64 = new byte[174848];
		// 357 × 256 is track 18, sector 0, with the directory in the next sector. 16 × 21 × 256
		// skips tracks 1–16 to reach track 17, sector 0.
		int bam = 357 * 256, directory = bam + 256, data = 16 * 21 * 256;
		d64[bam] = 18; d64[bam + 1] = 1; d64[bam + 2] = 0x41;
		// A directory link of track 0, sector 0xff ends the chain. The one entry points to track
		// 17.
		d64[directory + 1] = (byte) 0xff; d64[directory + 2] = (byte) 0x82; d64[directory + 3] = 17;
		for (int i = 0; i < 16; i++) d64[directory + 5 + i] = (byte) (i < name.length() ? name.charAt(i) : 0xa0);
		d64[directory + 30] = 1;
		// Byte 1 of the last sector is its last used index. Data starts at index 2, so that index
		// is program.length + 1, load address included.
		d64[data + 1] = (byte) (program.length + 1);
		System.arraycopy(program, 0, d64, data + 2, program.length);
		File disk = dir.resolve(name + ".d64").toFile();
		Files.write(disk.toPath(), d64);
		return disk;
	}

	@Test
	void a_program_setting_the_sound_registers_is_heard_at_the_pitch_of_each_value() throws Exception {
		int[] code = {0xa9, 0x0f, 0x8d, 0x0e, 0x90, 0xa9, 0xc8, 0x8d, 0x0b, 0x90, 0x20, 0x28, 0x10,	// volume 15, alto 200
			0xa9, 0xe4, 0x8d, 0x0b, 0x90, 0x20, 0x28, 0x10,	// alto 228
			0xa9, 0x00, 0x8d, 0x0b, 0x90, 0x60,
			0xa0, 0x00, 0xa2, 0x00, 0xca, 0xd0, 0xfd, 0x88, 0xd0, 0xf8, 0x60};	// $1028: 0.3 s
		// The program is loaded with loaders[0], which does not run it, so the test types run.
		hard_reset();
		File file = prg("sound.prg", code);
		vic20.loaders[0].check_suffix(file);
		vic20.loaders[0].load(true);
		until(() -> vic20.mem.ram[0x100d] == 0xa9);
		type("run\n");
		until(() -> screen().contains("RUN") && screen().indexOf("READY.", screen().indexOf("RUN")) > 0);
		// Gives the audio output time to write the last samples.
		Thread.sleep(300);

		byte[] b = Files.readAllBytes(wav.toPath());
		// Skips a 44-byte WAV header and reads 16-bit little-endian samples. The high byte keeps
		// its sign and the low byte is masked to 0–255.
		int[] s = new int[(b.length - 44) / 2];
		for (int i = 0; i < s.length; i++) s[i] = b[44 + 2 * i + 1] << 8 | b[44 + 2 * i] & 0xff;
		// Silence at both ends is trimmed, so the tone spans from first to last.
		int first = 0, last = s.length - 1;
		while (first < last && s[first] == 0) first++;
		while (last > first && s[last] == 0) last--;
		// half splits the span into the two tones, and rate turns rising edges per sample into
		// edges per second.
		int half = (last - first) / 2, rate = 44100 * 4;
		// Each tone is measured over the middle 60% of its half, away from the switch. 56 and 28
		// are 256 minus the alto values 200 and 228, so the expected pitches are 1108405 / 7168 ≈
		// 154.6 Hz and 1108405 / 3584 ≈ 309.3 Hz, within 4 and 8.
		assertEquals(1108405 / (8 * 16 * 56.0), edges(s, first + half / 5, first + half * 4 / 5) * rate, 4);
		assertEquals(1108405 / (8 * 16 * 28.0), edges(s, last - half * 4 / 5, last - half / 5) * rate, 8);
	}

	/* rising edges per sample */
	private static double edges(int[] s, int from, int to) {
		int edges = 0;
		for (int i = from + 1; i < to; i++) if (s[i] > s[i - 1]) edges++;
		// Counts steps where a sample rises over the one before, divided by the span.
		return edges / (double) (to - from);
	}

	@Test
	void the_settings_switch_ntsc_and_pal_and_the_palettes_and_the_saved_configuration_is_read_at_the_next_start() throws Exception {
		Frame settings = vic20.settings_menu.frame;
		// The switch happens on the clock, so the test waits for the PAL flag and then resets to
		// see the new banner.
		click(settings, "NTSC");
		until(() -> !vic20.mem.clock_signal.PAL);
		hard_reset();
		assertTrue(screen().contains("ROM, NTSC"));
		assertEquals(0x05, vic20.mem.vic.getByte(0));
		assertEquals(1022727, vic20.get_clock_frequency());
		click(settings, "PAL");
		until(() -> vic20.mem.clock_signal.PAL);
		hard_reset();
		assertTrue(screen().contains("ROM, PAL"));
		assertEquals(0x0c, vic20.mem.vic.getByte(0));

		int[] colours = new int[3];
		String[] palettes = {"dana-pal", "dana-ntsc", "default"};
		Container palette = find(settings, AbstractButton.class, "dana-pal").getParent();
		colours[2] = shot().getRGB(1, 1);	// the border
		for (int p = 0; p < 3; p++) {
			// Each palette is compared with the one clicked before it: colours[2] holds the
			// starting border, then colours[0], then colours[1].
			int before = colours[(p + 2) % 3];
			click(palette, palettes[p]);
			until(() -> shot().getRGB(1, 1) != before);
			colours[p] = shot().getRGB(1, 1);
		}
		assertNotEquals(colours[0], colours[1]);

		VIC20_settings setup = (VIC20_settings) vic20.settings_menu;
		// A file in the working folder, backed up first and restored in finally whatever happens.
		File cfg = new File("./VIC20/default.cfg");
		byte[] saved = keep(cfg);
		try {
			vic20.mem.fd_drive[0].directory.file_loader.directory = dir.toFile();
			setup.save_on_exit.setSelected(true);
			setup.save_configuration.actionPerformed(null);
			assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains("Disk_directory=" + dir.toAbsolutePath()));
			// Appends a line the save did not write, to check that config() also reads it.
			Files.write(cfg.toPath(), ("\nDefault_directory=" + dir).getBytes(), java.nio.file.StandardOpenOption.APPEND);

			// Both values are changed before config(), so the asserts show they came from the
			// file.
			vic20.mem.fd_drive[0].directory.file_loader.directory = new File("");
			setup.save_on_exit.setSelected(false);
			setup.config();
			assertEquals(dir.toAbsolutePath().toFile(), vic20.mem.fd_drive[0].directory.file_loader.directory);
			assertEquals(dir.toFile(), vic20.open_file.directory);
			assertTrue(setup.save_on_exit.isSelected());
		} finally {
			put_back(cfg, saved);
		}
	}

	/* a file of the working folder that the program reads and writes: its contents, to be put back */
	private static byte[] keep(File file) throws Exception {
		// null marks that no file existed, which put_back turns into a delete.
		return file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static void put_back(File file, byte[] contents) throws Exception {
		if (contents != null) Files.write(file.toPath(), contents);
		else {
			file.delete();
			// Also removes the folder; File.delete fails quietly if it is not empty.
			file.getParentFile().delete();
		}
	}

	@Test
	void a_prg_dropped_on_the_screen_runs_and_a_dropped_d64_is_mounted_and_its_first_file_asked_for() throws Exception {
		File file = prg("sysran.prg", SYS_RAN);
		hard_reset();
		drop(file);
		program_ran();
		assertTrue(screen().contains("RUN:"));

		drop(d64("GAME", Files.readAllBytes(file.toPath())));
		// A dropped disk types a LOAD line, so the test waits until typing ends.
		until(() -> screen().contains("LOAD") && !vic20.mem.keyboard.autoinput);
		assertEquals("GAME", vic20.mem.fd_drive[0].cbm_dos.files[0].name);
	}

	private static void drop(File file) throws Exception {
		DropTarget target = vic20.vdu.dimg_label.getDropTarget();
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.javaFileListFlavor);
			}
			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};
		// acceptDrop and dropComplete are emptied because no real drag session stands behind the
		// event.
		SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return files;
			}
			public void acceptDrop(int action) {}
			public void dropComplete(boolean success) {}
		}));
	}

	@Test
	void the_testbench_runs_a_program_ending_by_a_write_to_910f_with_the_memory_options() throws Exception {
		File repository = dir.resolve("tests").toFile();
		repository.mkdir();
		// The folder gets an empty testbench.sh, the program and a list running it twice with
		// different memory options.
		Files.write(repository.toPath().resolve("testbench.sh"), new byte[0]);
		Files.copy(prg("pass.prg", 0xa9, 0x00, 0x8d, 0x0f, 0x91, 0x4c, 0x12, 0x10).toPath(), repository.toPath().resolve("pass.prg"));
		Files.write(repository.toPath().resolve("vic20-testlist.in"), ".,pass.prg,exitcode,5000000,vic20-8k\n.,pass.prg,exitcode,5000000,vic20-unexp\n".getBytes());
		File cfg = new File("./Testbench/default.cfg");
		byte[] saved = keep(cfg);
		cfg.getParentFile().mkdir();
		// Points the testbench config at the temporary folder; the original is put back in
		// finally.
		Files.write(cfg.toPath(), ("Testbench Config Version 1.0\n" + repository + "\n").getBytes());
		try {
			click(find(vic20.vdu.menuBar, JMenu.class, "Tools"), "Testbench");
			until(() -> frame("Testbench : " + repository) != null && frame("Testbench : " + repository).isVisible());
			click(find(((javax.swing.JFrame) frame("Testbench : " + repository)).getJMenuBar(), JMenu.class, "File"), "Play");
			// Polls the first label until the run reports completion.
			until(() -> find(frame("Testbench : " + repository), JLabel.class, null).getText().startsWith("Tests complete"));
		} finally {
			put_back(cfg, saved);
		}
		JTree tree = find(frame("Testbench : " + repository), JTree.class, null);
		int passed = 0;
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.isLeaf()) {
				// Each leaf node holds its Test_program in a public test_program field, read by
				// reflection.
				Field field = node.getClass().getField("test_program");
				field.setAccessible(true);
				Testbench.Test_program test = (Testbench.Test_program) field.get(node);
				assertEquals(test.passed, test.status, node.toString());
				passed++;
			}
		}
		assertEquals(2, passed);
		// Memory mode 0 comes from the last list line.
		assertEquals(0, vic20.mem.memory_mode);	// the last test's -unexp
	}

	@Test
	void the_monitor_stops_the_machine_at_its_registers_and_goes_on_at_x() throws Exception {
		hard_reset();
		click(find(vic20.vdu.menuBar, JMenu.class, "Tools"), "Monitor");
		until(() -> vic20.mem.clock_signal.pause_cb.getState());
		// The PC is formatted the same way the monitor window shows it, to find that window among
		// the frames.
		String pc = String.format("%04x", vic20.mem.cpu.PC);
		Frame[] monitor = new Frame[1];
		until(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && showing(f, pc)) monitor[0] = f;
			return monitor[0] != null;
		});
		// Waits until no thread is inside Clock_signal, so the command is sent to a stopped
		// machine.
		until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
			.anyMatch(call -> call.getClassName().startsWith("common.pin.Clock_signal"))));	// the clock has stopped
		JTextField command = find(monitor[0], JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// The x command resumes the machine, which the pause checkbox then shows.
			command.setText("x");
			command.postActionEvent();
		});
		until(() -> !vic20.mem.clock_signal.pause_cb.getState());
		hard_reset();
	}

	/* a label of the container shows the text */
	private static boolean showing(Container c, String text) {
		// Searches labels depth-first, ignoring any label with null text.
		for (Component child : c.getComponents())
			if (child instanceof JLabel && ((JLabel) child).getText() != null && ((JLabel) child).getText().contains(text)
					|| child instanceof Container && showing((Container) child, text))
				return true;
		return false;
	}

	@Test
	void a_snapshot_saved_and_loaded_brings_back_the_screen_and_a_screenshot_shows_it() throws Exception {
		hard_reset();
		// The syntax error gives a screen that differs from a fresh one after reset.
		type("snap\n");
		until(() -> screen().contains("?SYNTAX ERROR"));
		String saved = screen();
		File file = dir.resolve("vic20.zsf").toFile();
		vic20.snapshot.file_loader.check_suffix(file);
		vic20.snapshot.file_loader.save(false);
		// The save finishes on its own time, so the test waits for a file above 64 KB.
		until(() -> file.length() > 0x10000);

		hard_reset();
		assertNotEquals(saved, screen());
		vic20.snapshot.load_snapshot(file.getPath());
		until(() -> screen().equals(saved));

		byte[] vice = Files.readAllBytes(file.toPath());	// the same modules under VICE's header, as a .vsf
		// Only the first four bytes change, so both formats must load the same data.
		System.arraycopy("VICE".getBytes(), 0, vice, 0, 4);
		File vsf = dir.resolve("vic20.vsf").toFile();
		Files.write(vsf.toPath(), vice);
		hard_reset();
		vic20.snapshot.load_snapshot(vsf.getPath());
		until(() -> screen().equals(saved));

		until(() -> {
			BufferedImage shot = shot();
			// The test passes once the border pixel differs from the centre, showing the
			// screenshot carries both colours.
			return shot.getRGB(1, 1) != shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2);	// border, background
		});
	}
}
