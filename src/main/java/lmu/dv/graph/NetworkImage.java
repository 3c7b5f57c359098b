package lmu.dv.graph;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationImageServer;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import lmu.utils.ImageUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.apache.commons.collections15.functors.MapTransformer;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.zkoss.util.media.Media;

/**
 * A graph of nodes and edges with background images (meta nodes) that nodes can be fixed to: read
 * from and written to XML, laid out, rendered to an image and edited in a Swing window.
 */
public class NetworkImage<V, E> extends GraphViewer<V, E> {
	public static final Stroke STROKE_EXPANDED_NODE = new BasicStroke(1f);
	public static final Stroke STROKE_UNEXPANDED_NODE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
			new float[] { 5f, 5f }, 0f);
	public static final Stroke STROKE_DASHED = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
			new float[] { 10f, 5f }, 0f);

	@SuppressWarnings("serial")
	public static class MetaNodeList extends Vector<MetaNode> {
	}

	/**
	 * Each fixed node with the meta node it is fixed to.
	 */
	@SuppressWarnings("serial")
	public static class FixedNodes extends HashMap<Node, MetaNode> {
		public Vector<Node> getKeys(MetaNode m) {
			return ObjectGetter.filter(keySet(), n -> get(n) == m);
		}
	}

	/** the label font size, which also sets the node sizes */
	public int FONT_SIZE = 12;
	public MetaNodeList metaNodes = new MetaNodeList();
	FixedNodes fixedNodes = new FixedNodes();
	Vector<Edge<V, E>> g_edges = new Vector<Edge<V, E>>();
	HashMap<Node<V>, HashMap<Node<V>, Edge<V, E>>> edge_lookup = new HashMap<Node<V>, HashMap<Node<V>, Edge<V, E>>>();
	/** the elements of a read file that are no node, edge or background image */
	Vector<Element> saveElems = new Vector<Element>();
	Node.NodeFactory<V> nodeFactory;
	Edge.EdgeFactory<E> edgeFactory;
	GraphDecorator<V, E> decorator;
	Dimension preferredSize;
	public VisualizationViewer<Node, Edge> vv;

	public NetworkImage() {
		graph = new DirectedSparseMultigraph<Node, Edge>();
		layout = new StaticLayout<Node, Edge>(graph, new Dimension(600, 600));
	}

	public NetworkImage(GraphDecorator<V, E> d) {
		this();
		decorator = d;
	}

	public static NetworkImage<Element, Element> newImage() {
		NetworkImage<Element, Element> im = new NetworkImage<Element, Element>();
		im.setFactories(new CopyNodeFactory(), new CopyEdgeFactory());
		return im;
	}

	public void setDecorator(GraphDecorator<V, E> d) {
		decorator = d;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setFactories(Node.NodeFactory nf, Edge.EdgeFactory ef) {
		nodeFactory = nf;
		edgeFactory = ef;
	}

	public void setFontSize(int size) {
		FONT_SIZE = size;
	}

	public void setPreferredSize(int w, int h) {
		preferredSize = new Dimension(w, h);
	}

	public Node<V> addNode(Node<V> n) {
		graph.addVertex(n);
		if (decorator != null) {
			decorator.decorateNode(n, n.getObject());
		}
		return n;
	}

	public Edge<V, E> addEdge(Edge<V, E> e) {
		graph.addEdge(e, e.from, e.to, EdgeType.DIRECTED);
		g_edges.add(e);
		edge_lookup.computeIfAbsent(e.from, n -> new HashMap<Node<V>, Edge<V, E>>()).put(e.to, e);
		if (decorator != null) {
			decorator.decorateEdge(e, e.getObject());
		}
		return e;
	}

	public void addMetaNode(MetaNode m) {
		metaNodes.add(m);
	}

	/**
	 * The nodes follow m when it moves or changes its size.
	 */
	public void fixNodesToMetaNode(MetaNode m, Collection<? extends Node> nodes) {
		for (Node n : nodes) {
			fixedNodes.put(n, m);
			n.bgfixed = metaNodes.indexOf(m);
			if (n.getLocation() != null) {
				layout.setLocation(n, n.getLocation());
			}
		}
		m.resetFixedNodeAspect();
	}

	@SuppressWarnings("unchecked")
	public Collection<Node<V>> getNodes() {
		return (Collection<Node<V>>) (Collection<?>) graph.getVertices();
	}

	public Collection<Edge<V, E>> getEdges() {
		return g_edges;
	}

	public HashMap<String, Node<V>> getNodeMap() {
		HashMap<String, Node<V>> res = new HashMap<String, Node<V>>();
		for (Node<V> n : getNodes()) {
			res.put(n.id, n);
		}
		return res;
	}

	public Map<String, Node<V>> getNodeLabelMap() {
		HashMap<String, Node<V>> res = new HashMap<String, Node<V>>();
		for (Node<V> n : getNodes()) {
			res.put(n.label, n);
		}
		return res;
	}

	/**
	 * The edge from one node to the other, or null.
	 */
	public Edge<V, E> getEdge(Node<V> from, Node<V> to) {
		Edge<V, E> e = edge_lookup.getOrDefault(from, new HashMap<Node<V>, Edge<V, E>>()).get(to);
		return e != null && graph.containsEdge(e) ? e : null;
	}

	public Pair<Integer, Integer> getLayoutPosition(Node<V> n) {
		return Pair.create((int) layout.getX(n), (int) layout.getY(n));
	}

	/**
	 * Nodes with x and y keep them, calculateLayout places the others; then the image server is
	 * set up for the graph, its size taken from the preferred size or else from the nodes and
	 * background images.
	 */
	public void layout() {
		int side = Math.max(600, (int) (200 * Math.sqrt(graph.getVertexCount())));
		layout = new StaticLayout<Node, Edge>(graph, new Dimension(side, side));
		for (Node n : graph.getVertices()) {
			if (n.getLocation() != null) {
				layout.setLocation(n, n.getLocation());
			}
		}
		calculateLayout();
		for (MetaNode m : metaNodes) {
			m.resetFixedNodeAspect();
		}
		VisualizationImageServer<Node, Edge> server = new VisualizationImageServer<Node, Edge>(layout, getImageSize());
		configure(server.getRenderContext());
		server.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);
		setGraph(layout, server);
		setPrerenderer(g -> ObjectGetter.apply(metaNodes, m -> m.draw(g)));
		vv = null;
	}

	/**
	 * Places the nodes without x and y by a force-directed layout around the placed ones.
	 */
	public void calculateLayout() {
		if (ObjectGetter.filteredSize(graph.getVertices(), n -> n.getLocation() == null) == 0) {
			return;
		}
		FRLayout<Node, Edge> fr = new FRLayout<Node, Edge>(graph, layout.getSize());
		fr.setInitializer(layout);
		for (Node n : graph.getVertices()) {
			fr.lock(n, n.getLocation() != null);
		}
		for (int i = 0; i < 1000 && !fr.done(); i++) {
			fr.step();
		}
		// the placed nodes are moved right and down by the largest half node size, so that no
		// label reaches over the top or left edge
		double dx = 10, dy = 10;
		for (Node n : graph.getVertices()) {
			Dimension d = getLabelSize(n);
			Rectangle2D b = n.getBounds(d.width, d.height).getBounds2D();
			dx = Math.max(dx, 10 - b.getX());
			dy = Math.max(dy, 10 - b.getY());
		}
		for (Node n : graph.getVertices()) {
			Point2D p = fr.transform(n);
			layout.setLocation(n, n.getLocation() != null ? p : new Point2D.Double(p.getX() + dx, p.getY() + dy));
		}
	}

	/**
	 * Stores the current positions in the nodes and keeps them on the next layout.
	 */
	public void fixLayout() {
		for (Node n : graph.getVertices()) {
			n.x = (int) layout.getX(n);
			n.y = (int) layout.getY(n);
			layout.lock(n, true);
		}
	}

	Dimension getLabelSize(Node n) {
		JLabel l = new JLabel(n.getLabel());
		l.setFont(getFont());
		return l.getPreferredSize();
	}

	Font getFont() {
		return new Font(Font.SANS_SERIF, Font.PLAIN, FONT_SIZE);
	}

	Rectangle2D getNodeBounds(Node n) {
		Dimension d = getLabelSize(n);
		Rectangle2D b = n.getBounds(d.width, d.height).getBounds2D();
		return new Rectangle2D.Double(layout.getX(n) + b.getX(), layout.getY(n) + b.getY(), b.getWidth(), b.getHeight());
	}

	Dimension getImageSize() {
		if (preferredSize != null) {
			return preferredSize;
		}
		Rectangle all = new Rectangle(0, 0, 200, 200);
		for (Node n : graph.getVertices()) {
			all.add(getNodeBounds(n));
		}
		for (MetaNode m : metaNodes) {
			all.add(new Rectangle(m.x, m.y, m.width, m.height));
		}
		return new Dimension(all.width + all.x + 20, all.height + all.y + 20);
	}

	@SuppressWarnings("unchecked")
	void configure(RenderContext<Node, Edge> rc) {
		// a map transformer lets the editor's label editing write into the nodes' own labels
		rc.setVertexLabelTransformer(MapTransformer.getInstance(new HashMap<Node, String>() {
			@Override
			public String get(Object n) {
				return ((Node) n).getLabel();
			}

			@Override
			public String put(Node n, String label) {
				n.setLabel(label);
				return label;
			}
		}));
		rc.setVertexFontTransformer(n -> getFont());
		rc.setVertexFillPaintTransformer(n -> n.getColor());
		rc.setVertexShapeTransformer(n -> {
			Dimension d = getLabelSize(n);
			return n.getBounds(d.width, d.height);
		});
		rc.setVertexStrokeTransformer(n -> n.getStroke() != null ? n.getStroke() : STROKE_EXPANDED_NODE);
		rc.setVertexIncludePredicate(c -> c.element.visible);
		rc.setEdgeDrawPaintTransformer(e -> e.getColor());
		rc.setArrowDrawPaintTransformer(e -> e.getArrowColor());
		rc.setArrowFillPaintTransformer(e -> e.getArrowColor());
		rc.setEdgeArrowPredicate(c -> !c.element.undirected);
		rc.setEdgeStrokeTransformer(e -> new BasicStroke(e.width != null ? e.width : e.bold ? 3f : 1f));
		rc.setEdgeLabelTransformer(e -> e.getLabel() == null ? "" : e.getLabel());
		org.apache.commons.collections15.Transformer<Context<Graph<Node, Edge>, Edge>, Shape> arrow = rc.getEdgeArrowTransformer();
		rc.setEdgeArrowTransformer(c -> c.element.isInhibit() ? new Rectangle(-2, -6, 3, 12) : arrow.transform(c));
	}

	/**
	 * Reads the nodes, background images and edges of the element; nodes with bgfixed are fixed to
	 * that background image; every other child is kept for writeXML, copied when copy is set.
	 */
	@SuppressWarnings("unchecked")
	public void readNet(Element root, boolean copy) {
		HashMap<String, Node<V>> nodes = getNodeMap();
		for (Element c : XMLUtils.getChildren(root)) {
			GraphObjects type = GraphObjects.get(c.getName());
			if (type == GraphObjects.NODE) {
				Node<V> n = addNode(new Node<V>(c, nodeFactory));
				nodes.put(n.id, n);
			} else if (type == GraphObjects.BGIMAGE) {
				addMetaNode(new BackgroundImage(this, Base64.getMimeDecoder().decode(c.getTextTrim()), XMLUtils.getIntAttrib(c, "x"),
						XMLUtils.getIntAttrib(c, "y"), XMLUtils.getIntAttrib(c, "width"), XMLUtils.getIntAttrib(c, "height")));
			} else if (type != GraphObjects.EDGE) {
				saveElems.add(copy ? (Element) c.clone() : c);
			}
		}
		for (Element c : XMLUtils.getChildren(root, GraphObjects.EDGE.getTypeName())) {
			addEdge(new Edge<V, E>(c, (HashMap) nodes, edgeFactory));
		}
		for (Node<V> n : nodes.values()) {
			if (n.getLocation() != null) {
				layout.setLocation(n, n.getLocation());
			}
			if (n.bgfixed >= 0 && n.bgfixed < metaNodes.size()) {
				fixNodesToMetaNode(metaNodes.get(n.bgfixed), ObjectGetter.toVector(n));
			}
		}
	}

	public void readNet(Element root) {
		readNet(root, true);
	}

	public void readNet(Reader r, Node.NodeFactory<V> nf, Edge.EdgeFactory<E> ef) throws IOException, JDOMException {
		setFactories(nf, ef);
		readNet(XMLUtils.getRootElement(r, "<unknown>"), true);
	}

	public void readNet(Reader r) throws IOException, JDOMException {
		readNet(r, nodeFactory, edgeFactory);
	}

	public void readNet(InputStream in) throws IOException, JDOMException {
		readNet(new InputStreamReader(in, "UTF-8"), nodeFactory, edgeFactory);
	}

	public void readNet(Media m) throws IOException, JDOMException {
		readNet(m.isBinary() ? new InputStreamReader(m.getStreamData(), "UTF-8") : m.getReaderData(), nodeFactory, edgeFactory);
	}

	/**
	 * Writes the nodes with their current positions, the edges, the background images and the
	 * kept elements into graph.
	 */
	public void writeXML(Element graph) {
		for (Node<V> n : getNodes()) {
			n.x = (int) layout.getX(n);
			n.y = (int) layout.getY(n);
			Element el = nodeFactory != null ? nodeFactory.getNodeElement(n.getObject()) : null;
			el = el != null ? el : new Element(GraphObjects.NODE.getTypeName());
			n.writeAttribs(el);
			graph.addContent(el);
		}
		for (Edge<V, E> e : g_edges) {
			Element el = edgeFactory != null ? edgeFactory.getEdgeElement(e.getObject()) : null;
			el = el != null ? el : new Element(GraphObjects.EDGE.getTypeName());
			e.writeAttribs(el);
			graph.addContent(el);
		}
		for (MetaNode m : metaNodes) {
			Element el = new Element(GraphObjects.BGIMAGE.getTypeName());
			el.setAttribute("x", "" + m.x).setAttribute("y", "" + m.y).setAttribute("width", "" + m.width).setAttribute("height", "" + m.height);
			el.setText(Base64.getEncoder().encodeToString(m.getData()));
			graph.addContent(el);
		}
		for (Element el : saveElems) {
			graph.addContent((Element) el.clone());
		}
	}

	/**
	 * Renders the graph into png and gives the HTML of the image with a map that links each node
	 * with an href; pad widens each node's area.
	 */
	public String getHtmlImageMap(File outdir, File png, int pad) {
		// nodes may have been moved since layout(): the image takes their current extent
		getVisualizer().setSize(getImageSize());
		ImageUtils.saveImage(render(), png);
		String name = png.getName().replaceAll("\\W", "_");
		StringBuilder sb = new StringBuilder(String.format("<img src=\"%s\" usemap=\"#%s\"/>\n<map name=\"%s\">\n", png.getName(), name, name));
		for (Node<V> n : getNodes()) {
			if (n.getHref() == null) {
				continue;
			}
			Rectangle r = getNodeBounds(n).getBounds();
			sb.append(String.format("<area shape=\"rect\" coords=\"%d,%d,%d,%d\" href=\"%s\"/>\n", r.x - pad, r.y - pad, r.x + r.width + pad,
					r.y + r.height + pad, n.getHref()));
		}
		return sb.append("</map>\n").toString();
	}

	public VisualizationViewer<Node, Edge> getVisualizationViewer() {
		if (vv == null) {
			vv = new VisualizationViewer<Node, Edge>(layout, getVisualizer().getPreferredSize());
			configure(vv.getRenderContext());
			vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);
			vv.addPreRenderPaintable(new VisualizationServer.Paintable() {
				@Override
				public void paint(Graphics g) {
					Graphics2D g2 = (Graphics2D) g;
					java.awt.geom.AffineTransform old = g2.getTransform();
					g2.transform(vv.getRenderContext().getMultiLayerTransformer().getTransformer(edu.uci.ics.jung.visualization.Layer.LAYOUT).getTransform());
					g2.transform(vv.getRenderContext().getMultiLayerTransformer().getTransformer(edu.uci.ics.jung.visualization.Layer.VIEW).getTransform());
					ObjectGetter.apply(metaNodes, m -> m.draw(g2));
					g2.setTransform(old);
				}

				@Override
				public boolean useTransform() {
					return false;
				}
			});
		}
		return vv;
	}

	/**
	 * The editor panel: the graph in a zoomable view and a menu of controls.
	 */
	@SuppressWarnings("serial")
	public class GraphEditor extends JPanel {
		JMenu controls = new JMenu("controls");

		GraphEditor() {
			super(new BorderLayout());
			JMenuBar bar = new JMenuBar();
			bar.add(controls);
			add(bar, BorderLayout.NORTH);
			add(new GraphZoomScrollPane(getVisualizationViewer()), BorderLayout.CENTER);
			Dimension d = vv.getPreferredSize();
			setPreferredSize(new Dimension(Math.max(600, Math.min(d.width + 40, 1200)), Math.max(600, Math.min(d.height + 60, 900))));
		}

		public void addControl(JMenuItem item) {
			controls.add(item);
		}
	}

	/**
	 * Moves a background image dragged inside it, and resizes it dragged at its border (keeping
	 * its aspect when asked); its fixed nodes follow.
	 */
	class MetaNodeMover implements MouseListener.BackgroundClickHandler {
		boolean keepAspect;
		MetaNode current;
		int border;
		Point2D last;

		MetaNodeMover(boolean keepAspect) {
			this.keepAspect = keepAspect;
		}

		Point2D toLayout(MouseEvent e) {
			return vv.getRenderContext().getMultiLayerTransformer().inverseTransform(e.getPoint());
		}

		@Override
		public void onBackgroundClicked(MouseEvent event) {
		}

		@Override
		public void onPressed(MouseEvent event) {
			current = null;
			if (vv.getPickSupport().getVertex(layout, event.getX(), event.getY()) != null) {
				return;
			}
			last = toLayout(event);
			for (MetaNode m : metaNodes) {
				if (m.overlap(last)) {
					current = m;
				}
			}
			if (current != null) {
				// the fixed nodes keep the places they have now relative to the image
				current.resetFixedNodeAspect();
				border = current.getBorder(new Point2D.Double(last.getX() - 4, last.getY() - 4), new Point2D.Double(last.getX() + 4, last.getY() + 4));
				event.consume();
			}
		}

		@Override
		public void dragged(MouseEvent event) {
			if (current == null) {
				return;
			}
			Point2D p = toLayout(event);
			int dx = (int) (p.getX() - last.getX()), dy = (int) (p.getY() - last.getY());
			if (border != 0) {
				current.changeSize(dx, dy, border, keepAspect);
			} else {
				current.setX(current.x + dx);
				current.setY(current.y + dy);
			}
			last = new Point2D.Double(last.getX() + dx, last.getY() + dy);
			vv.repaint();
			event.consume();
		}
	}

	/**
	 * The editor: click handlers for nodes and edges and for the background (both may be null),
	 * and whether resizing a background image keeps its aspect.
	 */
	public GraphEditor getGEditor(MouseListener.ClickHandler ch, MouseListener.BackgroundClickHandler bch, boolean keepAspect) {
		GraphEditor ge = new GraphEditor();
		MouseListener ml = new MouseListener(this, ch);
		ml.addBackgroundClickHandler(new MetaNodeMover(keepAspect));
		if (bch != null) {
			ml.addBackgroundClickHandler(bch);
		}
		return ge;
	}

	/**
	 * A window with the editor, not yet shown.
	 */
	public JFrame getEditor() {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setContentPane(getGEditor(null, null, false));
		f.pack();
		return f;
	}
}
