package lmu.utils.partialorder;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.tuple.Tuple3;

/**
 * The positions start..end (both included) of a source.
 */
public class ARegion<E> extends Tuple3<E, Integer, Integer> {

	/**
	 * The single position point.getSecond() of the source point.getFirst().
	 */
	public ARegion(Pair<E, Integer> point) {
		super(point.getFirst(), point.getSecond(), point.getSecond());
	}

	/**
	 * A new region with the same positions.
	 */
	public Region1D toRegion() {
		return new Region1D<E>(get1(), get2(), get0());
	}
}
