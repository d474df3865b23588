package input;

import common.Support_Cycle;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;

/**
 * Mouse input device. Movement over the content pane is turned into potx and
 * poty values and the buttons are reported through the device value.
 */

public class Mouse extends Inputdevice implements MouseMotionListener, MouseListener, FocusListener {
	private int potx1 = 0, poty1 = 0;
	private boolean focused = true;
	private final byte[] imageByte = new byte[0];
	private final Point hotSpot = new Point(0, 0);
	private final Image cursorImage = Toolkit.getDefaultToolkit().createImage(imageByte);
	private int xoffset = 0, yoffset = 0, x = 0, y = 0;
	private final JFrame mainFrame;
	private static final Cursor defaultCursor = Cursor.getDefaultCursor();
	private final Cursor hiddenCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, hotSpot, "cursor");
	private Robot rob;
	public Support_Cycle action_on_right_click = new Support_Cycle();

	public Mouse(JFrame mainFrame) {
		this.mainFrame = mainFrame;
		mainFrame.getContentPane().addMouseMotionListener(this);
		mainFrame.getContentPane().addMouseListener(this);
		try {
			rob = new Robot();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void focusGained(FocusEvent event) {
		if (enabled) {
			Point locOnScreen = mainFrame.getContentPane().getLocationOnScreen();
			xoffset = mainFrame.getContentPane().getWidth() / 2;
			yoffset = mainFrame.getContentPane().getHeight() / 2;
			// Screen position of the pane centre, the point the pointer is moved back to; a pane
			// at (100, 50) sized 640 by 480 gives (420, 290).
			x = locOnScreen.x + xoffset;
			y = locOnScreen.y + yoffset;
		}
	}

	@Override
	public void focusLost(FocusEvent event) {
		mainFrame.getContentPane().setCursor(defaultCursor);
		enabled = false;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A right click runs this action only while the mouse is disabled.
		if (!enabled && e.getButton() == MouseEvent.BUTTON3)
			action_on_right_click.execute();
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		Point locOnScreen = mainFrame.getContentPane().getLocationOnScreen();
		xoffset = mainFrame.getContentPane().getWidth() / 2;
		yoffset = mainFrame.getContentPane().getHeight() / 2;
		x = locOnScreen.x + xoffset;
		y = locOnScreen.y + yoffset;
	}

	@Override
	public void mouseExited(MouseEvent event) {
		mainFrame.getContentPane().setCursor(defaultCursor);
		focused = false;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Presses count only while focused, but releases always do, so a button cannot stay stuck
		// down.
		if (focused) {
			int value = getValue();
			// Buttons are active low: button 1 clears bit 16, any other button clears bit 1.
			if (e.getButton() == MouseEvent.BUTTON1)
				value = value & 239;
			else
				value = value & 254;
			setValue(value);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		int value = getValue();
		if (e.getButton() == MouseEvent.BUTTON1)
			value = value | 16;
		else
			value = value | 1;
		setValue(value);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		output(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		output(e);
	}

	/**
	 * Turns the movement relative to the centre of the content pane into potx
	 * and poty values and moves the pointer back to the centre, so the on
	 * screen pointer stays hidden while the mouse is in use.
	 */

	private void output(MouseEvent e) {
		// Hide or restore the cursor depending on whether the mouse is enabled.
		if (!focused && enabled) {
			// The first movement after enabling hides the pointer.
			focused = true;
			mainFrame.getContentPane().setCursor(hiddenCursor);
		} else if (focused && !enabled) {
			focused = false;
			mainFrame.getContentPane().setCursor(defaultCursor);
			// Disabling restores the pointer and also puts the pots at centre and releases every
			// button.
			resetmice();
		}
		if (focused) {
			// Movement since the last event is added to a running sum that wraps at 512, so
			// repeated motion in one direction cycles instead of growing without bound.
			potx1 = (potx1 + e.getX() - xoffset) & 511;
			// The vertical term is reversed because screen y grows downwards, so moving the mouse
			// up raises poty.
			poty1 = (poty1 + yoffset - e.getY()) & 511;
			// Gives an even value from 64 to 190; for example potx1 = 100 gives 25 & 126 = 24,
			// plus 64 = 88.
			potx = ((potx1 >> 2) & 126) + 64;
			poty = ((poty1 >> 2) & 126) + 64;
			// Without a Robot the pointer is not re-centred, so later deltas are measured from
			// wherever it drifted.
			if (rob != null)
				rob.mouseMove(x, y);
		}
	}

	/**
	 * Resets the pot values and releases the buttons.
	 */

	private void resetmice() {
		potx = 64;
		poty = 64;
		setValue(255);
	}
}
