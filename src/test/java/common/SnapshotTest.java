package common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.pin.Clock_signal;
import common.pin.Input;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import model.commodore64.C64_machine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.VDU;

import zalrito.MOS6522;
import zalrito.cpu.MOS6502;
import zalrito.vic.VIC;
import zalrito.video.VIC_II;

class SnapshotTest {

	@TempDir
	static Path dir;

	private static C64_machine c64;

	@BeforeAll
	static void start() {
		c64 = new C64_machine();
		assertTrue(c64.run_until(() -> c64.screen().contains("READY."), 200));
	}

	@AfterAll
	static void close() {
		c64.close();
	}

	private static void type(String keys, String shown) {
		c64.mem.keyboard.initautoinput(keys);
		assertTrue(c64.run_until(() -> c64.screen().contains(shown), 100), c64.screen());
	}

	/* a .vsf file in VICE's layout: header, then the modules C64MEM (CPU port, EXROM, GAME, RAM) and MAINCPU */
	private static int[] vsf(int[] ram, int pc) {
		// 37 header bytes, then each module's 22-byte header before its data: 4 + RAM for C64MEM,
		// 12 for MAINCPU.
		int[] file = new int[37 + 22 + 4 + ram.length + 22 + 12];
		String header = "VICE Snapshot File\u001a";
		for (int i = 0; i < header.length(); i++) file[i] = header.charAt(i);
		file[19] = 1; file[20] = 1; file[21] = 'C'; file[22] = '6'; file[23] = '4';
		int p = module(file, 37, "C64MEM", 4 + ram.length);
		file[p] = 0x37; file[p + 1] = 0x2f; // no cartridge: EXROM and GAME 0
		System.arraycopy(ram, 0, file, p + 4, ram.length);
		p = module(file, p + 4 + ram.length, "MAINCPU", 12);
		file[p + 7] = 0xff; file[p + 8] = pc & 0xff; file[p + 9] = pc >> 8; file[p + 10] = 0x24; // SP, PC, P (I set)
		file[p + 11] = ram[pc]; // where the opcode info begins Z64K keeps the opcode fetched at PC
		return file;
	}

	private static int module(int[] file, int p, String name, int size) {
		for (int i = 0; i < name.length(); i++) file[p + i] = name.charAt(i);
		file[p + 16] = 1;
		size += 22;
		// The module size, header included, is little-endian: C64MEM with 64K of RAM is 65562,
		// bytes $1A $00 $01 $00.
		for (int i = 0; i < 4; i++) file[p + 18 + i] = size >> 8 * i & 0xff;
		return p + 22;
	}

	@Test
	void a_saved_snapshot_loads_back_the_machine_a_vsf_loads_and_closing_saves_the_default_to_resume_from() throws IOException {
		type("save;E", "SAVE:");
		File zsf = dir.resolve("one.zsf").toFile();
		c64.click("File", "Save snapshot", zsf);
		String screen = c64.screen();
		int[] ram = c64.mem.ram.clone();
		int pc = c64.mem.maincpu.PC;
		long size = zsf.length();
		c64.click("File", "Save snapshot", zsf);
		assertEquals(size, zsf.length()); // each save of the same machine has the same size

		type("other;E", "OTHER:");
		c64.click("File", "Load snapshot", zsf);
		assertEquals(screen, c64.screen());
		assertArrayEquals(ram, c64.mem.ram);
		assertEquals(pc, c64.mem.maincpu.PC);
		type("next;E", "NEXT:"); // and goes on from there

		int[] vice_ram = new int[0x10000];
		// Screen codes: 'V' - $40 is $16, and the screen read back starts with VSF.
		vice_ram[0x400] = 'V' - 0x40; vice_ram[0x401] = 'S' - 0x40; vice_ram[0x402] = 'F' - 0x40;
		int[] loop = { 0xee, 0x00, 0xc1, 0x4c, 0x00, 0xc0 }; // $C000: INC $C100, JMP $C000
		System.arraycopy(loop, 0, vice_ram, 0xc000, loop.length);
		c64.click("File", "Load snapshot", C64_machine.write(dir.resolve("vice.vsf").toFile(), vsf(vice_ram, 0xc000)));
		assertTrue(c64.screen().startsWith("VSF"));
		assertTrue(c64.run_until(() -> c64.mem.ram[0xc100] > 10, 5));

		// Back to the saved machine, so the .vsf below is saved from a known screen.
		c64.click("File", "Load snapshot", zsf);
		File saved_vsf = dir.resolve("one.vsf").toFile(); // a .vsf saved here loads back too; closing after it still saves a .zsf default
		c64.click("File", "Save snapshot", saved_vsf);
		String vsf_screen = c64.screen();
		type("other;E", "OTHER:");
		c64.click("File", "Load snapshot", saved_vsf);
		assertEquals(vsf_screen, c64.screen());

		// C64 is relative to the working directory and is removed at the end only if closing
		// created it.
		File defaults = new File("C64");
		boolean existed = defaults.exists();
		File zsf_default = new File(defaults, "default.zsf"), png_default = new File(defaults, "default.png");
		try {
			VDU vdu = c64.vdu;
			// Only the listener from StartC64 is called; exit_status catches its exit, which must
			// be status 0.
			for (WindowListener closing : vdu.frame.getWindowListeners())
				if (closing.getClass().getName().startsWith("model.commodore64.StartC64"))
					assertEquals(0, C64_machine.exit_status(() -> closing.windowClosing(new WindowEvent(vdu.frame, WindowEvent.WINDOW_CLOSING))));
			BufferedImage image = ImageIO.read(png_default);
			assertEquals(c64.mem.vicii.model.get_w_h(1, true)[0], image.getWidth());
			type("gone;E", "GONE:");
			// Resumes from the default that closing saved, so GONE is undone and the screen is the
			// one from before closing.
			assertTrue(c64.settings_menu.configure(new String[] { "-snapshot", zsf_default.getPath() }));
			assertEquals(vsf_screen, c64.screen());
		} finally {
			zsf_default.delete();
			png_default.delete();
			if (!existed) defaults.delete();
		}
	}

