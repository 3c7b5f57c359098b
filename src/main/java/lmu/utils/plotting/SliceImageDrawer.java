package lmu.utils.plotting;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/** interface for a iterative method to
 * plot only parts of a plot,
 * you want use this for setting the region parameters
 * */
public interface SliceImageDrawer{
	/**
	 * Full size of the image from which slices are painted.
	 */
	public int getImageWidth();
	public int getImageHeight();
	/**
	 * should draw a part of the plot
	 */
	public void paintSlice(Graphics g,int x_min, int y_min, int x_len, int y_len, ImageObserver observer);
}
