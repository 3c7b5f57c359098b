package lmu.utils.filter;

import java.util.Vector;

/**
 * Keeps the data that pass the filters and adds the others to skipped.
 */
public interface VFilterer<A> {
	Vector<A> filter(Vector<VarFilter> varfilters, Vector<A> data, Vector<A> skipped);
}
