/*
 * Wraps an array as an Iterator by delegating to the iterator of a list view over it, so elements
 * come in index order.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Iterates an array in order.
 */
public class CollectionIterator<A> implements Iterator<A> {
	Iterator<A> it;

	public CollectionIterator(A[] data) {
		it = Arrays.asList(data).iterator();
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public A next() {
		return it.next();
	}
}
