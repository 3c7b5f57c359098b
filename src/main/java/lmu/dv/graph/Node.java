package lmu.dv.graph;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.ImageUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * class for storing vertex information
 * 
 * 
 * @param <A>
 */
public class Node<A> {
	/**
	 * color of the vertex
	 */
	Color color = Color.WHITE;

	/**
	 * a generic object assigned to this node
	 */
	A user;

	String id;

	String label;

	/**
	 * x and y stay null until the node is placed; getLocation returns null unless both are set.
	 */
	public Integer x = null;

	public Integer y = null;

	boolean visible = true;

	int bgfixed = -1;

	NodeShape shape = NodeShape.ELLIPSE;

	// optional click action for canvas
	String href = null;

	Stroke stroke = null;

	/** factor that is added to the bounding of nodes */
	public static int boundingFactor = 8;

	/**
	 * Shallow copy: user, color and stroke objects are shared with the original.
	 */
	public Node<A> clone() {
		Node<A> rv = new Node(id);
		// copy properties that are public / accessible
		rv.id = this.id;
		rv.label = label;
		rv.x = x;
		rv.y = y;
		rv.visible = visible;
		rv.bgfixed = bgfixed;
		rv.color = color;
		rv.user = user;
		rv.shape = shape;
		rv.stroke = stroke;
		rv.href = href;
		return rv;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public Point2D getLocation() {
		if (x != null && y != null)
			return new Point2D.Double(x, y);
		else
			return null;
	}

	public interface NodeFactory<A> {
		public A readNode(Element e);

		public Element getNodeElement(A user);
	}

	/**
	 * enum for representation of different shapes of nodes
	 */
	public enum NodeShape {
		/** directed ellipse */
		ELLIPSE("ellipse"),
		/** ellipse (same height + width) */
		CIRCLE("circle"),
		/** round rectangle */
		ROUNDRECTANGLE("round_rectangle"),
		/** box shape */
		BOX("box");

		/** name for that shape */
		String n;

		NodeShape(String n) {
			this.n = n;
		}

		/**
		 * Null or unknown names give ELLIPSE; names match case-sensitively against the lowercase
		 * forms.
		 */
		public static NodeShape get(String s) {
			if (s == null)
				return ELLIPSE;
			for (NodeShape t : values())
				if (t.n.equals(s))
					return t;
			return ELLIPSE;
		}
	}

	/**
	 * Example with width 40, height 20, boundingFactor 8: ELLIPSE gives x -22, y -12, w 56, h 28;
	 * CIRCLE gives h 36; BOX matches ELLIPSE as a rectangle, ROUNDRECTANGLE with rounded corners.
	 */
	public Shape getBounds(int width, int height) {
		switch (shape) {
		case ELLIPSE:
			return new Ellipse2D.Double(-width / 2 - 2, -height / 2 - 2, width
					+ 2 * boundingFactor, height + boundingFactor);
		case CIRCLE:
			return new Ellipse2D.Double(-width / 2 - 2, -height / 2 - 2, width
					+ 2 * boundingFactor, height + 2 * boundingFactor);
		case BOX:
			return new Rectangle2D.Double(-width / 2 - 2, -height / 2 - 2,
					width + 2 * boundingFactor, height + boundingFactor);
		case ROUNDRECTANGLE:
			return new RoundRectangle2D.Double(-width / 2 - 2, -height / 2 - 2,
					width + 2 * boundingFactor, height + boundingFactor, boundingFactor, boundingFactor);
		default:
			throw new RuntimeException("no bound definition for shape: " + shape
					+ " yet!");
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Nodes are equal when their ids match ignoring case; a null id on this node throws a
		// NullPointerException.
		if (obj instanceof Node) {
			return this.id.equalsIgnoreCase(((Node) obj).id);
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		// equal ids ignoring case give equal hash codes
		return id == null ? 0 : id.toLowerCase(java.util.Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return "[" + label + ", " + id + "]";
	}

	/**
	 * 
	 * @param id
	 *            id text of the vertex
	 * @param label
	 *            text displayed for the label
	 */
	public Node(String id, String label, A user) {
		this.id = id;
		this.label = label;
		this.user = user;
	}

	public Node(String id, A user) {
		this(id);
		this.user = user;
	}

	/**
	 * initialize the id with the label!
	 * 
	 * standard id and label to id
	 * 
	 * @param id
	 */
	public Node(String id) {
		this.id = id;
		label = id;
	}

	public Node(final Element n, NodeFactory<A> nfactory) {
		if (nfactory != null)
			user = nfactory.readNode(n);

		id = XMLUtils.getAttrib(n, "id", null, true);
		
		// Label falls back to the id when the attribute is absent.
		label = XMLUtils.getAttrib(n, "label", id, false);

		href = XMLUtils.getAttrib(n, "href", null, false);

		color = ImageUtils.getColor(XMLUtils.getAttrib(n, "color", null, false),
				Color.WHITE);

		bgfixed = XMLUtils.getIntAttrib(n, "bgfixed", -1);

		// y is read only when x exists; if x exists and y does not, y is null and getLocation
		// returns null.
		if (null != XMLUtils.getAttrib(n, "x", null, false)) {
			x = XMLUtils.getIntAttrib(n, "x", null);
			y = XMLUtils.getIntAttrib(n, "y", null);
		}

		// get shape of nodes
		shape = NodeShape.get(XMLUtils.getAttrib(n, "shape", null, false));

		// stroke with self defined dashes!
		String dashes = XMLUtils.getAttrib(n, "stroke_dashed", null, false);
		// An absent stroke_dashed or the value "true" selects the expanded-node stroke; any other
		// value selects the unexpanded one.
		boolean dashedStroke = (dashes != null && !Boolean.parseBoolean(dashes));

		stroke = dashedStroke ? NetworkImage.STROKE_UNEXPANDED_NODE
				: NetworkImage.STROKE_EXPANDED_NODE;

		String vis = XMLUtils.getAttrib(n, "visible", null, false);
		// Visibility changes only when the attribute exists; any value other than "true", ignoring
		// case, hides the node.
		if (vis != null)
			visible = Boolean.parseBoolean(vis);
	}

	/**
	 * set color for this node
	 * 
	 * @param col
	 */
	public void setColor(Color col) {
		this.color = col;
	}

	public void setColor(String col) {
		// Expects hex digits without '#', for example "FF0000" for red; malformed text throws
		// NumberFormatException.
		setColor(Color.decode("#" + col));
	}

	public int getBgfixed() {
		return bgfixed;
	}

	public void setBgfixed(int bgfixed) {
		this.bgfixed = bgfixed;
	}

	public void writeAttribs(Element n) {
		n.setAttribute("id", id);
		n.setAttribute("label", label);
		// getRGB includes alpha, so opaque white formats as "FFFFFFFF" and substring(2) leaves
		// "FFFFFF".
		n.setAttribute("color",
				String.format("%X", color.getRGB()).substring(2));
		n.setAttribute("label", label);

		n.setAttribute("bgfixed", "" + bgfixed);

		n.setAttribute("shape", shape.n);

		if (href != null)
			n.setAttribute("href", href);

		if (x != null && y != null) {
			n.setAttribute("x", x + "");
			n.setAttribute("y", y + "");
		}

		// The expanded-node stroke is written as stroke_dashed="true", the unexpanded one as
		// "false"; the Element constructor maps both back to the same stroke.
		if (stroke != null)
			if (stroke == NetworkImage.STROKE_EXPANDED_NODE)
				n.setAttribute("stroke_dashed", "true");
			else if (stroke == NetworkImage.STROKE_UNEXPANDED_NODE)
				n.setAttribute("stroke_dashed", "false");
	}

	/**
	 * create a node from its xml information
	 * 
	 * @param parser
	 *            parser positioned at that node
	 * @throws XMLStreamException
	 *             is thrown if some of the xml is not well formed
	 */
	public Node(XMLStreamReader parser) throws XMLStreamException {
		// read tag attributes
		id = parser.getAttributeValue(null, "id");
		// Only id, label and color are read from the stream; every other field keeps its default.
		label = parser.getAttributeValue(null, "label");

		if (label == null)
			label = id;

		color = ImageUtils.getColor(parser.getAttributeValue(null, "color"),
				Color.WHITE);
	}

	public String getId() {
		return id;
	}

	/**
	 * set the label of the node for display in the graphnetwork
	 * 
	 * @param nodelabel
	 */
	public void setLabel(String nodelabel) {
		this.label = nodelabel;
	}

	public String getLabel() {
		return label;
	}

	public A getObject() {
		return user;
	}

	public Color getColor() {
		return color;
	}

	public NodeShape getShape() {
		return shape;
	}

	public void setShape(NodeShape shape) {
		this.shape = shape;
	}

	public void setStroke(Stroke s) {
		this.stroke = s;
	}

	public Stroke getStroke() {
		return stroke;
	}
}
