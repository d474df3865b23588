/*
 * Draws a grid of clickable image buttons into one BufferedImage that a JLabel displays. Callers
 * register each button with request_region, which gives it a span of grid cells. resize must run
 * before clear or draw, because it creates the panel image and sets the cell size in pixels that
 * Region.configure uses to scale and place each image at its own aspect ratio. A click on the
 * label is checked against the regions in the order they were added. The resize helper shrinks
 * large images in repeated halving steps.
 */
package common.custom;

import common.Support_Cycle;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class Control_Panel {

	private final BufferedImage background; 

	public BufferedImage panel;

	private int rows;
	private int columns;
	private Region[] region;		// list of available Regions on the panel
	/**
	 * Holds the index of the last filled slot, so -1 means no regions; loops therefore run while i
	 * <= used_regions, and capacity is rows*columns.
	 */
	private int used_regions = -1;

	private int x_size;
	private int y_size;

	public final JLabel panel_display;

	private double cell_ratio;

	public Control_Panel(int columns, int rows, BufferedImage background) {
		this.columns = columns;
		this.rows = rows;
		this.background = background;
		region = new Region[rows * columns];
		panel_display = new JLabel();
		panel_display.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				int x = e.getX(), y = e.getY();
				// The loop stops at the first region that contains the point, even a disabled one,
				// so it also blocks any later region that overlaps it.
				for (int i = 0; i <= used_regions; i++) {
					if (region[i].clicked(x, y)) {
						break;
					}
				}
			}

		});
	}

	public void resize(int width, int height) {
		// rebuilds the panel image - should be called during a redraw process to construct the panel and assign existing regions

		// rebuild the control panel image
		panel = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		panel_display.setIcon(new ImageIcon(panel));
		// Integer division: a width of 500 over 3 columns gives cells of 166 pixels, leaving 2
		// pixels unused at the edge; cell_ratio is the cell's height divided by its width.
		x_size = width / columns;
		y_size = height / rows;
		cell_ratio = y_size / (x_size * 1.0);
		clear();
	}

	public void clear() {
		// The background is stretched over the whole panel and erases earlier drawing; disabled
		// regions are still configured so their bounds stay current for click tests.
		panel.createGraphics().drawImage(background, 0, 0, panel.getWidth(), panel.getHeight(), null);
		for (int i = 0; i <= used_regions; i++) {
			region[i].configure();
			if (region[i].enabled) {
				region[i].draw();
			}
		}
	}

	public int request_region(BufferedImage image, int x_cell, int y_cell, int x_span, int y_span, int padding, boolean right, Support_Cycle execute_on_click) {
		// add a button to the panel
		used_regions++;
		// The returned index is the handle that enable_region and redraw_region expect.
		region[used_regions] = new Region(image, x_cell, y_cell, x_span, y_span, padding, right, execute_on_click);
		return used_regions;
	}

	public void enable_region(int r, boolean enable) {
		// Only the flag changes; the picture updates at the next clear or redraw_region.
		region[r].enabled = enable;
	}

	private class Region {

		private final BufferedImage image;

		public boolean enabled;

		private int x_cell;			//  grid coordinates
		private int y_cell;			//  counted in columns and rows, not pixels
		private int padding;		//  edge offset as pixels

		private int x_span;			//  cell size measured in rows and columns
		private int y_span;

		private int x_offset;		//  top left corner of the region in pixels
		private int y_offset;

		private int width;
		private int height;

        private final Support_Cycle execute_on_click;
		private final double region_image_ratio;
		private final boolean right;

		public Region(BufferedImage image, int x_cell, int y_cell, int x_span, int y_span, int padding, boolean right, Support_Cycle execute_on_click) {
			this.image = image;
			this.x_cell = x_cell;
			this.y_cell = y_cell;
			this.x_span = x_span;
			this.y_span = y_span;
			this.padding = padding;
			this.right = right;
			this.execute_on_click = execute_on_click;
			this.region_image_ratio =  image.getHeight() / (image.getWidth() * 1.0);
		}

		public boolean clicked(int x, int y) {
			// Strict comparisons, so a click on the border pixels of a region misses it.
			if (y > y_offset && y < y_offset + height && x > x_offset && x < x_offset + width) {
				if (enabled) {
					execute_on_click.execute();
				}
				return true;
			}
			return false;
		}

		/**
		 * Example: 100x50 cells (cell_ratio 0.5) with a 2x1 span give an area ratio of 0.25, below
		 * a square image's 1.0, so height governs. With padding 8 on a 64-pixel image, height = 50
		 * - 8*50/64 = 44, width = 44, and x_offset = (200-44)/2 = 78 within the span.
		 */
		public void configure() {
			// this routine runs with each redraw to adapt image size and placement in response to a window resize
			if ((cell_ratio * y_span / x_span) < region_image_ratio) {
				// space is relatively broad
				height = y_span * y_size;
				height -= padding * height / image.getHeight();
				width = (int) (height / region_image_ratio);
			} else {
				// space is relatively narrow or high
				width = x_span * x_size;
				width -= padding * width / image.getWidth();
				height = (int) (width * region_image_ratio);
			}
			// With right set, the image sits against the span's right edge, less a padding gap
			// scaled to the image; otherwise it is centred.
			x_offset = (x_cell * x_size) + (right ? (x_span * x_size) - (width + padding * width / image.getWidth()) : ((x_size * x_span) - width)/2);
			y_offset = (y_cell * y_size) + ((y_size * y_span) - height) / 2;
		}

		public void draw() {
			if (enabled) {
				panel.createGraphics().drawImage(resize(image, width, height), x_offset, y_offset, null);
			}
		}
	}

	public void redraw_region(int r) {
		region[r].draw();
	}

	public BufferedImage resize(BufferedImage srcImage, int targetWidth, int targetHeight) throws NullPointerException {
		BufferedImage destImage;
		destImage = new BufferedImage(targetWidth, targetHeight, srcImage.getType());
		Graphics2D destg = destImage.createGraphics();
		destg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		destg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		destg.setComposite(AlphaComposite.Src);
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();
		// Halving only applies when either dimension shrinks to less than half its size. For
		// example, a 400 source and a 30 target: doubling runs 30, 60, 120, 240, 480, so the first
		// draw is at 240, then halves to 120, 60, 30.
		if (targetWidth * 2 < currentWidth || targetHeight * 2 < currentHeight) {
			BufferedImage tempImage = new BufferedImage(currentWidth, currentHeight, srcImage.getType());
			Graphics2D g = tempImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setComposite(AlphaComposite.Src);
			int startWidth = targetWidth, startHeight = targetHeight;
			for (; startWidth < currentWidth && startHeight < currentHeight;) {
				startWidth *= 2;
				startHeight *= 2;
			}
			currentWidth = startWidth / 2;
			currentHeight = startHeight / 2;
			g.drawImage(srcImage, 0, 0, currentWidth, currentHeight, null);
			while ((currentWidth >= targetWidth * 2 && currentHeight >= targetHeight * 2)) {
				currentWidth /= 2;
				currentHeight /= 2;
				if (currentWidth < targetWidth) {
					currentWidth = targetWidth;
				}
				if (currentHeight < targetHeight)
				{
					currentHeight = targetHeight;
				}
				// Each pass copies the top-left part of the same temporary image onto itself at
				// half size, with bilinear interpolation.
				g.drawImage(tempImage, 0, 0, currentWidth, currentHeight, 0, 0, currentWidth * 2, currentHeight * 2, null);
			}
			g.dispose();
			destg.drawImage(tempImage, 0, 0, targetWidth, targetHeight, 0, 0, currentWidth, currentHeight, null);
		} else {
			destg.drawImage(srcImage, 0, 0, targetWidth, targetHeight, null);
		}
		destg.dispose();
		return destImage;
	}
}
