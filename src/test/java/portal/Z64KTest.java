package portal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import common.custom.Custom_table;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import output.VDU;

import org.junit.jupiter.api.Test;

class Z64KTest {

	private static Custom_table find_table(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof Custom_table) return (Custom_table) c;
			if (c instanceof Container) {
				Custom_table t = find_table((Container) c);
				if (t != null) return t;
			}
		}
		return null;
	}

	/* the window whose title the machine's clock writes, once it runs */
	private static JFrame running_machine(String name) throws InterruptedException {
		for (int wait = 0; wait < 300; wait++) {
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && f.getTitle().startsWith(name + " ")) return (JFrame) f;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/* Settings > Pause, as a user stops the machine */
	private static void pause(JFrame machine) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int m = 0; m < machine.getJMenuBar().getMenuCount(); m++) {
				JMenu menu = machine.getJMenuBar().getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++) {
					if (menu.getItem(i) instanceof JCheckBoxMenuItem && menu.getItem(i).getText().equals(VDU.messages.getString("pause"))) {
						menu.getItem(i).doClick();
					}
				}
			}
		});
	}

	@Test
	void each_row_of_the_table_starts_its_machine() throws Exception {
		String[] titles = {"ATARI2600", "C64", "C128", "VIC20"};
		for (int row = 0; row < titles.length; row++) {
			final int r = row;
			final Z64K[] launcher = new Z64K[1];
			SwingUtilities.invokeAndWait(() -> {
				launcher[0] = new Z64K();
				Custom_table table = find_table(launcher[0].frame.getContentPane());
				table.hover = r;
				table.action_on_left_click.execute();
				table.action_on_double_click.execute();
			});
			assertTrue(!launcher[0].frame.isVisible());
			JFrame machine = running_machine(titles[row]);
			assertTrue(machine != null, titles[row] + " did not start");
			pause(machine);
		}
	}
}
