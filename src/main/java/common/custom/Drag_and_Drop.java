/*
 * Turns files dropped on the screen into command line style arguments and hands them to the
 * machine's settings. Each path is added after the option its extension selects. The whole list is
 * built and the drop completed on the drop's thread. Configure is then passed to
 * clock_signal.execute_now as a Support_Cycle, and a false result prints the settings' status.
 */
package common.custom;

import common.Motherboard_settings;
import common.Support_Cycle;
import common.pin.Clock_signal;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*------------------------------------------------------------------------------*/
/* files dropped on the screen are passed to the machine as command line arguments */
/*------------------------------------------------------------------------------*/
public class Drag_and_Drop extends DropTargetAdapter {

	private final Motherboard_settings settings;
	private final Clock_signal clock_signal;

	public Drag_and_Drop(Motherboard_settings settings, Clock_signal clock_signal) {
		this.settings = settings;
		this.clock_signal = clock_signal;
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		try {
			event.acceptDrop(DnDConstants.ACTION_COPY);
			final List<String> args = new ArrayList<>();
			// The file list flavor gives a List of File objects; a drop of any other data throws
			// here and ends in dropComplete(false) below.
			for (Object file : (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
				add_arguments(((File) file).getPath(), args);
			}
			event.dropComplete(true);
			clock_signal.execute_now(new Support_Cycle() {
				@Override
				public void execute() {
					// One call for the whole drop: dropping game.D64 and then x.prg gives "-8",
					// "game.D64", "x.prg".
					if (!settings.configure(args.toArray(new String[0]))) {
						System.out.println(settings.status);
					}
				}
			});
		} catch (Exception e) {
			event.dropComplete(false);
		}
	}

	/*------------------------------------------------------------------------------*/
	/* the command line option that loads a file of this type */
	/*------------------------------------------------------------------------------*/
	private static void add_arguments(String path, List<String> args) {
		final String name = path.toLowerCase();
		// Only the lower-cased copy is matched, so ".D64" counts too, while the path is added as
		// given; a file with any other extension is added with no option in front.
		if (name.endsWith(".d64") || name.endsWith(".g64") || name.endsWith(".d71")) {
			args.add("-8");
		} else if (name.endsWith(".crt")) {
			args.add("-cartcrt");
		} else if (name.endsWith(".zsf") || name.endsWith(".vsf")) {
			args.add("-snapshot");
		}
		args.add(path);
	}
}
