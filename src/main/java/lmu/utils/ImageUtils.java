/*
 * Image helpers built on BufferedImage: white RGB canvases, text measurement, hex colours and
 * reading and writing through ImageIO. Each IOException is rethrown as an FRuntimeException. Also
 * opens a Swing window to show an image, and joins images side by side or stacked. join is shared
 * by vconcat and concat and draws onto a canvas from getWhiteImage, so space not covered by a
 * smaller image stays white.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Images: blank images, text sizes, colours, reading, saving, joining and showing them.
 */
public class ImageUtils {

	public static BufferedImage getWhiteImage(int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return im;
	}

	/**
	 * Width and height of the text in the default font of that size.
	 */
	public static Pair<Integer, Integer> getDrawnTextDimension(int fontSize, String text) {
		// A 1x1 image is enough to get a Graphics2D whose font metrics measure the text; nothing
		// is drawn.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = g.getFontMetrics(g.getFont().deriveFont((float) fontSize));
		g.dispose();
		// The height is the font's line height (ascent, descent and leading), not the bounds of
		// this particular text.
		return Pair.create(fm.stringWidth(text), fm.getHeight());
	}

	/**
	 * A colour written as hex RRGGBB, or def for null.
	 */
	public static Color getColor(String s, Color def) {
		// The leading # is optional: "#FF8000" and "FF8000" both give red 255, green 128, blue 0,
		// fully opaque. Text that is not hex throws NumberFormatException.
		return s == null ? def : new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
	}

	public static BufferedImage readImage(File f) {
		try {
			// ImageIO.read returns null, rather than throwing, when no registered reader
			// understands the data.
			return ImageIO.read(f);
		} catch (IOException e) {
			throw new FRuntimeException("cannot read image %s", e, f);
		}
	}

	public static BufferedImage readImage(byte[] data) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new FRuntimeException("cannot read image data", e);
		}
	}

	/**
	 * Writes the image in the format of the file's extension.
	 */
	public static void saveImage(BufferedImage im, File f) {
		String name = f.getName();
		try {
			// The text after the last dot names the ImageIO format, so "plot.png" gives "png". A
			// name with no dot passes the whole name as the format.
			ImageIO.write(im, name.substring(name.lastIndexOf('.') + 1), f);
		} catch (IOException e) {
			throw new FRuntimeException("cannot write image %s", e, f);
		}
	}

	/**
	 * Opens a window with the image.
	 */
	public static void showImage(String title, BufferedImage im) {
		JFrame f = new JFrame(title);
		// Closing the window disposes only this frame; the JVM keeps running.
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.add(new JScrollPane(new JLabel(new ImageIcon(im))));
		f.pack();
		f.setVisible(true);
	}

	static BufferedImage join(Collection<BufferedImage> ims, boolean vertical) {
		int w = 0, h = 0;
		for (BufferedImage im : ims) {
			// Stacked, the width is the widest image and the heights add up; side by side, the
			// widths add up and the height is the tallest. For example, 100x50 and 80x70 give
			// 100x120 stacked and 180x70 side by side.
			w = vertical ? Math.max(w, im.getWidth()) : w + im.getWidth();
			h = vertical ? h + im.getHeight() : Math.max(h, im.getHeight());
		}
		// Clamped to at least 1x1, because an empty collection would give zero, which
		// BufferedImage rejects.
		BufferedImage res = getWhiteImage(Math.max(w, 1), Math.max(h, 1));
		Graphics2D g = res.createGraphics();
		int pos = 0;
		for (BufferedImage im : ims) {
			// pos grows by each image's height or width, so images are placed edge to edge from
			// the top-left corner.
			g.drawImage(im, vertical ? 0 : pos, vertical ? pos : 0, null);
			pos += vertical ? im.getHeight() : im.getWidth();
		}
		g.dispose();
		return res;
	}

	public static BufferedImage vconcat(Collection<BufferedImage> ims) {
		return join(ims, true);
	}

	public static BufferedImage vconcat(BufferedImage... ims) {
		return join(Arrays.asList(ims), true);
	}

	public static BufferedImage concat(Collection<BufferedImage> ims) {
		return join(ims, false);
	}
}
