/*
 * Main emulator window built on Video_Display: it picks a localized message bundle once from the
 * input locale, builds a menu bar and a control panel with a badge region, and places the display
 * above the panel. It also offers static file writing and classpath image loading.
 */
package output;

import common.Support_Cycle;
import common.custom.Control_Panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.im.InputContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class VDU extends Video_Display {
	/**
	 * Computed once when the class loads.
	 */
	public static ResourceBundle messages = get_locale(InputContext.getInstance().getLocale().toString());
	public final JMenuBar menuBar;
	public final Control_Panel control_panel;
	private final int close_option;

	private static ResourceBundle get_locale(String locale) {
		System.out.println("Locale=" + locale);
		// Locale strings of 2 characters or fewer fall through to the default bundle; "de_DE" or
		// "de_CH" both select Messages_de.
		if (locale.length() > 2 && locale.startsWith("de")) {
			return ResourceBundle.getBundle("Messages_de");
		} else if (locale.length() > 2 && locale.startsWith("en")) {
			return ResourceBundle.getBundle("Messages_en");
		} else if (locale.length() > 2 && locale.startsWith("es")) {
			return ResourceBundle.getBundle("Messages_es");
		} else if (locale.length() > 2 && locale.startsWith("fr")) {
			return ResourceBundle.getBundle("Messages_fr");
		} else if (locale.length() > 2 && locale.startsWith("it")) {
			return ResourceBundle.getBundle("Messages_it");
		} else if (locale.length() > 2 && locale.startsWith("sk")) {
			return ResourceBundle.getBundle("Messages_sk");
		} else if (locale.length() > 2 && locale.startsWith("tr")) {
			return ResourceBundle.getBundle("Messages_tr");
		}
		return ResourceBundle.getBundle("Messages");
	}

	public VDU(String name, int badge_size, int close_option) {
		this.close_option = close_option;
		menuBar = new JMenuBar();
		// Image paths derive from name, e.g. name "x" loads assets/images/x_panel.png and
		// x_badge.png.
		control_panel = new Control_Panel(5, 2, get_image("assets/images/" + name + "_panel.png"));
		control_panel.enable_region(control_panel.request_region(get_image("assets/images/" + name + "_badge.png"), 4, 2 - badge_size, 1, badge_size, 4, true, new Support_Cycle()), true);
	}

	protected void init_frame() {
		frame.setJMenuBar(menuBar);
		frame.setDefaultCloseOperation(close_option);
		frame.setResizable(false);
		frame.setLayout(new BorderLayout());
		frame.add(dimg_label, BorderLayout.NORTH);
		frame.add(control_panel.panel_display, BorderLayout.SOUTH);
		frame.setBackground(Color.BLACK);
		frame.setIgnoreRepaint(true);
	}

	protected void resize_panels() {
		super.resize_panels();
		// Panel height is 25 pixels per scale step.
		control_panel.resize(width, 25 * expand);
	}

	public void addMenu(JMenu menu) {
		menuBar.add(menu);
	}

	public static void writefile(String filename, byte[] filecontents) {
		writefile(new File(filename), filecontents);
	}

	public static void writefile(File file, byte[] filecontents) {
		System.out.println(file);
		// Errors are printed, not thrown, so callers cannot tell whether the write succeeded.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(filecontents);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public BufferedImage get_image(String filename) {
		try {
			return ImageIO.read(getClass().getClassLoader().getResourceAsStream(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException a 1x1 image is returned so callers still get a usable image.
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	}
}
