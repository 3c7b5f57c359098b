/*
 * Tests two ZK graph components outside a page, using the server setup in D3GraphCanvasTest: a
 * transition drawing laid out in rows of places, and a network image that moves overlapping nodes
 * apart.
 */
package lmu.dv.js;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Vector;

import org.junit.Test;

import lmu.dv.graph.Node;
import lmu.dv.graph.ZkTransition;
import lmu.dv.graph.ZkossNetworkImage;
import lmu.utils.Capture;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ZkComponentsTest {
	static {
		new D3GraphCanvasTest.NoServer();
	}

	// Every name is paired with yellow.
	static Vector<Pair<String, Color>> places(String... names) {
		return ObjectGetter.map(names, n -> Pair.create(n, Color.YELLOW));
	}

	@Test
	public void transitionRowsRenderAndHitTest() throws Exception {
		ZkTransition t = new ZkTransition();
		// With at most 2 places per row, inputs a, b and c need two rows; c is at y 200, the
		// transition at 300 and output x at 400, 100 apart.
		t.setMaxPlacePerRow(2);
		Capture.output(() -> t.addTransition(places("a", "b", "c"), places("x")));
		Node c = t.getNode(true, 2), x = t.getNode(false, 0);
		assertEquals("c", c.getLabel());
		assertEquals(Integer.valueOf(200), c.y);
		assertEquals(Integer.valueOf(300), t.getTrans().y);
		assertEquals(Integer.valueOf(400), x.y);
		assertEquals(t.getNetwork().render().getWidth() + "px", t.getWidth());
		Capture.output(() -> assertSame(c, t.getNetwork().getElement(c.x, c.y)));
		// Only input indexes 0–2 exist, so index 3 returns null.
		assertNull(t.getNode(true, 3));
	}

	@Test
	public void overlappingNodesAreMovedApart() throws Exception {
		ZkossNetworkImage<String, String> im = new ZkossNetworkImage<>();
		for (String id : new String[] { "one", "two", "three" }) {
			Node<String> n = new Node<>(id);
			n.x = 100;
			n.y = 100;
			if (id.equals("three")) {
				n.setShape(Node.NodeShape.ROUNDRECTANGLE);
			}
			im.addNode(n);
		}
		// All three nodes start at (100,100); afterwards, for every pair, the 40×16 bounds moved
		// to each node's position must not intersect.
		Capture.output(() -> assertNotNull(im.fixOverlappingNodes()));
		Vector<Node<String>> nodes = new Vector<>(im.getNetwork().getNodes());
		for (int i = 0; i < nodes.size(); i++) {
			for (int j = i + 1; j < nodes.size(); j++) {
				java.awt.Shape a = nodes.get(i).getBounds(40, 16), b = nodes.get(j).getBounds(40, 16);
				java.awt.geom.Rectangle2D ra = a.getBounds2D(), rb = b.getBounds2D();
				ra.setRect(ra.getX() + nodes.get(i).x, ra.getY() + nodes.get(i).y, ra.getWidth(), ra.getHeight());
				rb.setRect(rb.getX() + nodes.get(j).x, rb.getY() + nodes.get(j).y, rb.getWidth(), rb.getHeight());
				assertFalse(ra.intersects(rb));
			}
		}
	}
}
