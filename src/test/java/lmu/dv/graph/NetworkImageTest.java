/*
 * Runs the graph classes end to end against the example files, writing into temporary folders. The
 * tests read a workflow, export it to HTML and images, and save its layout back. They check that
 * nested workflows get their own pages and that a bad reference stops the read with a message.
 * They read, move, render and round-trip sets with their background boxes through XML. Three tests
 * drive the editor with synthetic mouse events and are skipped when no display is present.
 */
package lmu.dv.graph;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.Capture;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.XMLUtils;

public class NetworkImageTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so exported files never mix
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static {
		// MouseEvent's class is set up before any window gets X events: set up on the event thread
		// while the toolkit delivers a crossing event, the two threads wait for each other.
		java.awt.event.MouseEvent.getMouseModifiersText(0);
	}

	@Test
	public void workflowImageExportAndLayout() throws Exception {
		File xml = new File(tmp.getRoot(), "workflow.xml");
		// The example is copied so that saveLayout writes into the copy and the file under
		// examples stays unchanged.
		Files.copy(new File("examples/workflow.xml").toPath(), xml.toPath());
		Workflow w = new Workflow(xml, tmp.getRoot());
		Capture.output(() -> {
			NetworkImage im = w.getIN();
			// The example has five nodes and four edges. The next check requires exactly two of
			// the nodes to be drawn as boxes.
			assertEquals(5, im.getNodes().size());
			assertEquals(4, im.getEdges().size());
			assertTrue(ObjectGetter.filter(((Vector<Node>) ObjectGetter.toVector(im.getNodes())), n -> n.getShape() == Node.NodeShape.BOX).size() == 2);
			// a node dragged past the first drawing
			im.getLayout().setLocation(im.getNodeMap().get("0"), new java.awt.geom.Point2D.Double(1500, 1200));
			// The export runs after node "0" has been moved to (1500, 1200); the PNG size check
			// below relies on this.
			w.exportHtml();
			// Writes the layout into the copied XML. The checks on each trans x and on the nested
			// y read that file afterwards.
			w.saveLayout();
			// each rendering paints the prerenderer once
			int[] painted = { 0 };
			// The counter sits in an array so that the lambda can change it.
			im.setPrerenderer(g -> painted[0]++);
			im.render();
			im.render();
			assertEquals(2, painted[0]);
		});
		String index = new String(Files.readAllBytes(new File(tmp.getRoot(), "index.html").toPath()));
		// index.html lists work per person. anna has 2 of 5 hours done, which is 40%. carl has 2.5
		// of 5, which is 50%.
		assertTrue(index, index.contains("<li><b>anna</b> work: 5.00 h , done: 2.00 (40.00%)</li>"));
		assertTrue(index, index.contains("<li><b>carl</b> work: 5.00 h , done: 2.50 (50.00%)</li>"));
		// The image map must hold a rectangle linking to the page tn00004..html. Its coordinates
		// may be negative.
		assertTrue(index, index.matches("(?s).*<area shape=\"rect\" coords=\"[-\\d,]+\" href=\"tn00004..html\"/>.*"));
		// Each file must exist and have content; File.length gives 0 for a file that is missing.
		for (String f : new String[] { "main.png", "tn00004..html", "tn00004.png" }) {
			assertTrue(f, new File(tmp.getRoot(), f).length() > 0);
		}
		java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new File(tmp.getRoot(), "main.png"));
		// The image must be wider than 1500 and taller than 1200, so that it reaches the moved
		// node.
		assertTrue(png.getWidth() > 1500 && png.getHeight() > 1200);
		Element root = XMLUtils.getRootElement(xml);
		for (Element t : XMLUtils.getChildren(root, "trans")) {
			// After saveLayout, every top-level trans must have an x of at least 100.
			assertTrue(XMLUtils.getIntAttrib(t, "x") >= 100);
		}
		// The second transition holds a sub-workflow whose own transition must also get a saved y.
		assertNotNull(XMLUtils.getChildren(root, "trans").get(1).getChild("workflow").getChild("trans").getAttribute("y"));
	}

	@Test
	public void nestedSubWorkflowsGetTheirOwnPages() throws Exception {
		// An empty temporary file, then filled with three workflows, each inside a transition of
		// the one before.
		File xml = tmp.newFile();
		Files.write(xml.toPath(), ("<workflow><trans id=\"t\" label=\"t\"><workflow><trans id=\"s\" label=\"s\"><workflow><trans id=\"u\" label=\"u\"/>"
				+ "</workflow></trans></workflow></trans></workflow>").getBytes());
		Capture.output(() -> new Workflow(xml, tmp.getRoot()).exportHtml());
		String outer = new String(Files.readAllBytes(new File(tmp.getRoot(), "tn00000..html").toPath()));
		// The page of transition t must link to the page of its nested transition, whose name
		// joins both prefixes.
		assertTrue(outer, outer.contains("href=\"tn00000.tn00000..html\""));
		// The innermost workflow must also get its own image.
		assertTrue(new File(tmp.getRoot(), "tn00000.tn00000.png").length() > 0);
	}

	@Test
	public void editingDragCreatesAnEdge() throws Exception {
		// On a machine without a display the test is skipped rather than failed.
		Assume.assumeFalse("the editor needs a display", GraphicsEnvironment.isHeadless());
		NetworkImage<Element, Element> im = NetworkImage.newImage();
		Capture.output(() -> im.readNet(XMLUtils.getRootElement(new File("examples/sets.xml")), false));
		im.layout();
		// Opening the editor sets up the viewer im.vv and the graph mouse that the events below go
		// to.
		im.getGEditor(null, null, false);
		MouseListener ml = (MouseListener) im.vv.getGraphMouse();
		ml.setMode(edu.uci.ics.jung.visualization.control.ModalGraphMouse.Mode.EDITING);
		Node b = im.getNodeMap().get("b"), d = im.getNodeMap().get("d");
		// Layout coordinates are passed through the viewer's transformers to get screen
		// coordinates, so the events land on the drawn nodes.
		java.awt.geom.Point2D pb = im.vv.getRenderContext().getMultiLayerTransformer().transform(im.getLayout().transform(b));
		java.awt.geom.Point2D pd = im.vv.getRenderContext().getMultiLayerTransformer().transform(im.getLayout().transform(d));
		int mask = java.awt.event.InputEvent.BUTTON1_MASK;
		// A press on b, then a drag and release on d, in editing mode must add an edge from b to
		// d.
		ml.mousePressed(new MouseEvent(im.vv, MouseEvent.MOUSE_PRESSED, 0, mask, (int) pb.getX(), (int) pb.getY(), 1, false, MouseEvent.BUTTON1));
		ml.mouseDragged(new MouseEvent(im.vv, MouseEvent.MOUSE_DRAGGED, 0, mask, (int) pd.getX(), (int) pd.getY(), 1, false, MouseEvent.BUTTON1));
		ml.mouseReleased(new MouseEvent(im.vv, MouseEvent.MOUSE_RELEASED, 0, mask, (int) pd.getX(), (int) pd.getY(), 1, false, MouseEvent.BUTTON1));
		assertNotNull(im.getGraph().findEdge(b, d));
		// the vertices that the editor makes, on either path, are new nodes and move none
		Node zero = new Node("0");
		// Node "0" is placed at (7, 9) before the editor-made vertices are added, so the check at
		// the end can see whether they disturbed it.
		java.awt.geom.Point2D at = new java.awt.geom.Point2D.Double(7, 9);
		im.getGraph().addVertex(zero);
		im.getLayout().setLocation(zero, at);
		for (Node v : new Node[] { new MouseListener.EditorVertexFactory().create(), new MouseListener.EditorVertexFactory().create() }) {
			// addVertex gives false for a vertex the graph already holds, so each created vertex
			// must differ from "0" and from the other one.
			assertTrue(im.getGraph().addVertex(v));
			im.getLayout().setLocation(v, new java.awt.geom.Point2D.Double(300, 300));
		}
		// Node "0" must still be at (7, 9) after both new vertices were placed at (300, 300).
		assertEquals(at, im.getLayout().transform(zero));
	}

	@Test
	public void doubleClickOpensTheSubWorkflow() throws Exception {
		Assume.assumeFalse("the editor needs a display", GraphicsEnvironment.isHeadless());
		Workflow w = new Workflow(new File("examples/workflow.xml"), tmp.getRoot());
		javax.swing.JFrame main = w.getEditor(false);
		// The transition is found by its label, and the double click goes to its position on
		// screen.
		Node t2 = ObjectGetter.filterOne((java.util.Collection<Node>) w.im.getNodes(), n -> n.getLabel().contains("analyse"));
		java.awt.geom.Point2D p = w.im.vv.getRenderContext().getMultiLayerTransformer().transform(w.im.getLayout().transform(t2));
		// invokeAndWait runs the dispatch on the event thread and waits for it, so any frame the
		// click opens already exists when the checks run.
		javax.swing.SwingUtilities.invokeAndWait(() -> w.im.vv.dispatchEvent(
				new MouseEvent(w.im.vv, MouseEvent.MOUSE_CLICKED, 0, 0, (int) p.getX(), (int) p.getY(), 2, false, MouseEvent.BUTTON1)));
		// The main editor must keep its title, and exactly one visible frame must show the
		// sub-workflow.
		assertEquals("main workflow", main.getTitle());
		assertTrue(ObjectGetter.filteredSize(Arrays.asList(java.awt.Frame.getFrames()),
				f -> f.isVisible() && f.getTitle().startsWith("workflow of transition: analyse")) == 1);
	}

	@Test
	public void badReferenceStopsWithMessage() throws Exception {
		File xml = tmp.newFile();
		// Input i of t1 refers to t9.x, but no transition t9 exists.
		Files.write(xml.toPath(), "<w><trans id=\"t1\"><input id=\"i\" ref=\"t9.x\"/></trans></w>".getBytes());
		try {
			Capture.output(() -> new Workflow(xml, tmp.getRoot()));
			// Reached only if reading the workflow accepts the bad reference.
			fail();
		} catch (FRuntimeException e) {
			// The message must name the reference, the missing id and the ids that do exist.
			assertEquals("invalid reference: t9.x cannot find transition id: t9 got: [t1]", e.getMessage());
		}
	}

	@Test
	public void setsSitOnTheirBackgroundImages() throws Exception {
		SetNetworkImage<String, String> sn = new SetNetworkImage<>();
		sn.setFactories(new CopyNodeFactory(), new CopyEdgeFactory());
		Capture.output(() -> sn.readNet(XMLUtils.getRootElement(new File("examples/sets.xml")), "gene"));
		// sets.xml gives two set boxes, and the second one holds nodes d and e.
		assertEquals(2, sn.metaNodes.size());
		MetaNode second = sn.metaNodes.get(1);
		assertEquals(Arrays.asList("d", "e"), ObjectGetter.toSortedVector(ObjectGetter.map(sn.fixedNodes.getKeys(second), n -> n.id), true));
		// The second box must lie entirely below the first.
		assertTrue(second.y > sn.metaNodes.get(0).y + sn.metaNodes.get(0).height);
		Node<String> d = sn.getNodeMap().get("d");
		int x = sn.getLayoutPosition(d).first, y = sn.getLayoutPosition(d).second;
		// Moving the box by (30, 5) must move each of its fixed nodes by the same amount.
		second.setX(second.x + 30);
		second.setY(second.y + 5);
		assertEquals(Integer.valueOf(x + 30), sn.getLayoutPosition(d).first);
		assertEquals(Integer.valueOf(y + 5), sn.getLayoutPosition(d).second);
		java.awt.image.BufferedImage box = (java.awt.image.BufferedImage) BackgroundImage.toImage(second.getData());
		// The pixel at the left edge, halfway down, must have a blue channel below 200, so it is
		// not white.
		assertTrue(Integer.toHexString(box.getRGB(0, box.getHeight() / 2)), (box.getRGB(0, box.getHeight() / 2) & 0xff) < 200);
		// a box around nodes takes the place it is given
		MetaNode around = new MetaNode(sn, 50, 60, Arrays.asList(d));
		assertEquals(60, around.y);
		try {
			// Three bytes cannot be an image, and the error must state the length.
			BackgroundImage.toImage(new byte[] { 1, 2, 3 });
			fail();
		} catch (BackgroundImage.ImageConversionException e) {
			assertTrue(e.getMessage().contains("3 bytes"));
		}
	}

	@Test
	public void graphFileRoundTrip() throws Exception {
		NetworkImage<Element, Element> im = NetworkImage.newImage();
		Capture.output(() -> im.readNet(XMLUtils.getRootElement(new File("examples/sets.xml")), false));
		// A 40 by 30 white background at (5, 6), with node c fixed to it, is carried through the
		// XML.
		im.metaNodes.add(new BackgroundImage(im, lmu.utils.ImageUtils.getWhiteImage(40, 30), 5, 6));
		im.fixNodesToMetaNode(im.metaNodes.get(0), Arrays.asList(im.getNodeMap().get("c")));
		im.layout();
		im.getNodeMap().get("b").setStroke(NetworkImage.STROKE_UNEXPANDED_NODE);
		Element out = new Element("graph");
		// Everything is written under one graph element, which is then read back into a fresh
		// image.
		im.writeXML(out);
		NetworkImage<Element, Element> back = NetworkImage.newImage();
		back.readNet(out);
		// Five nodes and three edges come back. Node a keeps its colour and position, and c keeps
		// its box shape.
		assertEquals(5, back.getNodes().size());
		assertEquals(3, back.getEdges().size());
		Node<Element> a = back.getNodeMap().get("a"), c = back.getNodeMap().get("c");
		assertEquals(new Color(0xFF9999), a.getColor());
		assertEquals(Node.NodeShape.BOX, c.getShape());
		assertEquals(im.getLayoutPosition(im.getNodeMap().get("a")), back.getLayoutPosition(a));
		// The two sets of sets.xml are written as subset children.
		assertEquals(2, XMLUtils.getChildren(out, "subset").size());
		assertEquals(1, back.metaNodes.size());
		assertEquals(40, back.metaNodes.get(0).width);
		// The restored background keeps its width of 40, and c stays fixed to it.
		assertSame(back.metaNodes.get(0), back.fixedNodes.get(c));
		assertNotNull(back.getEdge(a, back.getNodeMap().get("b")));
		// Edges keep their direction: the edge from a to b exists, and the one from b to a does
		// not.
		assertNull(back.getEdge(back.getNodeMap().get("b"), a));
		// The stroke comes back as the shared constant itself, not as an equal copy.
		assertSame(NetworkImage.STROKE_UNEXPANDED_NODE, back.getNodeMap().get("b").getStroke());
		// equal nodes are found in hashed sets
		assertTrue(new java.util.HashSet<>(Arrays.asList(a)).contains(new Node<Element>("A")));
	}

	@Test
	public void editorDragMovesBackgroundImageAndItsNodes() throws Exception {
		Assume.assumeFalse("the editor needs a display", GraphicsEnvironment.isHeadless());
		SetNetworkImage<String, String> sn = new SetNetworkImage<>();
		Capture.output(() -> sn.readNet(XMLUtils.getRootElement(new File("examples/sets.xml")), "gene"));
		NetworkImage.GraphEditor ge = sn.getGEditor(null, null, false);
		MetaNode m = sn.metaNodes.get(0);
		Node a = sn.getNodeMap().get("a");
		double ax = sn.getLayout().getX(a);
		MouseListener ml = (MouseListener) sn.vv.getGraphMouse();
		// The press lands 20 pixels in from the left and from the bottom of the first box, so it
		// hits the box and not its edge.
		int px = m.x + 20, py = m.y + m.height - 20;
		ml.mousePressed(new MouseEvent(sn.vv, MouseEvent.MOUSE_PRESSED, 0, 0, px, py, 1, false, MouseEvent.BUTTON1));
		ml.mouseDragged(new MouseEvent(sn.vv, MouseEvent.MOUSE_DRAGGED, 0, 0, px + 50, py, 1, false, MouseEvent.BUTTON1));
		// A 50-pixel drag must leave the box at x 50, and node a must move by 50, within one
		// pixel.
		assertEquals(50, m.x);
		assertEquals(ax + 50, sn.getLayout().getX(a), 1);
		int w = m.width;
		// A press on the box's right edge followed by a 20-pixel drag must resize the box instead
		// of moving it.
		ml.mousePressed(new MouseEvent(sn.vv, MouseEvent.MOUSE_PRESSED, 0, 0, m.x + m.width, py, 1, false, MouseEvent.BUTTON1));
		ml.mouseDragged(new MouseEvent(sn.vv, MouseEvent.MOUSE_DRAGGED, 0, 0, m.x + m.width + 20, py, 1, false, MouseEvent.BUTTON1));
		assertEquals(w + 20, m.width);
		assertNotNull(ge);
	}
}
