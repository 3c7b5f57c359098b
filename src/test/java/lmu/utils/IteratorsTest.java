/*
 * Tests the iteration helpers: a caching prime generator, an iterator with one-element lookahead,
 * an iterator that groups consecutive elements into blocks, and a map that builds missing values
 * with a factory lambda.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class IteratorsTest {

	@Test
	public void primesAboveABoundAreCached() {
		// generatePrimes(3, 10) gives the first three primes above 10. generateAbove returns its
		// argument if that is prime and otherwise the next prime: 24 gives 29, and 140 gives 149.
		assertArrayEquals(new int[] {11, 13, 17}, PrimeGenerator.generatePrimes(3, 10));
		assertEquals(7, PrimeGenerator.generateAbove(7));
		assertEquals(3, PrimeGenerator.generateAbove(3));
		assertEquals(29, PrimeGenerator.generateAbove(24));
		assertEquals(149, PrimeGenerator.generateAbove(140));
		// The second call must return the very same array, so the result is cached and shared
		// between callers.
		int[] p = PrimeGenerator.getPrimes(2);
		assertArrayEquals(new int[] {1009, 1013}, p);
		assertSame(p, PrimeGenerator.getPrimes(2));
	}

	@Test
	public void peakLooksAheadWithoutConsuming() {
		PeakableIterator<String> it = new PeakableIterator<>(Arrays.asList("a", "b").iterator());
		// Repeated peeks return the same element without advancing, and after the end peak returns
		// null rather than throwing.
		assertEquals("a", it.peak());
		assertEquals("a", it.peak());
		assertEquals("a", it.next());
		assertEquals("b", it.next());
		assertFalse(it.hasNext());
		assertNull(it.peak());
		// a remove after a peak would drop the peaked element instead of the returned one
		java.util.Vector<String> src = new java.util.Vector<>(Arrays.asList("a", "b"));
		PeakableIterator<String> rit = new PeakableIterator<>(src.iterator());
		rit.next();
		rit.peak();
		assertThrows(IllegalStateException.class, rit::remove);
		// The source vector must keep both elements, which shows that nothing was removed from it.
		assertEquals(Arrays.asList("a", "b"), src);
	}

	@Test
	public void blocksEndWhereTheCheckerSays() {
		// The checker gets the current block and the next element, and true closes the block
		// before that element. Here a block ends when the value changes, which gives [[1, 1], [2],
		// [3, 3]].
		BlockIterator<Integer> it = new BlockIterator<>(Arrays.asList(1, 1, 2, 3, 3).iterator(),
				(curr, next) -> !curr.lastElement().equals(next));
		Vector<Vector<Integer>> blocks = new Vector<>();
		it.forEachRemaining(blocks::add);
		assertEquals("[[1, 1], [2], [3, 3]]", blocks.toString());
		// An empty source yields no blocks at all, not one empty block.
		assertFalse(new BlockIterator<Integer>(new Vector<Integer>().iterator(), (c, n) -> true).hasNext());
	}

	@Test
	public void autoHashMapCreatesOnlyMissingValues() {
		// The factory receives the extra getOrCreate arguments. The second call finds k already
		// present, so it returns the first vector, which still holds 1 and 2.
		AutoHashMap<String, Vector<Object>> m = new AutoHashMap<String, Vector<Object>>((Object a, Object b) -> new Vector<>(Arrays.asList(a, b)));
		Vector<Object> v = m.getOrCreate("k", 1, 2);
		assertSame(v, m.getOrCreate("k", 3, 4));
		assertEquals(Arrays.asList(1, 2), v);
	}
}
