package lmu.dv.js;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Messagebox;

import lmu.dv.graph.BackgroundImage;
import lmu.dv.graph.Context;
import lmu.dv.graph.Edge;
import lmu.dv.graph.GraphObjects;
import lmu.dv.graph.Groups;
import lmu.dv.graph.JSNetworkImage;
import lmu.dv.graph.Layers;
import lmu.dv.graph.MetaNode;
import lmu.dv.graph.Node;
import lmu.dv.graph.NodeAttachments;
import lmu.dv.graph.NodeInfos;
import lmu.dv.graph.Subgraphs;
import lmu.dv.graph.menu.GraphMenu;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

/**
 * The web graph editor: a JSNetworkImage drawn with D3 in the browser, its menus and its addons.
 * The browser sends the selection (onSelection) and, when asked, the graph (onGraphData).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class D3GraphCanvas extends JSCanvas {
	private static final long serialVersionUID = 1L;

	/**
	 * A part of the editor with its own menu entries and its own elements in the graph XML.
	 */
	public interface Addon {
		void addToMenu(GraphMenu menu);

		void updateMenu(GraphMenu menu);

		void reset();

		void readXML(Element root);

		String getId();

		Vector<Element> toXML();
	}

	/** the folder of the web application with the graph files of the XML menu */
	public static final String GRAPH_FOLDER = "/dv/graph/xml";

	Logger log = LogConfig.getLogger();
	JSNetworkImage jsim;
	GraphMenu menu;
	LinkedHashMap<String, Addon> addons = new LinkedHashMap<String, Addon>();
	GraphObjects target = GraphObjects.CANVAS;
	boolean keep_transformations = false;
	Integer db_graph_id = null;
	Map<String, String[]> params = new LinkedHashMap<String, String[]>();

	LinkedHashMap<Integer, Pair<Integer, Integer>> selected_nodes = new LinkedHashMap<Integer, Pair<Integer, Integer>>();
	Vector<Integer> selected_edges = new Vector<Integer>();
	GraphObjects selected_type = GraphObjects.CANVAS;
	Integer selected_uid = null, selected_bgimage = null;
	String selected_id = null, selected_label = null;

	public D3GraphCanvas() {
		jsim = newImage();
		addEventListener("onSelection", ev -> setSelection((Map) ev.getData()));
		addEventListener(Events.ON_CREATE, ev -> {
			params = new LinkedHashMap<String, String[]>(Executions.getCurrent().getParameterMap());
			File[] files = new File(getRealpath()).listFiles((dir, name) -> name.endsWith(".xml"));
			for (File f : files == null ? new File[0] : files) {
				menu.addGraph(f);
			}
			push();
		});
		menu = new GraphMenu(this);
		menu.createMenubar();
		menu.createContextMenu();
		menu.createAppMenu();
		new Groups(this);
		new Layers(this);
		new Subgraphs(this);
		new NodeInfos(this);
		new NodeAttachments(this);
		new Context(this);
	}

	JSNetworkImage newImage() {
		JSNetworkImage im = JSNetworkImage.newImage();
		im.setAddons(addons);
		return im;
	}

	public void addAddon(String id, Addon a) {
		addons.put(id, a);
		jsim.setAddons(addons);
		a.addToMenu(menu);
	}

	public JSNetworkImage getJSNetworkImage() {
		return jsim;
	}

	public GraphMenu getMenu() {
		return menu;
	}

	/**
	 * Where the next load goes: CANVAS replaces the graph, LAYER, GROUP and SUBGRAPH add the graph
	 * read as a new layer, group or subgraph.
	 */
	public void setTarget(GraphObjects t) {
		target = t;
	}

	/**
	 * Sends the whole graph to the browser; keep leaves its zoom and pan as they are.
	 */
	void push(boolean keep) {
		jsim.layout();
		callJS("load", jsim.getJSON(), jsim.getProperties(), keep);
	}

	void push() {
		push(keep_transformations);
	}

	public boolean loadXML(Media m) {
		try {
			return loadXML(new ByteArrayInputStream(m.isBinary() ? m.getByteData() : m.getStringData().getBytes("UTF-8")));
		} catch (IOException e) {
			Messagebox.show("cannot read " + m.getName() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Loads a graph by the target; false, with a message, when it is no graph XML.
	 */
	public boolean loadXML(InputStream in) throws IOException {
		ByteArrayInputStream data = new ByteArrayInputStream(IOUtils.toByteArray(in));
		try {
			if (target == GraphObjects.CANVAS) {
				// text that is no graph XML leaves the current graph as it is
				XMLUtils.getRootElement(new InputStreamReader(data, "UTF-8"), "<unknown>");
				data.reset();
				addons.values().forEach(Addon::reset);
				jsim = newImage();
				db_graph_id = null;
				jsim.readNet(data);
				push();
				menu.updateBGimagesList();
				addons.values().forEach(a -> a.updateMenu(menu));
			} else {
				JSNetworkImage add = JSNetworkImage.newImage();
				add.readNet(data);
				Map<String, Node> known = jsim.getNodeMap();
				addNodes((Vector) ObjectGetter.filter((Collection<Node>) add.getNodes(), n -> !known.containsKey(n.getId())));
				known.putAll(jsim.getNodeMap());
				Vector<Edge> edges = new Vector<Edge>();
				for (Edge e : (Collection<Edge>) add.getEdges()) {
					if (jsim.getEdge(known.get(e.from.getId()), known.get(e.to.getId())) != null) {
						continue; // already between these nodes
					}
					Edge ne = new Edge(known.get(e.from.getId()), known.get(e.to.getId()), e.getObject());
					e.copyAttribs(ne);
					ne.undirected = e.undirected;
					edges.add(ne);
				}
				addEdges((Vector) edges);
				selected_nodes.clear();
				for (Node n : (Collection<Node>) add.getNodes()) {
					selected_nodes.put(jsim.getUID(known.get(n.getId())), Pair.create(n.x, n.y));
				}
				if (target == GraphObjects.GROUP) {
					((Groups) addons.get("group")).newGroup("", true);
				} else if (target == GraphObjects.SUBGRAPH) {
					((Subgraphs) addons.get("subgraph")).newSubgraph("", true);
				} else {
					((Layers) addons.get("layer")).newLayer("", true);
				}
				// the next load, such as Edit XML, replaces the graph again
				target = GraphObjects.CANVAS;
			}
			return true;
		} catch (JDOMException e) {
			Messagebox.show("no graph XML: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Loads the graph file in place of the current graph; keep leaves the browser's zoom and pan as
	 * they are.
	 */
	public boolean loadXML(String absPath, boolean keep) {
		keep_transformations = keep;
		target = GraphObjects.CANVAS;
		try (InputStream in = new FileInputStream(absPath)) {
			return loadXML(in);
		} catch (IOException e) {
			Messagebox.show("cannot read " + absPath + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The graph as XML: a whole document for a file, the element alone for editing.
	 */
	public String toXML(boolean forFile) {
		Element e = jsim.getXML();
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		return forFile ? out.outputString(new Document(e)) : out.outputString(e);
	}

	public boolean keepTransformationsOption() {
		return keep_transformations;
	}

	public void keepTransformations(boolean keep) {
		keep_transformations = keep;
		callJS("keepTransformations", keep);
	}

	/**
	 * Asks the browser for its selection; it comes back as onSelection.
	 */
	public void getClientSideSelections() {
		callJS("requestSelection");
	}

	void setSelection(Map data) {
		selected_type = GraphObjects.get((String) data.get("type"));
		selected_nodes.clear();
		for (Map n : (List<Map>) data.get("nodes")) {
			selected_nodes.put(((Number) n.get("uid")).intValue(), Pair.create(((Number) n.get("x")).intValue(), ((Number) n.get("y")).intValue()));
		}
		selected_edges.clear();
		for (Object uid : (List) data.get("links")) {
			selected_edges.add(((Number) uid).intValue());
		}
		selected_uid = data.get("uid") == null ? null : ((Number) data.get("uid")).intValue();
		selected_bgimage = data.get("bgimage") == null ? null : ((Number) data.get("bgimage")).intValue();
		selected_id = (String) data.get("id");
		selected_label = (String) data.get("label");
	}

	@Override
	protected void receiveData(Object data) {
		jsim.sync((JSONObject) data);
	}

	public Map<Integer, Pair<Integer, Integer>> getSelectedNodes() {
		return selected_nodes;
	}

	public Vector<Integer> getSelectedEdges() {
		return selected_edges;
	}

	public GraphObjects getSelectedType() {
		return selected_type;
	}

	/** the uid of the node or edge last clicked */
	public Integer getSelectedNodeUID() {
		return selected_uid;
	}

	public String getSelectedNodeID() {
		return selected_id;
	}

	public String getSelectedNodeLabel() {
		return selected_label;
	}

	/**
	 * The uids of the edges that touch one of the nodes.
	 */
	public Vector<Integer> getNodeConnectedEdges(Collection<Integer> nodeUids) {
		Vector<Integer> res = new Vector<Integer>();
		for (Edge e : (Collection<Edge>) jsim.getEdges()) {
			if (nodeUids.contains(jsim.getUID(e.from)) || nodeUids.contains(jsim.getUID(e.to))) {
				res.add(jsim.getUID(e));
			}
		}
		return res;
	}

	public void removeSelectedNodes() {
		selected_edges = getNodeConnectedEdges(selected_nodes.keySet());
		removeSelectedEdges();
		Vector<Node> nodes = new Vector<Node>();
		selected_nodes.keySet().forEach(uid -> nodes.add(jsim.getNode(uid)));
		jsim.removeNodes(nodes);
		callJS("removeNodes", new Vector<Integer>(selected_nodes.keySet()));
		selected_nodes.clear();
	}

	public void removeSelectedEdges() {
		Vector<Edge> edges = new Vector<Edge>();
		selected_edges.forEach(uid -> edges.add(jsim.getEdge(uid)));
		jsim.removeEdges(edges);
		callJS("removeLinks", new Vector<Integer>(selected_edges));
		selected_edges.clear();
	}

	public <V> void addNodes(Vector<Node<V>> nodes) {
		jsim.addNodes(nodes);
		JSONArray a = new JSONArray();
		nodes.forEach(n -> a.add(jsim.node2jnode(n)));
		callJS("addNodes", a);
	}

	public <V> void updateNodes(Vector<Node<V>> nodes) {
		JSONArray a = new JSONArray();
		nodes.forEach(n -> a.add(jsim.nodeConverter(n, jsim.getUID(n))));
		callJS("updateNodes", a);
	}

	public <V, E> void addEdges(Vector<Edge<V, E>> edges) {
		JSONArray a = new JSONArray();
		edges.forEach(e -> {
			jsim.addEdge(e);
			a.add(jsim.edge2jedge(e));
		});
		callJS("addLinks", a);
	}

	public <V, E> void updateEdges(Vector<Edge<V, E>> edges, Vector<Integer> uids) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < edges.size(); i++) {
			jsim.addEdge(edges.get(i));
			a.add(jsim.edgeCoverter(edges.get(i), uids.get(i)));
		}
		callJS("updateLinks", a);
	}

	public void addBgImage(byte[] data) {
		BackgroundImage bg = jsim.addBackgroundImage(data);
		callJS("addImage", jsim.metaNode2jmetaNode(bg));
	}

	/**
	 * Removes the background image at index; its nodes are free again, and the nodes on the images
	 * after it follow the new indices.
	 */
	public void deleteBgImage(int index) {
		jsim.metaNodes.remove(index);
		for (Node n : (Collection<Node>) jsim.getNodes()) {
			n.setBgfixed(n.getBgfixed() == index ? -1 : n.getBgfixed() > index ? n.getBgfixed() - 1 : n.getBgfixed());
		}
		push(true);
	}

	/**
	 * The selected nodes, or else the nodes inside the background image that was right-clicked.
	 */
	Vector<Node> nodesOnBgImage(MetaNode m) {
		Vector<Node> nodes = new Vector<Node>();
		if (!selected_nodes.isEmpty()) {
			selected_nodes.keySet().forEach(uid -> nodes.add(jsim.getNode(uid)));
			return nodes;
		}
		// the places the browser sent
		for (Node n : (Collection<Node>) jsim.getNodes()) {
			if (m.overlap(n.getLocation())) {
				nodes.add(n);
			}
		}
		return nodes;
	}

	public void fixOnBgImage() {
		if (selected_bgimage == null) {
			Messagebox.show("Right-click a background image first.");
			return;
		}
		MetaNode m = jsim.metaNodes.get(selected_bgimage);
		Vector<Node> nodes = nodesOnBgImage(m);
		nodes.forEach(n -> n.setBgfixed(selected_bgimage));
		jsim.fixNodesToMetaNode(m, nodes);
		updateNodes((Vector) nodes);
	}

	public void releaseFromBgImage() {
		if (selected_bgimage == null) {
			Messagebox.show("Right-click a background image first.");
			return;
		}
		Vector<Node> nodes = nodesOnBgImage(jsim.metaNodes.get(selected_bgimage));
		nodes.forEach(n -> n.setBgfixed(-1));
		updateNodes((Vector) nodes);
	}

	public void zoom(String dir) {
		callJS("zoom", dir);
	}

	public void fitGraphToViewport() {
		callJS("fit");
	}

	/**
	 * An empty graph with the default properties and empty addons.
	 */
	public void resetToDefaults() {
		addons.values().forEach(Addon::reset);
		jsim = newImage();
		selected_nodes.clear();
		selected_edges.clear();
		db_graph_id = null;
		push();
		menu.updateBGimagesList();
	}

	/**
	 * Sends an addon's change (action with its data) to the browser.
	 */
	public void updateClientSideData(String action, JSONObject data) {
		callJS("update", action, data);
	}

	public String getRealpath() {
		return Executions.getCurrent().getDesktop().getWebApp().getRealPath(GRAPH_FOLDER);
	}

	/**
	 * The parameters of the page's address.
	 */
	public Map<String, String[]> getParams() {
		return params;
	}

	/**
	 * The database named by the setting lmu.db.NAME (a JDBC URL, a system property or a context
	 * parameter of the web application); null when there is none or it cannot be reached.
	 */
	public Connection getDB(String name) {
		String url = setting("lmu.db." + name);
		if (url == null) {
			return null;
		}
		try {
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			log.error("database %s: %s", name, e.getMessage());
			return null;
		}
	}

	/** the table prefix of that database, setting lmu.db.NAME.prefix */
	public String getDBPrefix(String name) {
		String p = setting("lmu.db." + name + ".prefix");
		return p == null ? "" : p;
	}

	String setting(String key) {
		String v = System.getProperty(key);
		return v != null || Executions.getCurrent() == null ? v : Executions.getCurrent().getDesktop().getWebApp().getInitParameter(key);
	}

	public Integer getDBGraphID() {
		return db_graph_id;
	}

	public void setDBGraphID(Integer id) {
		db_graph_id = id;
	}
}
