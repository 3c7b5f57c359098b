/*
 * Each GraphObjects constant must be found again by its type name and have its ordinal as its
 * type. "Node" and null must find nothing.
 */
package lmu.dv.graph;

import static org.junit.Assert.*;

import org.junit.Test;

public class GraphObjectsTest {

	@Test
	public void tagNamesMapToTypes() {
		for (GraphObjects g : GraphObjects.values()) {
			assertSame(g, GraphObjects.get(g.getTypeName()));
			assertEquals(g.ordinal(), g.getType());
		}
		assertNull(GraphObjects.get("Node"));
		assertNull(GraphObjects.get(null));
	}
}
