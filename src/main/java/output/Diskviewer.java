/*
 * Shows one drive's disk directory as a scaled bitmap in its own window and turns a chosen entry
 * into a program load. File_loader actions and floppy-disk callbacks run action_on_load, which
 * refreshes the CBM DOS directory and calls updatedir; that draws the header, one line per file
 * and a free-blocks line into the RGB array `pixels`, and refresh scales it onto the label. Key
 * and mouse handlers move `row` and call updateselected, which redraws the old and new lines in
 * swapped colours. On Enter, Space or a double click it hides the window and schedules load_file
 * on the memory clock. The fields row, lastrow, clicked, doubleclick, loadtype and
 * selectedfilename carry the selection between these steps.
 */
package output;

import common.Memory;
import common.ROM;
import common.Support_Cycle;

import device.drive.Serial_Bus_FDD_Device;
import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.floppy_disk.DS_DD_5_25;
import device.floppy_disk.G64;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;

public class Diskviewer {
	public boolean auto_load;
	public final File_loader file_loader;
	/**
	 * Built by loadstring() from selectedfilename, device and loadtype; get_load_string returns
	 * it.
	 */
	private String loadstring;
	private final Serial_Bus_FDD_Device drive;
	private final JFrame frame;
	private String selectedfilename = "";
	public final DS_DD_5_25 floppy_disk;
	/**
	 * row is the selected directory index, -1 after updatedir; lastrow is the line updateselected
	 * redraws in normal colours before highlighting the new one.
	 */
	private int lastrow, row;
	/**
	 * clicked gates updateselected; doubleclick makes it start a load.
	 */
	private boolean clicked, doubleclick;
	private int foregroundcolor, backgroundcolor;
	/**
	 * Three ints (red, green, blue) per pixel, X*Y*3 in all, reallocated by createpanel.
	 */
	private int[] pixels;
	/**
	 * Indexed by palette number; each entry is an RGB triple copied into pixels.
	 */
	private final int[][] colors;
	/**
	 * Unscaled bitmap size; 224 is 28 text columns of 8 pixels.
	 */
	private int X = 224, Y = 200;
	/**
	 * Eight bytes per glyph, one per pixel row, most significant bit leftmost.
	 */
	private final int[] characters;
	private Graphics2D g;
	private final JPanel canvas = new JPanel();
	private final JLabel label = new JLabel();
	private BufferedImage panel;
	private final int device;
	private final Memory memory;
	private final JToolBar toolbar;
	/**
	 * Scale factor copied from VDU.expand; the mouse handler divides by it to find the clicked
	 * line.
	 */
	public int size;

	public final Support_Cycle display = new Support_Cycle() {
		@Override
		public void execute() {
			setVisible();
		}
	};
	public File_format d64;
	public G64 g64;
	/**
	 * Reading a zero-length array empties the image, then the load path rebuilds the view from it.
	 */
	private final Support_Cycle action_on_new = new Support_Cycle() {
		@Override
		public void execute() {
			d64.read(new int[0]);
			file_loader.filename = "";
			canvas.requestFocus();
			action_on_load.execute();
		}
	};

	/**
	 * Image tracks are rebuilt only when the floppy is marked changed, and before the directory is
	 * read so the listing matches. Save is disabled because the image now matches its file. If any
	 * format's auto_load flag is set and the disk holds at least one file, entry 0 is loaded at
	 * once.
	 */
	private final Support_Cycle action_on_load = new Support_Cycle() {
		@Override
		public void execute() {
			if (floppy_disk.changed) {
				floppy_disk.changed = false;
				drive.cbm_dos.update_image_tracks();
			}
			drive.cbm_dos.update_directory();
			updatedir();
			setVisible();
			file_loader.save.setEnabled(false);
			drive.current_drive_model.loaddisk();
			drive.change_disk();
			update_title();
			if ((d64.auto_load || g64.auto_load || drive.d71.auto_load) && drive.cbm_dos.number_of_files > 0) {
				drive.cbm_dos.load_file(0);
				memory.clock_signal.execute_now(load_file);
			}
		}
	};
	/**
	 * Save stays disabled until change() reports a new modification.
	 */
	private final Support_Cycle action_on_save = new Support_Cycle() {
		@Override
		public void execute() {
			file_loader.save.setEnabled(false);
			update_title();
		}
	};
	/**
	 * 0 for Enter or mouse (load string gets ",1" and load_file passes true), 1 for Space.
	 */
	private int loadtype;

	/**
	 * With device 8 and file name "a.d64" the title reads "DRIVE 8: a.d64".
	 */
	private void update_title() {
		frame.setTitle("DRIVE " + device + ": " + file_loader.filename);
	}

