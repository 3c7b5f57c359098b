/*
 * Tests the partial-order package. A small DAG node class feeds PartialOrderIterator, and a stub
 * PartialOrderSetGraph over two aligned sequences drives the matched and unmatched region
 * computation.
 */
package lmu.utils.partialorder;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

public class PartialOrderTest {

	/**
	 * to adds an edge and raises the target's in-degree, which is the count the iterator reads.
	 */
	static class N implements DigraphNode<String> {
		String name;
		List<DigraphNode<String>> out = new ArrayList<>();
		int in = 0;

		N(String name) {
			this.name = name;
		}

		N to(N n) {
			out.add(n);
			n.in++;
			return this;
		}

		public int getInDegree() {
			return in;
		}

		public Iterator<DigraphNode<String>> getOutNodes() {
			return out.iterator();
		}

		public String getData() {
			return name;
		}
	}

	@Test
	public void nodesComeInTopologicalOrder() {
		// The edges run d to b to a and d to c to a. d has no incoming edge, so it comes first and
		// a comes last; b comes before c, as in the input list.
		N a = new N("a"), b = new N("b"), c = new N("c"), d = new N("d");
		d.to(b);
		b.to(a);
		d.to(c);
		c.to(a);
		List<String> order = new ArrayList<>();
		new PartialOrderIterator<String>(Arrays.<DigraphNode<String>>asList(a, b, c, d).iterator()).forEachRemaining(order::add);
		assertEquals(Arrays.asList("d", "b", "c", "a"), order);
	}

	/** Two sequences whose aligned positions are the graph's nodes. */
	static class Aligned extends PartialOrderSetGraph<String> {
		/**
		 * Each node is a set of aligned positions, one (sequence, position) pair for s and one for
		 * t.
		 */
		List<HashSet<Pair<String, Integer>>> nodes = new ArrayList<>();

		Aligned(int[][] pairs) {
			objects.add("s");
			objects.add("t");
			for (int[] p : pairs) {
				nodes.add(new HashSet<>(Arrays.asList(Pair.create("s", p[0]), Pair.create("t", p[1]))));
			}
		}

		public boolean match(String a, int pa, String b, int pb) {
			return false;
		}

		public boolean match(String a, Region1D ra, String b, Region1D rb) {
			return false;
		}

		public void addRegionSource(String source, int length) {
		}

		public Collection<String> getRegionSources() {
			return objects;
		}

		public int getNumRegionSources() {
			return objects.size();
		}

		public RegionMatchInfoGetter<String> getRegionMatchInfo(boolean subsets) {
			return new BasicRegionMatchInfoGetter();
		}

		public Iterator<HashSet<Pair<String, Integer>>> getGraphIterator() {
			return nodes.iterator();
		}

		protected int getLastMatchedPoint(String e) {
			// Both sequences count as ending at 20, so the last unmatched regions run up to that
			// bound.
			return 20;
		}
	}

	@Test
	public void matchedAndUnmatchedRegions() {
		// The pairs (5,3) and (5,4) share s position 5 and merge into one matched pair, [5,5)
		// against [4,4). The gaps before, between and after the matches come out as the three
		// unmatched pairs.
		RegionMatchInfoGetter<String> info = new Aligned(new int[][] { { 5, 3 }, { 5, 4 }, { 9, 9 } }).getRegionMatchInfo(false);
		Vector<UPair<Region1D>> matched = info.getMatchedRegions("s", "t");
		assertEquals("[([5,5), [4,4)), ([9,9), [9,9))]", matched.toString());
		assertEquals("[([0,4), [0,3)), ([6,8), [5,8)), ([10,19), [10,19))]", info.getUnMatchedRegions("s", "t").toString());
	}
}
