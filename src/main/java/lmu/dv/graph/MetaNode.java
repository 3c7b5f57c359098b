/*
 * A rectangular box on the network image that carries a group of fixed nodes and keeps them at the
 * same relative places inside it. resetFixedNodeAspect stores each fixed node's offset as a
 * fraction of the box's width and height. restoreFixedNode maps those fractions back onto the
 * parent layout after setX, setY or changeSize, so resetFixedNodeAspect must run first for any box
 * that has fixed nodes. The box can also be drawn, rendered to JPEG bytes, tested for containing a
 * point, and resized by dragging a border.
 */
package lmu.dv.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import lmu.utils.ExceptionManager;
import lmu.utils.ImageUtils;

public class MetaNode {
	/**
	 * Border flags are single bits so they can be combined with |; a corner such as NORTH|WEST is
	 * 0x5.
	 */
	final public static int NORTH = 0x1;
	final public static int SOUTH = 0x2;
	final public static int WEST = 0x4;
	final public static int EAST = 0x8;


	int x;
	int y;
	int width;
	int height;
	String id;
	double aspect;
	Color color = Color.black;
	private Map<Node, Point2D.Double> fixedNodesAspect;
	NetworkImage parent;


	public MetaNode(NetworkImage parent) {
		this.parent = parent;
	}

	public MetaNode(NetworkImage parent, int x, int y, int width, int height) {
		this.parent = parent;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		resetAspect();
	}

	public MetaNode(NetworkImage parent, int x, int y, Collection<Node> nodes) {
		this.parent = parent;
		this.x = x;
		this.y = y;
		// The bounds start at the opposite extremes so the first node with a coordinate sets them;
		// a null x or y is skipped for that axis only.
		double maxX = Integer.MIN_VALUE ;
		double minX = Integer.MAX_VALUE ;

		double maxY = Integer.MIN_VALUE ;
		double minY = Integer.MAX_VALUE ;

		for (Node n : nodes) {
			if (n.x != null && n.x < minX)minX = n.x;
			if (n.x != null && n.x > maxX)maxX = n.x;
			if (n.y != null && n.y < minY)minY = n.y;
			if (n.y != null && n.y > maxY)maxY = n.y;
		}

		// Adds 10 pixels of padding, so nodes spanning x from 20 to 100 give a width of 90.
		this.width = (int) (maxX - minX) + 10;
		this.height = (int) (maxY - minY) + 10;
		resetAspect();

		parent.fixNodesToMetaNode(this, nodes);
	}


	public void resetAspect() {
		// A zero height falls back to an aspect of 1 instead of dividing by zero.
		if (height != 0)
			aspect = (double) width / (double) height;
		else
			aspect = 1;
	}


	public void setColor(Color c) {
		this.color = c;
	}


	public void draw(Graphics2D g) {
		g.setColor(color);
		g.drawRoundRect(x, y, width, height,
				(int) (0.1 * (width)),
				(int) (0.1 * (height)));
	}


	public void resetFixedNodeAspect() {
		fixedNodesAspect = new HashMap<Node, Point2D.Double>();
		for (Node n : parent.fixedNodes.getKeys(this)) {
			double dx = parent.layout.getX(n) - x;
			double dy = parent.layout.getY(n) - y;
			// Stores the offset as a fraction, so a node 30 pixels right of x in a 120-wide box is
			// kept as 0.25.
			fixedNodesAspect.put(n, new Point2D.Double(dx / width, dy / height));
		}
	}


	public void restoreFixedNode() {
		for (Node n : parent.fixedNodes.getKeys(this)) {
			Point2D.Double pos = fixedNodesAspect.get(n);
			int dx = (int) (x + (width * pos.getX()));
			int dy = (int) (y + (height * pos.getY()));
			parent.layout.setLocation(n, new Point(dx, dy));
		}
	}


	public Dimension getSize() {
		// Returns the bottom-right corner, not the width and height.
		return new Dimension(x + width, y + height);
	}


	public void setX(int x) {
		this.x = x;
		restoreFixedNode();
	}


	public void setY(int y) {
		this.y = y;
		restoreFixedNode();
	}


	public void setWidth(int w) {
		this.width = w;
		resetAspect();
	}


	public void setHeight(int h) {
		this.height = h;
		resetAspect();
	}


	public byte[] getData() {
		// 2 pixels larger because drawRoundRect covers width+1 by height+1 pixels; the box is drawn
		// at the image's corner.
		BufferedImage bi = ImageUtils.getWhiteImage(width + 2, height + 2);
		Graphics2D g = (Graphics2D) bi.getGraphics();
		// Shifts drawing so the box's top-left corner lands at the image origin.
		g.translate(-x, -y);
		draw(g);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "jpg", baos);
		} catch (IOException e1) {
			ExceptionManager.throwRuntimeException("unable to get data from metanode");
		}

		return baos.toByteArray();
	}


	public void changeSize(int dx, int dy, int type, boolean keepAspect) {
		boolean sides = ((type & EAST) != 0) || ((type & WEST) != 0);
		boolean topBottom = (((type & NORTH) != 0) || ((type & SOUTH) != 0));
		boolean corner = sides && topBottom;

		int nw = width, nh = height;
		if ((type & NORTH) != 0) nh -= dy;
		if ((type & SOUTH) != 0) nh += dy;
		if ((type & WEST) != 0) nw -= dx;
		if ((type & EAST) != 0) nw += dx;

		if (keepAspect) {
			if (corner) {
				// For a corner, each side averages its dragged value with the value the aspect
				// implies; with aspect 2, width 100 and height 60, this gives (120+100)/2 = 110
				// and (50+60)/2 = 55.
				int aw = (int) (nh * aspect + nw) / 2;
				int ah = (int) (nw / aspect + nh) / 2;
				nw = aw;
				nh = ah;
			} else if (sides)
				nh = (int) (nw / aspect);
			else
				nw = (int) (nh * aspect);
		}

		if (nw < 1)nw = 1;
		if (nh < 1)nh = 1;


		// Dragging the north or west edge moves the origin so the opposite edge stays put; growing
		// height from 50 to 70 moves y up by 20.
		if ((type & NORTH) != 0)
			y += height - nh;

		if ((type & WEST) != 0)
			x += width - nw;

		// When only one axis is dragged, the other dimension changes around its centre by half its
		// growth.
		if (keepAspect && !corner) {
			if (sides)
				y -= (nh - height) / 2;
			else
				x -= (nw - width) / 2;
		}

		width = nw;
		height = nh;

		restoreFixedNode();
	}


	public boolean overlap(Point2D p) {
		return (x <= p.getX() && x + width >= p.getX()) && (y <= p.getY() && y + height >= p.getY());
	}


	/**
	 * East is tested before west and south before north, so a span reaching over both edges of an
	 * axis reports only east or south.
	 */
	public int getBorder(Point2D s, Point2D e) {
		int r = 0;
		if ((s.getX() <= x + width) && (x + width <= e.getX()))
			r |= EAST;
		else if ((s.getX() <= x) && (x <= e.getX()))
			r |= WEST;

		if ((s.getY() <= y + height) && (y + height <= e.getY()))
			r |= SOUTH;
		else if ((s.getY() <= y) && (y <= e.getY()))
			r |= NORTH;

		return r;
	}


	public int getX() {
		return x;
	}


	public int getY() {
		return y;
	}


	public int getWidth() {
		return width;
	}


	public int getHeight() {
		return height;
	}
}
