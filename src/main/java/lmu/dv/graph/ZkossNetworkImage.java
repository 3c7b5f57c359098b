package lmu.dv.graph;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import edu.uci.ics.jung.algorithms.layout.AbstractLayout;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Imagemap;

/**
 * 
 * ZkossNetworkImage implements EventListener in order to 
 * listen for mouse-clicks on graph elements (nodes/edges).
 * The onEvent method is called for any click-based event and
 * determines if the click was on a node or edge and then propagates 
 * an {@link MEvent} with the clicked-on element. 
 */
public class ZkossNetworkImage<V, E> extends Imagemap implements EventListener {

	public static String[] EVENTS = { "onNodeClicked", "onNodeDoubleClicked", "onNodeMouseOver", "onEdgeClicked",
			"onEdgeDoubleClicked", "onEdgeMouseOver", };

	NetworkImage<V, E> network_image = new NetworkImage<V, E>();
	Logger log = LogConfig.getLogger();

	/**
	 * Carries the clicked node or edge as data. Target and position are copied from the original
	 * mouse event, which stays reachable through getMouseEvent.
	 */
	public class MEvent extends MouseEvent {
		public Object data;

		MouseEvent pevent;

		public MEvent(String name, MouseEvent pevent, Object data) {

			super(name, pevent.getTarget(), pevent.getX(), pevent.getY(), pevent.getPageX(), pevent.getPageY());

			this.data = data;
			this.pevent = pevent;

		}

		public MouseEvent getMouseEvent() {
			return pevent;
		}

		public Object getData() {
			return data;
		}

	}

	int lastwidth, lastheight;

	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(Event event) {

		System.out.println("networkimage got event: " + event);

		if (!(event instanceof MouseEvent)) {
			return;
		}

		MouseEvent me = (MouseEvent) event;
		// Width and height are read back in the "NNNpx" form that render() writes, so "400px"
		// splits to "400".
		int w = Integer.parseInt(getWidth().split("px")[0]);
		int h = Integer.parseInt(getHeight().split("px")[0]);

		// get adjusted X,Y in case of scrolled enclosing div, where
		// X,Y is oustide of the canvas
		int curX = me.getX() % w;
		int curY = me.getY() % h;

		// if result is negative
		curX = (curX >= 0 ? curX : w + curX);
		// Java's % keeps the sign of the dividend, so a click at x = -30 on a 400 px canvas gives
		// -30, which is then shifted to 370.
		curY = (curY >= 0 ? curY : h + curY);

		// The hit test runs in image coordinates. A click on empty space yields null and posts
		// nothing.
		Object obj = network_image.getElement(curX, curY);
		log.info(String.format("got %d,%d (onScreen: %d,%d) dim: %s, %s object: %s\n", me.getX(), me.getY(), curX, curY,
				getWidth(), getHeight(), "" + obj));

		if (obj == null) {
			return;
		}

		String name = event.getName();
		// Strips the "on" prefix and re-prefixes by element type, so "onDoubleClick" on an edge is
		// posted as "onEdgeDoubleClick".
		name = name.substring(2);

		System.out.println("eventname(1): " + name);

		if (obj instanceof Node) {
			name = "onNode" + name;
		}
		if (obj instanceof Edge) {
			name = "onEdge" + name;
		}

		log.info("eventname(2): " + name);

		MEvent nme = new MEvent(name, me, obj);
		// Posted to this component, so listeners on the image receive the node or edge event.
		Events.postEvent(this, nme);

	}

	/**
	 * NetworkImage created with its default constructor
	 */
	public ZkossNetworkImage() {
		super();
		network_image = new NetworkImage<V, E>();
	}

	/**
	 * NetworkImage that takes a GraphDecorator
	 */
	public ZkossNetworkImage(GraphDecorator<V, E> decorator) {
		super();
		network_image = new NetworkImage<V, E>(decorator);
	}

	/**
	 * set Decorator of the wrapped NetworkImage
	 */
	public void setDecorator(GraphDecorator<V, E> decorator) {
		network_image.setDecorator(decorator);
	}

	/**
	 * Get access to the wrapped NetworkImage class
	 * 
	 * @return the NetworkImage
	 */
	public NetworkImage<V, E> getNetwork() {
		return network_image;
	}

	/**
	 * Set access to the wrapped NetworkImage class
	 */
	public void setNetwork(NetworkImage<V, E> network_image) {
		this.network_image = network_image;
	}

	/**
	 * Add a Node to the NetworkImage
	 * 
	 * @return the added node
	 */
	public Node<V> addNode(Node<V> node) {
		return network_image.addNode(node);
	}

