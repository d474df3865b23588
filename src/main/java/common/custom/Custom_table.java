/*
 * Provides a read-only Swing table whose column widths and preferred viewport size are set in
 * units of the chosen font's character width. Mouse motion records the row under the pointer in
 * hover and repaints. prepareRenderer then paints that row yellow unless it is selected. Mouse
 * presses on a row run the left, right or double-click Support_Cycle actions, and drags run the
 * drag action after hover is updated.
 */
package common.custom;

import common.Support_Cycle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import output.VDU;

public class Custom_table extends JTable {

	/**
	 * Row under the pointer as given by rowAtPoint, or -1 once the pointer leaves the table or is
	 * below the last row.
	 */
	public int hover;

	public Support_Cycle action_on_left_click = new Support_Cycle();
	public Support_Cycle action_on_right_click = new Support_Cycle();
	public Support_Cycle action_on_double_click = new Support_Cycle();
	public Support_Cycle action_on_drag = new Support_Cycle();

	public final DefaultTableModel tablemodel;

	public Custom_table(int[][] column_widths, String[] column_names, String fontname) {
		// column_widths[0] holds maximum column widths, column_widths[1] preferred widths,
		// both measured in character widths

		if(fontname==null){fontname = getFont().getFontName();}

		tablemodel = new DefaultTableModel(column_names,0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// all cells false
				return false;
			}
		};
		setModel(tablemodel);

		// Set after setModel, so the columns already built from column_names are kept as
		// configured below.
		setAutoCreateColumnsFromModel ( false );
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				// Passing false for hasFocus keeps the focused cell from getting a focus border.
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, col);
			}
		});

		setFont(VDU.getFont(fontname));

		// One width unit is the width of 'W' plus one pixel. If 'W' is 9 px wide and the preferred
		// widths sum to 20, the viewport is 200 by 123 px, a golden-ratio shape.
		int size = getFontMetrics(getFont()).charWidth('W')+1;

		int maxheight =  getFontMetrics(getFont()).getHeight();

		int column_size = 0; for (int w: column_widths[1]) {column_size += w;}

		setPreferredScrollableViewportSize(new Dimension(size * column_size, (int)(size * column_size/1.618)));
		setFillsViewportHeight(true);

		getTableHeader().setReorderingAllowed(false);
		getTableHeader().setFont(VDU.getFont(getTableHeader().getFont().getFontName()));
		setRowHeight(maxheight);
		
		getColumnModel().getColumn(0).setResizable (false);

		// column_widths[1] must be at least as long as column_widths[0], and the table needs that
		// many columns.
		for (int i =0; i < column_widths[0].length; i++) {
			getColumnModel().getColumn(i).setMaxWidth(size*column_widths[0][i]);
			getColumnModel().getColumn(i).setPreferredWidth(size*column_widths[1][i]);
		}
		
		setBackground(Color.CYAN);
		setShowGrid (false);
		setIntercellSpacing( new Dimension(0,0));

		addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent me) {
				mouseMoved(me);
				action_on_drag.execute();
			}

			@Override
			public void mouseMoved(MouseEvent me) {
				Point p = me.getPoint();
				int row = rowAtPoint(p);

				if(row != hover) {
					hover = row;
					repaint();
				}
			}
		});

		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent me) {

				// A press below the rows or outside them clears the selection and runs no action.
				if (hover==-1) {
					getSelectionModel().clearSelection();
					return;
				}

				// The first press of a double click already ran the left or right action. Presses
				// with a click count above 2 do nothing.
				if(me.getClickCount()==1){
					if(SwingUtilities.isLeftMouseButton(me)) {
						action_on_left_click.execute();
					} else if(SwingUtilities.isRightMouseButton(me)) {
						action_on_right_click.execute();
					}
				} else if(me.getClickCount()==2) {
					action_on_double_click.execute();
				}
			}

			@Override
			public void mouseExited(MouseEvent me) {
				// no more cell hovering
				hover = -1;
				repaint();
			}
		});
	}

	@Override
	public Component prepareRenderer ( TableCellRenderer renderer, int row, int column )
	{
		Component c = super.prepareRenderer(renderer, row, column);

		int modelRow = convertRowIndexToModel(row);
		if (!isRowSelected(row)) {
			if (hover==modelRow) {
				c.setForeground(Color.black);
				c.setBackground(Color.yellow);
			} else {
				// Non-hovered rows are reset because the shared renderer component would otherwise
				// keep the yellow from an earlier cell.
				c.setForeground(getForeground());
				c.setBackground(getBackground());
			}
		}
		return c;
	}
}
