/*
 * Tests the graph canvas by subclassing it so that each call meant for the browser is recorded
 * instead of sent. Each test fires the browser's events by hand and checks the recorded calls and
 * the XML the canvas writes. Most tests start from the example file loaded by example().
 * browserGraph and clickWithGraph replay the round trip in which the canvas asks the browser for
 * its graph with requestGraph and gets it back in an onGraphData event that carries the callback
 * id. A static block installs a ZK web application without a servlet container before any test
 * runs.
 */
package lmu.dv.js;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Test;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Window;

import lmu.dv.graph.Edge;
import lmu.dv.graph.GraphObjects;
import lmu.dv.graph.Groups;
import lmu.dv.graph.JSNetworkImage;
import lmu.dv.graph.Layers;
import lmu.dv.graph.Node;
import lmu.dv.graph.NodeInfos;
import lmu.dv.graph.Subgraphs;
import lmu.utils.Capture;
import lmu.utils.ObjectGetter;

/**
 * The server side of the web editor, with the browser replaced by a record of the calls sent to
 * it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class D3GraphCanvasTest {

	// Canvas whose browser calls are kept in order as {function name, argument array} pairs; last
	// reads them back by name, and fire delivers an event straight to the listeners registered for
	// it.
	static class Recorder extends D3GraphCanvas {
		private static final long serialVersionUID = 1L;
		/**
		 * Index 0 of each entry is the function name and index 1 the Object[] of its arguments.
		 */
		Vector<Object[]> calls = new Vector<>();

		@Override
		protected void callJS(String function, Object... args) {
			// The varargs array is stored as passed, so last hands back exactly the arguments the
			// canvas used.
			calls.add(new Object[] { function, args });
		}

		/**
		 * Walks backwards so that a function called several times yields its newest arguments. It
		 * returns null if the function was never called, so an indexed access such as
		 * last("requestGraph")[0] then throws NullPointerException.
		 */
		Object[] last(String function) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (calls.get(i)[0].equals(function)) {
					return (Object[]) calls.get(i)[1];
				}
			}
			return null;
		}

		/**
		 * Each listener runs synchronously, in this thread, with an Event that targets this canvas
		 * and carries data; ZK's event queue is bypassed, and an event with no listeners does
		 * nothing.
		 */
		void fire(String event, Object data) throws Exception {
			for (EventListener l : getEventListeners(event)) {
				l.onEvent(new Event(event, this, data));
			}
		}
	}

	/** a web application without a server, which ZK's component queries need */
	public static class NoServer extends org.zkoss.zk.ui.WebApps {
		static {
			// The proxy context returns 3 from every int method, false from every boolean method
			// and an empty enumeration from methods whose name ends in "Names"; all other methods
			// return null.
			javax.servlet.ServletContext ctx = (javax.servlet.ServletContext) java.lang.reflect.Proxy.newProxyInstance(NoServer.class.getClassLoader(),
					new Class[] { javax.servlet.ServletContext.class }, (p, m, args) -> m.getReturnType() == int.class ? 3
							: m.getReturnType() == boolean.class ? false : m.getName().endsWith("Names") ? java.util.Collections.emptyEnumeration() : null);
			// The app is initialised with the proxy context and a fresh Configuration, then stored
			// in the inherited static _wapp so ZK treats it as the running web application.
			org.zkoss.zk.ui.http.SimpleWebApp w = new org.zkoss.zk.ui.http.SimpleWebApp();
			((org.zkoss.zk.ui.sys.WebAppCtrl) w).init(ctx, new org.zkoss.zk.ui.util.Configuration());
			_wapp = w;
		}
	}

	static {
		// Creating an instance forces NoServer's static initialiser to run; ZkComponentsTest does
		// the same, and only the first class to load it does the setup.
		new NoServer();
	}

	// The path is relative to the working directory, so tests must run from the project root;
	// anything printed while loading is captured and dropped, and loadXML must report success.
	static Recorder example() throws Exception {
		Recorder c = new Recorder();
		Capture.output(() -> assertTrue(c.loadXML(new FileInputStream("src/main/webapp/dv/graph/xml/example.xml"))));
		return c;
	}

	/** the graph as the browser sends it back, built from what the server sends */
	static JSONObject browserGraph(Recorder c) {
		// Starts from the JSON the server sends, then copies every link and adds from, to and bold
		// taken from source, target and weight, while keeping the original keys; the rebuilt list
		// replaces links in the returned object.
		JSONObject graph = c.getJSNetworkImage().getJSON();
		JSONArray links = new JSONArray();
		for (Object o : (List) graph.get("links")) {
			JSONObject lo = (JSONObject) o, ln = new JSONObject();
			ln.putAll(lo);
			ln.put("from", lo.get("source"));
			ln.put("to", lo.get("target"));
			ln.put("bold", lo.get("weight"));
			links.add(ln);
		}
		graph.put("links", links);
		return graph;
	}

	// Matches with equals against an Integer, so node uids stored as any other number type would
	// not be found.
	static JSONObject node(JSONObject graph, int uid) {
		return (JSONObject) ObjectGetter.filterOne((List<Object>) graph.get("nodes"), n -> ((JSONObject) n).get("uid").equals(uid));
	}

	/** a menu entry that asks the browser for its graph, answered with graph */
	static void clickWithGraph(Recorder c, String event, JSONObject graph) throws Exception {
		((EventListener) c.getMenu().getEvent(event)).onEvent(new Event("onClick"));
		// The menu click makes the canvas call requestGraph with a callback id as its first
		// argument; the answer is then sent as the list [graph, id], the same shape the browser
		// uses.
		c.fire("onGraphData", Arrays.asList(graph, c.last("requestGraph")[0]));
	}

	// Builds an onSelection payload. Each selected node gets x = 10 * uid and y = 20, so uid 1 is
	// placed at x 10, which editingTheSelection checks through getSelectedNodes().get(1).first;
	// links are listed by uid only.
	static Map selection(String type, Integer uid, int[] nodes, int[] links) {
		HashMap m = new HashMap();
		m.put("type", type);
		m.put("uid", uid);
		JSONArray n = new JSONArray();
		for (int u : nodes) {
			HashMap p = new HashMap();
			p.put("uid", u);
			p.put("x", 10 * u);
			p.put("y", 20);
			n.add(p);
		}
		m.put("nodes", n);
		JSONArray l = new JSONArray();
		for (int u : links) {
			l.add(u);
		}
		m.put("links", l);
		return m;
	}

	@Test
	public void menusAndAddonsAreBuilt() {
		Recorder c = new Recorder();
		// The top menus must appear in exactly this order.
		assertEquals(Arrays.asList("File", "View", "Edit", "Settings", "XML", "Groups", "Layers", "Subgraphs"),
				ObjectGetter.map(c.getMenu().getTopMenu().getChildren(), m -> ((org.zkoss.zul.Menu) m).getLabel()));
		for (String id : new String[] { "canvasContextMenu", "nodeContextMenu", "edgeContextMenu", "bgimageContextMenu" }) {
			assertNotNull(id, c.getMenu().query("#" + id));
		}
		// The keys are compared as a list, so this depends on the addon map's iteration order.
		assertEquals(Arrays.asList("group", "layer", "subgraph", "nodeinfos", "attachments", "graphcontext"), new Vector<>(c.addons.keySet()));
		// With lmu.db.brainbook unset, no database is returned; setting it to an in-memory H2 URL
		// makes getDB return one, while no graph id exists yet.
		assertNull(c.getDB("brainbook"));
		System.setProperty("lmu.db.brainbook", "jdbc:h2:mem:attachments");
		try {
			assertNotNull(c.getDB("brainbook"));
			assertNull(c.getDBGraphID());
		} finally {
			// The property is cleared even when an assertion fails, so later tests again see no
			// database.
			System.clearProperty("lmu.db.brainbook");
		}
	}

	@Test
	public void loadSendsTheGraphAndSaveKeepsEverything() throws Exception {
		Recorder c = example();
		// The first argument of load is the graph JSON; the example has 4 nodes and 4 links.
		JSONObject graph = (JSONObject) c.last("load")[0];
		assertEquals(4, ((List) graph.get("nodes")).size());
		assertEquals(4, ((List) graph.get("links")).size());
		String xml = c.toXML(true);
		assertTrue(xml, xml.startsWith("<?xml"));
		// Group members are saved as node ids joined by '|'.
		assertTrue(xml, xml.contains("<group id=\"0\" label=\"p53 targets\" nodes=\"3|4\""));
		assertTrue(xml, xml.contains("<graphcontext organism=\"human|mouse\""));
		assertTrue(xml, xml.contains("label=\"activates\""));
	}

	@Test
	public void browserGraphIsSyncedBeforeTheHandler() throws Exception {
		Recorder c = example();
		Object[][] got = new Object[1][];
		// The listener first asks the browser for its graph and passes params to the handler only
		// after onGraphData arrives.
		EventListener<Event> l = c.registerDataEventListener((ev, params) -> got[0] = params);
		l.onEvent(new Event("onClick"));
		int cbid = (Integer) c.last("requestGraph")[0];
		JSONObject sync = browserGraph(c);
		JSONObject node = (JSONObject) ((List) sync.get("nodes")).get(0);
		node.put("x", 999);
		node.put("label", "moved");
		// The browser answers with node 0 moved and relabelled; the handler's params carry the
		// callback id at index 1.
		c.fire("onGraphData", Arrays.asList(sync, cbid));
		assertEquals(cbid, got[0][1]);
		// The edits reached the server model before the handler ran: the label changed and the
		// saved XML holds x="999".
		Node n = c.getJSNetworkImage().getNode((Integer) node.get("uid"));
		assertEquals("moved", n.getLabel());
		assertTrue(c.toXML(false).contains("x=\"999\""));
	}

	@Test
	public void editingTheSelection() throws Exception {
		Recorder c = example();
		c.fire("onSelection", selection("node", 1, new int[] { 1 }, new int[0]));
		assertEquals(GraphObjects.NODE, c.getSelectedType());
		assertEquals(Integer.valueOf(10), c.getSelectedNodes().get(1).first);
		// All 4 edges of the example touch node 1, so removing it leaves 3 nodes and no edges, and
		// the browser is told to remove 1 node and 4 links.
		assertEquals(4, c.getNodeConnectedEdges(Arrays.asList(1)).size());
		c.removeSelectedNodes();
		assertEquals(3, c.getJSNetworkImage().getNodes().size());
		assertEquals(0, c.getJSNetworkImage().getEdges().size());
		assertEquals(1, ((List) c.last("removeNodes")[0]).size());
		assertEquals(4, ((List) c.last("removeLinks")[0]).size());

		// The new node gets a fresh element; the edge links it to the node whose id is "2", which
		// is looked up through the id map.
		Node added = new Node("new", new Element("node"));
		c.addNodes(new Vector<>(Arrays.asList(added)));
		assertEquals(4, c.getJSNetworkImage().getNodes().size());
		Edge e = new Edge(added, (Node) c.getJSNetworkImage().getNodeMap().get("2"), new Element("edge"));
		c.addEdges(new Vector<>(Arrays.asList(e)));
		assertEquals(1, c.getJSNetworkImage().getEdges().size());
		// Of these calls, only the zoom argument and the keep-transformations flag are checked.
		c.zoom("+");
		c.fitGraphToViewport();
		c.keepTransformations(true);
		assertEquals("+", c.last("zoom")[0]);
		assertTrue(c.keepTransformationsOption());
		// Resetting empties the graph.
		c.resetToDefaults();
		assertEquals(0, c.getJSNetworkImage().getNodes().size());
	}

	@Test
	public void addonsKeepTheirXml() throws Exception {
		Recorder c = example();
		// Nodes 1 and 2 are selected, so the new group and layer both hold nodes 1|2.
		c.fire("onSelection", selection("node", 1, new int[] { 1, 2 }, new int[0]));
		Groups g = (Groups) c.addons.get("group");
		g.newGroup("pair", true);
		Layers l = (Layers) c.addons.get("layer");
		l.newLayer("top", true);
		assertEquals("new_layer", c.last("update")[0]);
		NodeInfos ni = (NodeInfos) c.addons.get("nodeinfos");
		// The value is read back as a list split on ';', so "db1;db2" gives [db1, db2].
		ni.getNodeInfo(1).alterInfo(null, "source", "db1;db2");
		// the key id names the node and is not taken; a value of separators only holds no value
		ni.getNodeInfo(1).alterInfo(null, "id", "x");
		ni.getNodeInfo(1).alterInfo(null, "empty", ";");
		// a hidden group, a hidden layer with links below a second one
		g.getGroupAtPos(g.getGroups().size() - 1).setShow(false);
		l.getLayer(0).setShow(false);
		l.newLayer("second", false);
		String xml = c.toXML(true);
		g.getGroupAtPos(g.getGroups().size() - 1).setShow(true);
		assertTrue(xml, xml.contains("label=\"pair\" nodes=\"1|2\""));
		assertTrue(xml, xml.contains("<layer id=\"0\" label=\"top\" nodes=\"1|2\""));
		assertTrue(xml, xml.contains("<nodeinfos id=\"1\" source=\"db1;db2\""));

		Recorder back = new Recorder();
		Capture.output(() -> back.loadXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		// Two groups (the example's group plus "pair") and two layers come back from the reload.
		assertEquals(2, ((Groups) back.addons.get("group")).getGroups().size());
		assertEquals(2, ((Layers) back.addons.get("layer")).getLayers().size());
		assertEquals(Arrays.asList("db1", "db2"), ((NodeInfos) back.addons.get("nodeinfos")).getNodeInfo(1).getValues("source"));
		assertTrue(back.toXML(false).contains("<graphcontext organism=\"human|mouse\""));
		Layers bl = (Layers) back.addons.get("layer");
		// In position order, the layer added later comes before "top".
		assertEquals(Arrays.asList("second", "top"), Arrays.asList(bl.getLayerAtPos(0).getLabel(), bl.getLayerAtPos(1).getLabel()));
		assertFalse(bl.getLayer(0).isShow());
		// The hidden layer keeps its list of links through the save and reload, and that list is
		// not empty.
		assertEquals(l.getLayer(0).getData().get("links"), bl.getLayer(0).getData().get("links"));
		assertFalse(((List) bl.getLayer(0).getData().get("links")).isEmpty());
		Groups bg = (Groups) back.addons.get("group");
		assertFalse(bg.getGroupAtPos(bg.getGroups().size() - 1).isShow(GraphObjects.GROUP));
		// A value made only of separators reads back as the empty string.
		assertEquals("", ((NodeInfos) back.addons.get("nodeinfos")).getNodeInfo(1).getValues("empty", ";"));
		// a layer without a label gets a name
		Recorder unnamed = new Recorder();
		// With its label removed from the XML, layer 0 is named "new layer (0)".
		Capture.output(() -> unnamed.loadXML(new ByteArrayInputStream(xml.replace(" label=\"top\"", "").getBytes("UTF-8"))));
		assertEquals("new layer (0)", ((Layers) unnamed.addons.get("layer")).getLayer(0).getLabel());
		// the subgraph made active comes first
		Subgraphs sg = (Subgraphs) c.addons.get("subgraph");
		sg.newSubgraph("a", false);
		sg.newSubgraph("b", false);
		// Position 1 holds "a", the subgraph created first.
		sg.setActiveSubgraph(sg.getSubgraphAtPos(1).getId());
		assertEquals("a", sg.getActiveSubgraph().getLabel());

		// Hiding group 0, which holds nodes 3|4, sends an update whose second argument lists those
		// nodes under nodes2hide.
		g.toggleGroup(0, false, GraphObjects.GROUP);
		JSONObject vis = (JSONObject) c.last("update")[1];
		assertEquals(Arrays.asList(3, 4), new Vector<>((List) vis.get("nodes2hide")));
	}

	@Test
	public void loadAsLayerAddsTheNodes() throws Exception {
		Recorder c = example();
		// The target applies to the next load: node 1 already exists and node 9 is new, giving 5
		// nodes, and the edge 9→1 gives 5 edges and one new layer.
		c.setTarget(GraphObjects.LAYER);
		String extra = "<graphviewer><node id=\"1\"/><node id=\"9\" label=\"extra\" x=\"5\" y=\"5\"/><edge from=\"9\" to=\"1\" dir=\"true\"/></graphviewer>";
		Capture.output(() -> assertTrue(c.loadXML(new ByteArrayInputStream(extra.getBytes()))));
		assertEquals(5, c.getJSNetworkImage().getNodes().size());
		assertEquals(5, c.getJSNetworkImage().getEdges().size());
		assertEquals(1, ((Layers) c.addons.get("layer")).getLayers().size());
		assertEquals("new_layer", c.last("update")[0]);
		// the same file again adds no edge that is there already
		c.setTarget(GraphObjects.LAYER);
		Capture.output(() -> c.loadXML(new ByteArrayInputStream(extra.getBytes())));
		assertEquals(5, c.getJSNetworkImage().getEdges().size());
		// as a subgraph it forms a subgraph
		c.setTarget(GraphObjects.SUBGRAPH);
		Capture.output(() -> c.loadXML(new ByteArrayInputStream(extra.getBytes())));
		assertEquals(1, ((Subgraphs) c.addons.get("subgraph")).getSubgraphs().size());
		// Two layers exist at this point.
		assertEquals(2, ((Layers) c.addons.get("layer")).getLayers().size());
		// the next load, as from Edit XML, replaces the graph
		Capture.output(() -> c.loadXML(new ByteArrayInputStream(extra.getBytes())));
		assertEquals(2, c.getJSNetworkImage().getNodes().size());
	}

	@Test
	public void newEntriesGetUnusedIds() throws Exception {
		Recorder c = example();
		Groups g = (Groups) c.addons.get("group");
		Layers l = (Layers) c.addons.get("layer");
		Subgraphs s = (Subgraphs) c.addons.get("subgraph");
		// The example's one group plus three new entries gives 4 groups, 3 layers and 3 subgraphs;
		// after one of each is removed and one is added, the counts are the same.
		for (String label : new String[] { "a", "b", "c" }) {
			g.newGroup(label, false);
			l.newLayer(label, false);
			s.newSubgraph(label, false);
		}
		g.removeGroup(2);
		l.removeLayer(1);
		s.removeSubgraph(1);
		g.newGroup("late", false);
		l.newLayer("late", false);
		s.newSubgraph("late", false);
		assertEquals(4, g.getGroups().size());
		assertEquals(3, l.getLayers().size());
		assertEquals(3, s.getSubgraphs().size());
		// The last update carries id 3, which is past the three ids handed out before, instead of
		// the removed entry's id.
		assertEquals(3, ((JSONObject) c.last("update")[1]).get("id"));
	}

	/** a dialog is built and appended, then ZK does not make it modal outside a page */
	static Window dialog(Component top, EventListener l, Component target) throws Exception {
		// The listener appends the dialog to top before making it modal, so the dialog can be
		// returned as the last child even after the exception.
		try {
			l.onEvent(new Event("onClick", target));
		} catch (org.zkoss.zk.ui.SuspendNotAllowedException noPage) {
		}
		return (Window) top.getLastChild();
	}

	@Test
	public void layersAndSubgraphsDuplicateWithTheirNodes() throws Exception {
		Recorder c = example();
		// The canvas is put into a Div so that dialogs have a parent to attach to.
		org.zkoss.zul.Div top = new org.zkoss.zul.Div();
		top.appendChild(c);
		c.fire("onSelection", selection("node", 1, new int[] { 1, 2 }, new int[0]));
		((Layers) c.addons.get("layer")).newLayer("top", true);
		((Subgraphs) c.addons.get("subgraph")).newSubgraph("sub", true);
		for (String show : new String[] { "showLayers", "showSubgraphs" }) {
			Listbox list = (Listbox) dialog(top, c.getMenu().getEvent(show), null).query("listbox");
			// The second child of the first row is its duplicate control; clicking it may open a
			// dialog of its own, so the click also goes through dialog().
			Component duplicate = list.getItems().get(0).getChildren().get(1);
			dialog(top, (EventListener) duplicate.getEventListeners("onClick").iterator().next(), duplicate);
		}
		String xml = c.toXML(false);
		// Each copy gets id 1, the label with " (duplicate)" added, and the same nodes 1|2.
		assertTrue(xml, xml.contains("<layer id=\"1\" label=\"top (duplicate)\" nodes=\"1|2\""));
		assertTrue(xml, xml.contains("<subgraph id=\"1\" label=\"sub (duplicate)\" nodes=\"1|2\""));
		// the browser learns the nodes of each, to show and hide them
		assertEquals(Arrays.asList(1, 2), ((JSONObject) ((JSONObject) c.last("update")[1]).get("data")).get("nodes"));
		// a duplicated group's row carries the new group's id, which a drag of the row reads
		Listbox groups = (Listbox) dialog(top, c.getMenu().getEvent("showGroups"), null).query("listbox");
		Component dup = groups.getItems().get(0).getChildren().get(1);
		((EventListener) dup.getEventListeners("onClick").iterator().next()).onEvent(new Event("onClick", dup));
		// dragged in front of the first group, it is saved first
		org.zkoss.zul.Listitem copy = groups.getItems().get(groups.getItems().size() - 1);
		((EventListener) copy.getEventListeners("onDrop").iterator().next()).onEvent(new org.zkoss.zk.ui.event.DropEvent("onDrop", groups.getItems().get(0), copy, 0, 0, 0, 0, 0));
		// After the copy is dropped onto the first row, the duplicate's label appears in the XML
		// before the original's.
		String order = c.toXML(false);
		assertTrue(order, order.indexOf("p53 targets (duplicate)") < order.indexOf("\"p53 targets\""));
	}

	@Test
	public void nodeInfosFollowNamedNodes() throws Exception {
		Recorder c = new Recorder();
		// The node ids are names rather than numbers, so the node info is saved under the id "b"
		// and is found again after reload by looking up the uid for "b".
		Capture.output(() -> c.loadXML(new ByteArrayInputStream("<graphviewer><node id=\"a\"/><node id=\"b\"/></graphviewer>".getBytes())));
		((NodeInfos) c.addons.get("nodeinfos")).getNodeInfo(c.getJSNetworkImage().getNodeUID("b")).alterInfo(null, "source", "db1");
		String xml = c.toXML(true);
		assertTrue(xml, xml.contains("<nodeinfos id=\"b\" source=\"db1\""));
		Recorder back = new Recorder();
		Capture.output(() -> back.loadXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		assertEquals(Arrays.asList("db1"), ((NodeInfos) back.addons.get("nodeinfos")).getNodeInfo(back.getJSNetworkImage().getNodeUID("b")).getValues("source"));
	}

	@Test
	public void failedLoadKeepsTheGraph() throws Exception {
		Recorder c = example();
		JSNetworkImage before = c.getJSNetworkImage();
		try {
			// "no graph" is not XML; the error path opens a message box, which throws without a
			// page.
			c.loadXML(new ByteArrayInputStream("no graph".getBytes()));
		} catch (RuntimeException noPage) {
			// the message box needs a page
		}
		// The same image object and the example's single group are still in place.
		assertSame(before, c.getJSNetworkImage());
		assertEquals(1, ((Groups) c.addons.get("group")).getGroups().size());
	}

	@Test
	public void changedEdgeIsSavedUnderItsUid() throws Exception {
		Recorder c = example();
		JSNetworkImage im = c.getJSNetworkImage();
		// The edge 1→4 is re-pointed to start at node 3 and relabelled, then updated under its old
		// uid.
		Edge e = im.getEdge(im.getNode(1), im.getNode(4));
		int uid = im.getUID(e);
		e.from = im.getNode(3);
		e.setLabel("new-link");
		c.updateEdges(new Vector<>(Arrays.asList(e)), new Vector<>(Arrays.asList(uid)));
		String xml = c.toXML(false);
		assertTrue(xml, xml.matches("(?s).*<edge from=\"3\" to=\"4\"[^>]* label=\"new-link\".*"));
		// The uid stays the same, and removing node 3 takes the re-pointed edge with it, leaving 2
		// of the 4 edges.
		assertEquals(Integer.valueOf(uid), im.getUID(e));
		c.fire("onSelection", selection("node", 3, new int[] { 3 }, new int[0]));
		c.removeSelectedNodes();
		assertEquals(2, im.getEdges().size());
	}

	@Test
	public void backgroundImagesTakeTheBrowsersPlaces() throws Exception {
		Recorder c = example();
		// Two identical white 100×100 images are added, at image indexes 0 and 1.
		byte[] png = lmu.dv.graph.BackgroundImage.toBytes(lmu.utils.ImageUtils.getWhiteImage(100, 100));
		c.addBgImage(png);
		c.addBgImage(png);
		// the second image moved in the browser, node 2 dragged onto the first
		JSONObject graph = browserGraph(c);
		((JSONObject) ((List) graph.get("images")).get(1)).put("x", 333);
		node(graph, 2).put("x", 50);
		node(graph, 2).put("y", 60);
		// A bgimage selection names the image by its index, here 0, instead of by a uid.
		Map sel = selection("bgimage", null, new int[0], new int[0]);
		sel.put("bgimage", 0);
		c.fire("onSelection", sel);
		clickWithGraph(c, "fixOnBgImage", graph);
		// The browser is sent node 2 with the x it had in the browser, and image index 0 is stored
		// as the node's bgfixed value.
		JSONObject sent = (JSONObject) ((List) c.last("updateNodes")[0]).get(0);
		assertEquals(2, sent.get("uid"));
		assertEquals(50, sent.get("x"));
		assertEquals(0, c.getJSNetworkImage().getNode(2).getBgfixed());
		String xml = c.toXML(false);
		// The images are saved in order, each with the x the browser reported: 0 and then 333.
		assertTrue(xml, xml.matches("(?s).*<bgimage x=\"0\".*<bgimage x=\"333\".*"));
	}
}
