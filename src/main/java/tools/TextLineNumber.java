/*
 * Draws the line numbers of a text component on a panel sized for a scroll pane's row header.
 * Edits to the document schedule a width update and a repaint; caret moves only repaint. Painting
 * maps the clip rectangle to document lines and draws the number of each visible line
 * right-aligned, in red on the caret's line.
 */
package tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/*------------------------------------------------------------------------------*/
/* shows the line numbers of a text component beside it, in a scroll pane's row header */
/*------------------------------------------------------------------------------*/
public class TextLineNumber extends JPanel implements CaretListener, DocumentListener {
	private static final int MARGIN = 5;
	private final JTextComponent component;
	private int digits;

	public TextLineNumber(JTextComponent component) {
		this.component = component;
		setFont(component.getFont());
		setBackground(Color.LIGHT_GRAY);
		component.getDocument().addDocumentListener(this);
		component.addCaretListener(this);
		update_width();
	}

	/*------------------------------------------------------------------------------*/
	/* widen the panel when the number of lines needs more digits */
	/*------------------------------------------------------------------------------*/
	private void update_width() {
		int lines = component.getDocument().getDefaultRootElement().getElementCount();
		int needed = Math.max(String.valueOf(lines).length(), 3);
		// Resizing and revalidating happen only when the digit count changes, not on every edit.
		if (needed != digits) {
			digits = needed;
			FontMetrics metrics = getFontMetrics(component.getFont());
			setPreferredSize(new Dimension(2 * MARGIN + digits * metrics.charWidth('0'), Integer.MAX_VALUE - 1000000)); // as tall as any text, to scroll with it
			revalidate();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setFont(component.getFont());
		FontMetrics metrics = g.getFontMetrics();
		Element root = component.getDocument().getDefaultRootElement();
		Rectangle clip = g.getClipBounds();
		// The top-left and bottom-left of the clip are turned into document offsets and then into
		// line indices, so only the lines in view are drawn.
		int line = root.getElementIndex(component.viewToModel2D(clip.getLocation()));
		int last = root.getElementIndex(component.viewToModel2D(new Point(0, clip.y + clip.height)));
		try {
			for (; line <= last; line++) {
				Rectangle2D r = component.modelToView2D(root.getElement(line).getStartOffset());
				// No rectangle means the text has not been laid out yet, so nothing further can be
				// placed.
				if (r == null) break;
				String number = String.valueOf(line + 1);
				int x = getWidth() - MARGIN - metrics.stringWidth(number);
				// The caret's line is looked up on each pass, so one repaint after a caret move
				// recolours both the old line and the new line.
				g.setColor(root.getElementIndex(component.getCaretPosition()) == line ? Color.RED : Color.BLACK);
				// The baseline is the bottom of the line's rectangle minus the descent, which
				// lines the number up with the text in the same font.
				g.drawString(number, x, (int) r.getY() + (int) r.getHeight() - metrics.getDescent());
			}
		} catch (BadLocationException e) {
		}
	}

	private void document_changed() {
		// invokeLater runs the update on Swing's event thread even when the document was changed
		// from another thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				update_width();
				repaint();
			}
		});
	}

	@Override
	public void caretUpdate(CaretEvent e) {repaint();}

	@Override
	public void insertUpdate(DocumentEvent e) {document_changed();}

	@Override
	public void removeUpdate(DocumentEvent e) {document_changed();}

	@Override
	public void changedUpdate(DocumentEvent e) {document_changed();}
}
