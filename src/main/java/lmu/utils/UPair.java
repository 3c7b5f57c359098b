package lmu.utils;

/**
 * A pair of two values of the same type.
 */
public class UPair<A> extends Pair<A, A> {

	public UPair(A first, A second) {
		super(first, second);
	}

	public static <A> UPair<A> createU(A a, A b) {
		return new UPair<A>(a, b);
	}
}