	/**
	 * Add an Edge to the NetworkImage
	 * 
	 * @return the added edge
	 */
	public Edge<V, E> addEdge(Edge<V, E> edge) {
		return network_image.addEdge(edge);
	}

	/**
	 * Register the listener for clicks,doubleclicks,rightclicks onCreate
	 */
	public void onCreate() {
		// Registers the image as its own listener for these clicks; onEvent reacts only to
		// MouseEvents.
		addEventListener("onClick", this);
		addEventListener("onDoubleClick", this);
		addEventListener("onRightClick", this);
	}

	/**
	 * Returns null for sizes not given in px, such as "50%"; "250px" gives 250.
	 */
	Integer getPxInfo(String s) {
		if (!s.endsWith("px")) {
			return null;
		}
		return Integer.parseInt(s.substring(0, s.length() - 2));
	}

	public void fixLayout() {
		network_image.fixLayout();
	}

	/**
	 * render the NetworkImage, then set the Content (ImageMap)
	 * 
	 * @return result BufferedImage
	 */
	public BufferedImage render() {
		// The preferred size is passed on only when both width and height are given in px.
		if (getWidth() != null && getWidth().endsWith("px")) {
			if (getHeight() != null && getHeight().endsWith("px")) {
				network_image.setPreferredSize(getPxInfo(getWidth()), getPxInfo(getHeight()));
			}
		}

		network_image.layout();
		BufferedImage bi = network_image.render();
		// The rendered size is kept for scrollTo and written back as the component size, which is
		// the form onEvent parses.
		lastwidth = bi.getWidth();
		lastheight = bi.getHeight();
		setWidth(bi.getWidth() + "px");
		setHeight(bi.getHeight() + "px");
		bi.flush();
		setContent(bi);

		return bi;
	}

	public void scrollTo(Node<V> node) {

		// No layout exists before the first layout or render, so there is nothing to scroll to.
		if (network_image.getLayout() == null) {
			return;
		}

		// Offsets by half the last rendered size, so a node at x = 500 in a 400 px image scrolls
		// the parent to 300.
		int xPos = (int) network_image.getLayout().getX(node) - lastwidth / 2;
		int yPos = (int) network_image.getLayout().getY(node) - lastheight / 2;

		
		Clients.evalJavaScript(
				"$('$" + this.getId() + "').parent().scrollTop(" + yPos + ");" + 
				"$('$" + this.getId() + "').parent().scrollLeft(" + xPos + ");" );
	}

	// delegates to fixOverlappingNodes
	public BufferedImage renderImage() {

		return fixOverlappingNodes();
	}

	/**
	 * Lays the graph out, moves nodes whose shapes overlap apart until none do (at most 100
	 * rounds), keeps those positions and renders.
	 */
	public BufferedImage fixOverlappingNodes() {

		// With no vertices this falls back to a plain render.
		if (network_image.getGraph().getVertexCount() <= 0) {
			return render();
		}

		network_image.layout();
		AbstractLayout<Node, Edge> l = network_image.getLayout();
		Vector<Node> nodes = new Vector<Node>(network_image.getGraph().getVertices());
		boolean moved = true;
		for (int round = 0; round < 100 && moved; round++) {
			moved = false;
			for (int i = 0; i < nodes.size(); i++) {
				for (int j = i + 1; j < nodes.size(); j++) {
					Rectangle2D a = network_image.getNodeBounds(nodes.get(i)), b = network_image.getNodeBounds(nodes.get(j));
					if (!a.intersects(b)) {
						continue;
					}
					// apart along the axis of the smaller overlap, half the overlap each
					Rectangle2D r = a.createIntersection(b);
					boolean horizontal = r.getWidth() < r.getHeight();
					double d = (horizontal ? r.getWidth() : r.getHeight()) / 2 + 1;
					d *= (horizontal ? a.getCenterX() <= b.getCenterX() : a.getCenterY() <= b.getCenterY()) ? -1 : 1;
					l.setLocation(nodes.get(i), new Point2D.Double(l.getX(nodes.get(i)) + (horizontal ? d : 0), l.getY(nodes.get(i)) + (horizontal ? 0 : d)));
					l.setLocation(nodes.get(j), new Point2D.Double(l.getX(nodes.get(j)) - (horizontal ? d : 0), l.getY(nodes.get(j)) - (horizontal ? 0 : d)));
					moved = true;
				}
			}
		}
		network_image.fixLayout();
		return render();
	}
}
