/*
 * Links a Swing file chooser and its menu actions to a set of File_format parsers. A chosen file
 * sets filename and current_file_type through check_suffix. load and save then hand the path to
 * that format's read or write, so one of them must run after a successful choice. The chooser
 * filter and description are built from the formats' suffixes.
 */
package device.drive.disk;

import common.ROM;
import common.Support_Cycle;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import output.VDU;

public class File_loader {

	private final String suffixes[];
	public final JFileChooser chooser;
	private final FileNameExtensionFilter filter;
	private final String title;
	public String filename = "";
	public File_format current_file_type;
	public File directory;
	public final Action new_file, load, load_byte, save, save_as;
	public boolean auto_load = false;
	public Support_Cycle action_on_new = new Support_Cycle();
	private final File_format[] formats;

	public File_loader(final File_format[] formats, String title, File directory) {

		this.formats = formats;
		this.directory = directory;
		this.title = title;

		suffixes = new String[formats.length];
		for (int i = 0; i < formats.length; i++) {
			suffixes[i] = formats[i].suffix;
		}
		String description = title + " (";
		for (int i = 0; i < suffixes.length; i++) {
			// For example, title "Tape" with one suffix "t64" gives "Tape (*.t64)".
			description += "*." + suffixes[i] + (i < suffixes.length - 1 ? "," : ")");
		}
		filter = new FileNameExtensionFilter(description, suffixes);
		chooser = new JFileChooser();
		chooser.setCurrentDirectory(directory);

		final Icon
			new_icon = get_icon("New.gif"), insert_icon = get_icon("Open.gif"),
			save_icon = get_icon("Save.gif"), save_as_icon = get_icon("SaveAs.gif");

		new_file = new AbstractAction(("New " + title), new_icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the action_on_new field at click time, so a later call to
				// action_on_new(...) changes what this action does.
				action_on_new.execute();
			}
		};

		load = new AbstractAction(title.equals("") ? "Open..." : "Load " + title, insert_icon) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (chosefile("Load " + title, "Load")) {
					// load passes true here, so the file is read as ints. load_byte below passes
					// false, so raw bytes go to the byte overload of read.
					load(true);
				}
			}
		};
		
		load_byte = new AbstractAction(title.equals("") ? "Open..." : "Load " + title, insert_icon) {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (chosefile("Load " + title, "Load")) {
                    load(false);
                }
            }
        };

		save = new AbstractAction("Save " + title, save_icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				save(false);
			}
		};

		save_as = new AbstractAction("Save " + (title.equals("") ? "as..." : title), save_as_icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				save(true);
			}
		};
	}

	public void action_on_new(Support_Cycle action) {
		action_on_new = action;
	}

	public void save(boolean choose_file) {
		// The dialog opens only when asked or when no file has been chosen yet. Otherwise the last
		// filename is written again by its format.
		if (choose_file || filename.equals("")) {
			if (!chosefile("Save", "Save")) return;
		}
		current_file_type.write(filename);
	}

	public void load(boolean convert_to_int) {
		// The flag is copied before read, because the formats' read methods (PSID, T64) check
		// auto_load to choose between auto-loading and a plain memory load.
		current_file_type.auto_load = auto_load;
		if (convert_to_int) {
			current_file_type.read(ROM.read(filename));
		}
		else {
			current_file_type.read(ROM.read_bytes(filename));
		}
	}

	protected boolean chosefile(String title, String approve_button) {

		chooser.setDialogTitle(title);
		chooser.setApproveButtonText(approve_button);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(filter);
		chooser.setCurrentDirectory(directory);

		// The open dialog is used even for saving, and only the title and button text differ. On
		// approval the directory is kept for the next dialog.
		int returnVal = chooser.showOpenDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			directory = chooser.getCurrentDirectory();
			check_suffix(chooser.getSelectedFile());
			System.out.println("Directory=" + directory + "  Filename=" + filename);
			return true;
		} else {
			System.out.println("No Selection ");
			return false;
		}
	}

	public void check_suffix(File file) {
		filename = file.toString();
		boolean suffix_exists = false;
		for (File_format format : formats) {
			// The filename is lower-cased before matching, and the first matching format wins.
			// With no match, the first format's suffix is appended, so "demo" with T64 first
			// becomes "demo.t64".
			if (filename.toLowerCase().endsWith(format.suffix)) {
				suffix_exists = true;
				current_file_type = format;
				break;
			}
		}
		if (!suffix_exists) {
			filename = filename + "." + suffixes[0];
			current_file_type = formats[0];
		}
	}

	private ImageIcon get_icon(String filename) {

		BufferedImage image = null;
		// 16-pixel icons are used below a 1920 screen width and 24-pixel icons otherwise. A read
		// failure gives an empty icon.
		String url = "assets/images/icons/size" + (VDU.screen_width < 1920.0 ? "16" : "24") + "/";

		try {
			image = ImageIO.read(getClass().getClassLoader().getResource(url + filename));
		} catch (IOException e) {
			e.printStackTrace();
			return (new ImageIcon());
		}
		return new ImageIcon(image);
	}
}
