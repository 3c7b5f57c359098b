/*
 * Builds integer ranges from inclusive to exclusive as filled vectors, and cycles through a copied
 * collection without end.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Integer ranges and an endless iterator.
 */
public class IteratorUtils {

	/**
	 * Cycles through the elements for ever.
	 */
	public static class EndlessIterator<A> implements Iterator<A> {
		Vector<A> elems;
		int pos = 0;

		public EndlessIterator(Collection<A> elems) {
			// The copy means later changes to the passed collection do not affect the cycle.
			this.elems = new Vector<A>(elems);
		}

		@Override
		public boolean hasNext() {
			return !elems.isEmpty();
		}

		@Override
		public A next() {
			// pos modulo size wraps around: with three elements, the fourth call returns the first
			// again.
			return elems.get(pos++ % elems.size());
		}
	}

	public static Iterator<Integer> getIntIterator(int n) {
		return getIntIterator(0, n);
	}

	public static Iterator<Integer> getIntIterator(int from, int to) {
		Vector<Integer> v = new Vector<Integer>();
		// Empty when from is not less than to.
		for (int i = from; i < to; i++) {
			v.add(i);
		}
		return v.iterator();
	}

	public static Iterable<Integer> range(Collection<?> c) {
		return rangev(c);
	}

	public static Vector<Integer> rangev(int n) {
		return ObjectGetter.map(getIntIterator(n), i -> i);
	}

	public static Vector<Integer> rangev(Collection<?> c) {
		return rangev(c.size());
	}
}
