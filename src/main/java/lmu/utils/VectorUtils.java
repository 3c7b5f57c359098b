/*
 * Static helpers on Vectors: the two typed binary searches pass their comparison on to the
 * BiFunction form, and pack cuts a vector into consecutive slices of n elements.
 */
package lmu.utils;

import java.util.Comparator;
import java.util.Vector;
import java.util.function.BiFunction;

/**
 * Binary searches on sorted vectors, slices and chunks.
 */
public class VectorUtils {

	public static <A extends Comparable<? super A>> Pair<Boolean, Integer> binarySearch(Vector<A> v, A key) {
		return binarySearch(v, key, (Comparator<A>) Comparable::compareTo);
	}

	public static <A> Pair<Boolean, Integer> binarySearch(Vector<A> v, A key, Comparator<? super A> cmp) {
		return binarySearch(v, key, (BiFunction<A, A, Integer>) cmp::compare);
	}

	/**
	 * cmp(element, key) compares like a comparator. Gives (true, index) on a match, else (false,
	 * insertion point).
	 */
	public static <A, B> Pair<Boolean, Integer> binarySearch(Vector<A> v, B key, BiFunction<? super A, ? super B, Integer> cmp) {
		int lo = 0, hi = v.size() - 1;
		while (lo <= hi) {
			// The unsigned shift keeps the midpoint right even when lo + hi exceeds
			// Integer.MAX_VALUE.
			int mid = (lo + hi) >>> 1;
			int c = cmp.apply(v.get(mid), key);
			if (c < 0) {
				lo = mid + 1;
			} else if (c > 0) {
				hi = mid - 1;
			} else {
				return Pair.create(true, mid);
			}
		}
		// lo is where key would go to keep the order; e.g. 4 in [1,3,5]: mid 1 gives lo 2, mid 2
		// gives hi 1, so (false, 2).
		return Pair.create(false, lo);
	}

	public static <A> Vector<A> slice(Vector<A> v, int from, int to) {
		// to is clamped to the size, but a from beyond the size makes subList throw.
		return new Vector<A>(v.subList(from, Math.min(to, v.size())));
	}

	public static <A> Vector<Vector<A>> pack(Vector<A> v, int n) {
		Vector<Vector<A>> res = new Vector<Vector<A>>();
		// n must be positive; e.g. size 5 and n 2 give slices [0,2), [2,4) and [4,5).
		for (int i = 0; i < v.size(); i += n) {
			res.add(slice(v, i, i + n));
		}
		return res;
	}
}