	@Test
	void the_screenshot_saves_the_screen_as_a_png() throws IOException {
		File png = dir.resolve("screen.png").toFile();
		c64.frames(3); // at real speed, as the program runs, each frame is drawn: the last one is the one saved
		c64.click("File", "Screenshot");
		C64_machine.choose(png);
		// Waits up to 2 s for the file, which is written after the chooser returns.
		for (int i = 0; i < 200 && png.length() == 0; i++) C64_machine.sleep(10);
		BufferedImage image = ImageIO.read(png);
		int[] w_h = c64.mem.vicii.model.get_w_h(1, true);
		assertEquals(w_h[0], image.getWidth());
		assertEquals(w_h[1], image.getHeight());
		assertEquals(c64.mem.vicii.palettes[c64.mem.vicii.current_palette].processed_rgb[14][0], image.getRGB(5, 5) >> 16 & 0xff);
	}

	/* the chip's state saved, the chip run on, then restored from what was saved */
	private static void save_run_restore(Integrated_Circuit chip, Runnable run) {
		chip.save();
		run.run();
		chip.restore();
	}

	@Test
	void a_restored_chip_is_back_at_its_beam_position_and_keeps_its_pending_interrupts() {
		VIC_II vicii = c64.mem.vicii; // the clock is paused between runs
		int raster = vicii.raster, cycle = vicii.getcycle();
		// 194 cycles, 3 × 63 + 5, so raster and cycle have both moved and only restore brings them
		// back.
		save_run_restore(vicii, () -> { for (int c = 0; c < 3 * 63 + 5; c++) vicii.support_cycle.execute(); });
		assertEquals(raster, vicii.raster);
		assertEquals(cycle, vicii.getcycle());

		Clock_signal clock = new Clock_signal();
		Memory memory = new Memory(clock, true);
		memory.cpu = new MOS6502(clock, memory);
		VIC vic = new VIC((MOS6502) memory.cpu, new int[1024]);
		raster = vic.raster;
		cycle = vic.getcycle();
		// 218 cycles, 3 × 71 + 5, for a VIC built here on its own clock, memory and CPU.
		save_run_restore(vic, () -> { for (int c = 0; c < 3 * 71 + 5; c++) vic.support_cycle.execute(); });
		assertEquals(raster, vic.raster);
		assertEquals(cycle, vic.getcycle());

		MOS6522 via = new MOS6522(new Input());
		via.setByte(14, 0x80 | 0x40); // timer A's interrupt on
		via.setByte(4, 2);
		via.setByte(5, 0);
		for (int c = 0; c < 10; c++) via.clockcycle();
		// $C0 is $80 | $40, the bits enabled above, once the timer loaded with 2 has run out
		// within 10 cycles.
		assertEquals(0xc0, via.getByte(13));
		// reset runs between save and restore; the flags read after must be the ones saved.
		save_run_restore(via, () -> via.reset());
		assertEquals(0xc0, via.getByte(13));
	}
}
