/*
 * Wraps an iterator so the next element can be looked at through peak() without consuming it; a
 * peeked element waits in peak and next() hands it out before the source is read again.
 */
package lmu.utils;

import java.util.Iterator;

public class PeakableIterator<A> implements Iterator<A> {

	A peak;
	Iterator<A> it;
	
	public PeakableIterator(Iterator<A> it) {
		this.it = it;
	}
	
	@Override
	public boolean hasNext() {
		return peak != null || it.hasNext();
	}

	public A peak() {
		if (peak != null) {
			return peak;
		} else {
			if (!it.hasNext()) {
				return null;
			} else {
				return peak = it.next();
			}
		}
	}
	
	@Override
	public A next() {
		if (peak != null) {
			A res = peak;
			peak = null;
			return res;
		} else {
			return it.next();
		}
	}

	@Override
	public void remove() {
		// after a peak the source stands past the element that next() returned
		if (peak != null) throw new IllegalStateException("remove after peak");
		it.remove();
	}

}