	/**
	 * The suffix test is case-insensitive and has no dot, so any path ending in "g64" goes to the
	 * G64 reader; everything else goes to d64.
	 */
	public void load(Path path) {
		System.out.println(path);
		if (path.toString().toLowerCase().endsWith("g64")) {
			g64.read(ROM.read(path + ""));
		} else {
			d64.read(ROM.read(path + ""));
		}
		action_on_load.execute();
	}

	public Diskviewer(int[] characters, int[][] colors, int device_number, Memory memory, Serial_Bus_FDD_Device drive) {
		this.drive = drive;
		frame = new JFrame();
		device = device_number;
		this.colors = colors;
		this.characters = characters;
		this.memory = memory;
		floppy_disk = drive.floppy_disk;
		d64 = drive.d64;
		g64 = new G64(floppy_disk, drive.d64.dos);
		floppy_disk.action_on_load = action_on_load;
		floppy_disk.action_on_save = action_on_save;
		// The same Action objects go into both menu and toolbar, so enabling or disabling Save
		// affects both.
		file_loader = new File_loader(new File_format[]{d64, drive.d71, g64}, "", new File("./disks"));
		file_loader.action_on_new(action_on_new);
		JMenuBar menuBar = new JMenuBar();
		JMenu mainMenu = new JMenu("File");
		toolbar = new JToolBar();
		Action[] actions = {file_loader.new_file, file_loader.load, file_loader.save, file_loader.save_as};
		for (Action action : actions) {
			mainMenu.add(new JMenuItem(action));
			toolbar.add(action);
		}
		toolbar.setFloatable(false);
		file_loader.save.setEnabled(false);
		menuBar.add(mainMenu);
		frame.add(toolbar, BorderLayout.NORTH);
		frame.setJMenuBar(menuBar);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);
		// Only vertical scrolling, since long directories grow the bitmap downward while its width
		// stays fixed.
		JScrollPane sp = new JScrollPane(canvas, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		frame.getContentPane().add(sp, BorderLayout.CENTER);
		frame.setResizable(false);
		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Every key resets doubleclick and loadtype first, so only Space leaves loadtype
				// at 1.
				doubleclick = false;
				loadtype = 0;
				if (drive.cbm_dos.number_of_files > 0) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_SPACE:
							clicked = true;
							doubleclick = true;
							loadtype = 1;
							break;
						case KeyEvent.VK_ENTER:
							clicked = true;
							doubleclick = true;
							break;
						case KeyEvent.VK_UP:
							// Up and Down clamp to 0..number_of_files-1 and do not wrap.
							if (row > 0) {
								--row;
							}
							clicked = true;
							e.consume();
							break;
						case KeyEvent.VK_DOWN:
							if (row < drive.cbm_dos.number_of_files - 1) {
								++row;
							}
							clicked = true;
							e.consume();
							break;
					}
					updateselected();
				}
			}
		});
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (drive.cbm_dos.number_of_files > 0) {
					row = e.getY() / (8 * size) - 2;
					clicked = true;
					doubleclick = e.getClickCount() == 2;
					updateselected();
				}
				canvas.requestFocus();
			}
		});
		canvas.add(label);
		updatedir();
		update_title();
	}

	public void change() {
		file_loader.save.setEnabled(true);
		updatedir();
		// Re-shows only a window that is already open; a hidden one stays hidden.
		if (frame.isVisible()) {
			frame.setVisible(true);
		}
	}

	/**
	 * With file "GAME", device 8 and loadtype 0 the result is load"game",8,1ErunE.
	 */
	private void loadstring() {
		switch (loadtype) {
			case 0:
				loadstring = "load\"" + convertkeys(selectedfilename) + "\"," + device + ",1" + "E" + "run" + "E";
				break;
			case 1:
				loadstring = "load\"" + convertkeys(selectedfilename) + "\"," + device + "E" + "run" + "E";
				break;
		}
	}

	private String convertkeys(String s) {
		String out = "";
		for (int loop = 0; loop < s.length(); loop++) {
			out += convertkey(s.charAt(loop));
		}
		return out;
	}

	/**
	 * Only ASCII A–Z are lowered, e.g. 'Q' (81) + 32 = 'q'; all other characters pass through.
	 */
	private char convertkey(char c) {
		int i = c;
		if (i >= 'A' && i <= 'Z') {
			i += 'a' - 'A';
		}
		return (char) i;
	}

	/**
	 * The label icon is rebuilt and the frame repacked only when the scale changed; the bitmap is
	 * always reallocated for the current file count. At least 25 lines (200 pixels); from 22 files
	 * on it is files+4 lines, e.g. 30 files gives 272 pixels.
	 */
	private void createpanel() {
		if (size != VDU.expand) {
			size = VDU.expand;
			label.removeAll();
			label.setIcon(new ImageIcon(new BufferedImage(224 * size, 200 * size, BufferedImage.TYPE_INT_RGB)));
			frame.pack();
		}
		X = 224;
		Y = (drive.cbm_dos.number_of_files < 22 ? 25 : drive.cbm_dos.number_of_files + 4) * 8;
		panel = new BufferedImage(X, Y, BufferedImage.TYPE_INT_RGB);
		pixels = new int[X * Y * 3];
		BufferedImage dimg = new BufferedImage(X * size, Y * size, BufferedImage.TYPE_INT_RGB);
		g = dimg.createGraphics();
		label.setIcon(new ImageIcon(dimg));
		canvas.requestFocus();
	}

	private void setforeground(int color) {
		foregroundcolor = color;
	}

	private void setbackground(int color) {
		backgroundcolor = color;
	}

	private void printchar(int character, int x, int y, boolean title) {
		// Non-title text is shifted down one line below the title strip; x=2, y=0 gives (16 +
		// 8*224) * 3 = 5424.
		int start = (x * 8 + (title ? 0 : y + 1) * 8 * X) * 3;
		for (int loop = character * 8; loop < character * 8 + 8; loop++) {
			printbits(characters[loop], start);
			start += (X) * 3;
		}
	}

	private void printbits(int line, int start) {
		for (int loop = 0; loop < 8; loop++) {
			int color = backgroundcolor;
			// Tests bit 7 and shifts left, so the glyph's high bit is the leftmost pixel.
			if ((line & 0x80) == 0x80) {
				color = foregroundcolor;
			}
			pixels[start++] = colors[color][0];
			pixels[start++] = colors[color][1];
			pixels[start++] = colors[color][2];
			line <<= 1;
		}
	}

	public void printline(String text, int y, boolean title) {
		for (int x = 0; x < text.length(); x++) {
			printchar(text.charAt(x), x, y, title);
		}
	}

	public void printlowercase(String text, int y, boolean title) {
		for (int x = 0; x < text.length(); x++) {
			int c = text.charAt(x);
			// Lowercase maps to glyphs 0x101–0x11a and uppercase to 0x141–0x15a, so characters
			// must hold more than 256 glyphs.
			if (c >= 'a' && c <= 'z') {
				c += 0xa0;
			} else if (c >= 'A' && c <= 'Z') {
				c += 0x100;
			}
			printchar(c, x, y, title);
		}
	}

	public void printuppercase(String text, int y, boolean title) {
		for (int x = 0; x < text.length(); x++) {
			int c = text.charAt(x);
			// Lowercase maps to 0x01–0x1a; all other codes are used as the glyph index unchanged.
			if (c >= 'a' && c <= 'z') {
				c -= 0x60;
			}
			printchar(c, x, y, title);
		}
	}

	private void printpetscii(String text, int x, int y, boolean title) {
		for (int xpos = 0; xpos < text.length(); xpos++) {
			int c = text.charAt(xpos);
			c = printpetsciichar(c);
			printchar(c, xpos + x, y, title);
		}
	}

	public void printpetsciireverse(String text, int x, int y, boolean title) {
		for (int xpos = 0; xpos < text.length(); xpos++) {
			int c = text.charAt(xpos);
			// Bit 7 is flipped before mapping, e.g. 0x41 becomes 0xc1, which maps back to 0x41.
			c = printpetsciichar(c ^ 0x80);
			printchar(c, xpos + x, y, title);
		}
	}

	private int printpetsciichar(int petscii) {
		// Ranges: 0x00–0x1f to space, 0x40–0x5f down to 0x00–0x1f, 0x60–0x7f to 0x40–0x5f,
		// 0x80–0x9f to 0xc0–0xdf, 0xa0–0xbf to 0x60–0x7f, 0xc0–0xfe to 0x40–0x7e, 0xff to 0x5e;
		// 0x20–0x3f and values above 0xff pass unchanged. 'A' (0x41) gives 0x01.
		if (petscii >= 0x00 && petscii < 0x20) {
			petscii = 0x20;
		} else if (petscii >= 0x40 && petscii < 0x60) {
			petscii -= 0x40;
		} else if (petscii >= 0x60 && petscii < 0x80) {
			petscii -= 0x20;
		} else if (petscii >= 0x80 && petscii < 0xa0) {
			petscii += 0x40;
		} else if (petscii >= 0xa0 && petscii < 0xc0) {
			petscii -= 0x40;
		} else if (petscii >= 0xc0 && petscii < 0xe0) {
			petscii -= 0x80;
		} else if (petscii >= 0xe0 && petscii < 0xff) {
			petscii -= 0x80;
		} else if (petscii == 0xff) {
			petscii = 0x5e;
		}
		return petscii;
	}

	private void refresh() {
		// Nearest-neighbour scaling keeps character edges sharp at any size.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		panel.getRaster().setPixels(0, 0, X, Y, pixels);
		g.drawImage(panel, 0, 0, X * size, Y * size, 0, 0, X, Y, null);
		frame.repaint();
	}

	public void updatedir() {
		row = -1;
		String text = "";
		setbackground(6);
		setforeground(14);
		// Must run before any printing because it reallocates pixels for the new file count.
		createpanel();
		while (text.length() < 28) {
			text += " ";
		}
		printpetscii(text, 0, 0, false);
		printpetscii(text, 0, 0, true);
		printpetscii("0 ", 0, 0, false);
		setbackground(14);
		setforeground(6);
		// Header and disk ID are drawn in swapped colours from column 2, after the drive number "0
		// ".
		printpetscii("\"" + drive.cbm_dos.readDirHeader() + "\"" + drive.cbm_dos.readDirHeaderID(), 2, 0, false);
		setbackground(6);
		setforeground(14);
		for (int loop = 0; loop < drive.cbm_dos.number_of_files; loop++) {
			printFileDetails(loop);
		}
		text = drive.cbm_dos.free_blocks() + " BLOCKS FREE.";
		while (text.length() < 28) {
			text += " ";
		}
		// Free-blocks line goes just below the last file and is padded to 28 columns to overwrite
		// the whole line.
		printpetscii(text, 0, drive.cbm_dos.number_of_files + 1, false);
		refresh();
	}

	private void printFileDetails(int file) {
		int size = drive.cbm_dos.files[file].size;
		// Block count padded to 5 columns, then the opening quote at column 5: size 7 gives "7"
		// plus four spaces. Counts of 10000 or more take no padding.
		String text = "" + size;
		if (size < 10) {
			text += " ";
		}
		if (size < 100) {
			text += " ";
		}
		if (size < 1000) {
			text += " ";
		}
		if (size < 10000) {
			text += " ";
		}
		text += "\"";
		// Reset on every drawn line, so after updatedir the first entry is the one unhighlighted
		// next.
		lastrow = 0;
		printpetscii(text, 0, file + 1, false);
		text = drive.cbm_dos.files[file].name;
		text += "\"";
		// Name plus closing quote padded to 18 places the type at column 24.
		while (text.length() < 18) {
			text += " ";
		}
		printpetscii(text, 6, file + 1, false);
		printpetscii(drive.cbm_dos.files[file].getType(), 24, file + 1, false);
	}

	private void updateselected() {
		// Does nothing unless a handler set clicked.
		if (clicked) {
			clicked = false;
			setbackground(6);
			setforeground(14);
			printFileDetails(lastrow);
			if (row >= 0 && row < drive.cbm_dos.number_of_files) {
				setbackground(14);
				setforeground(6);
				printFileDetails(row);
				lastrow = row;
				selectedfilename = drive.cbm_dos.files[row].name;
			} else {
				selectedfilename = "*";
			}
			refresh();
			if (doubleclick) {
				frame.setVisible(false);
				loadstring();
				doubleclick = false;
				drive.cbm_dos.load_file(row);
				memory.clock_signal.execute_now(load_file);
			}
		}
	}

	private final Support_Cycle load_file = new Support_Cycle() {
		@Override
		public void execute() {
			// Without any auto_load flag the file loads now; otherwise the load waits until the
			// CPU is idle.
			if (!d64.auto_load && !g64.auto_load && !drive.d71.auto_load) {
				memory.loadfile(drive.cbm_dos.file, loadtype == 0, device, true);
			} else {
				memory.cpu.execute_at_idle(auto_load_cycle());
			}
		}
	};

	public void toggle_visible() {
		if (frame.isVisible()) {
			frame.setVisible(false);
		} else {
			setVisible();
		}
	}

	private void setVisible() {
		frame.setVisible(true);
		frame.requestFocus();
	}

	/**
	 * A new cycle on each call; it always passes true and then clears all three auto_load flags.
	 */
	public Support_Cycle auto_load_cycle() {
		return new Support_Cycle() {
			@Override
			public void execute() {
				memory.loadfile(drive.cbm_dos.file, true, device, true);
				drive.d71.auto_load = false;
				d64.auto_load = false;
				g64.auto_load = false;
			}
		};
	}

	/**
	 * Also changes selectedfilename and uses the current loadtype; numbers at or above the file
	 * count give "".
	 */
	public String get_load_string(int number) {
		if (number >= drive.cbm_dos.number_of_files) {
			return "";
		} else {
			selectedfilename = drive.cbm_dos.files[number].name;
			loadstring();
			return loadstring;

		}
	}
}
