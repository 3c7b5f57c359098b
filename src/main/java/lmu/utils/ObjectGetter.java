/*
 * Declares two row accessors, plus static eager helpers over collections, arrays and iterators.
 * Each map, filter, conversion or sort builds a new Vector, HashSet or HashMap. The apply variants
 * only run a callback on each element. Composite helpers such as filter_and_map, filter_and_apply
 * and filteredSize first build the filtered Vector and then work on that copy. MapGetter lets a
 * lambda written as get be passed wherever a Function is expected.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

/**
 * A row of named values (the row type of DataTable), and the collection helpers that the code
 * base uses with lambdas: map, apply, filter, conversions, sorting and maps.
 */
public interface ObjectGetter {

	String getString(String field);

	Object getInfos();

	/**
	 * apply forwards to get, so a MapGetter fits every helper here that takes a Function.
	 */
	interface MapGetter<A, B> extends Function<A, B> {
		B get(A a);

		default B apply(A a) {
			return get(a);
		}
	}

	interface Applyer<A> {
		void apply(A a);
	}

	interface Handler<A> {
		void handle(A a);
	}

	static <A, B> Vector<B> map(Collection<A> c, Function<? super A, ? extends B> f) {
		return map(c.iterator(), f);
	}

	static <A, B> Vector<B> map(A[] c, Function<? super A, ? extends B> f) {
		Vector<B> res = new Vector<B>(c.length);
		for (A a : c) {
			res.add(f.apply(a));
		}
		return res;
	}

	/**
	 * Consumes the iterator, so a second call on the same iterator yields an empty Vector.
	 */
	static <A, B> Vector<B> map(Iterator<A> it, Function<? super A, ? extends B> f) {
		Vector<B> res = new Vector<B>();
		while (it.hasNext()) {
			res.add(f.apply(it.next()));
		}
		return res;
	}

	/**
	 * f is called with 0 through n-1 in order; n of 0 gives an empty Vector, and a negative n
	 * makes the Vector constructor throw.
	 */
	static <B> Vector<B> mapIndex(int n, Function<Integer, ? extends B> f) {
		Vector<B> res = new Vector<B>(n);
		for (int i = 0; i < n; i++) {
			res.add(f.apply(i));
		}
		return res;
	}

	/**
	 * Equal results collapse, so the set can hold fewer elements than c.
	 */
	static <A, B> HashSet<B> mapToSet(Collection<A> c, Function<? super A, ? extends B> f) {
		return new HashSet<B>(map(c, f));
	}

	static <A> void apply(Collection<A> c, Applyer<? super A> f) {
		apply(c.iterator(), f);
	}

	static <A> void apply(A[] c, Applyer<? super A> f) {
		for (A a : c) {
			f.apply(a);
		}
	}

	static <A> void apply(Iterator<A> it, Applyer<? super A> f) {
		while (it.hasNext()) {
			f.apply(it.next());
		}
	}

	static void applyIndex(int n, Applyer<Integer> f) {
		for (int i = 0; i < n; i++) {
			f.apply(i);
		}
	}

	static <A> Vector<A> filter(Collection<A> c, Function<? super A, Boolean> p) {
		Vector<A> res = new Vector<A>();
		for (A a : c) {
			if (p.apply(a)) {
				res.add(a);
			}
		}
		return res;
	}

	/**
	 * Returns the first match in c's iteration order, or null when none matches.
	 */
	static <A> A filterOne(Collection<? extends A> c, Function<? super A, Boolean> p) {
		for (A a : c) {
			if (p.apply(a)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Builds the whole filtered Vector just to count it.
	 */
	static <A> int filteredSize(Collection<A> c, Function<? super A, Boolean> p) {
		return filter(c, p).size();
	}

	static <A, B> Vector<B> filter_and_map(Collection<A> c, Function<? super A, Boolean> p, Function<? super A, ? extends B> f) {
		return map(filter(c, p), f);
	}

	static <A> void filter_and_apply(Collection<A> c, Function<? super A, Boolean> p, Applyer<? super A> f) {
		apply(filter(c, p), f);
	}

	static <A> Vector<A> toVector(Collection<A> c) {
		return new Vector<A>(c);
	}

	@SafeVarargs
	static <A> Vector<A> toVector(A... a) {
		Vector<A> res = new Vector<A>(a.length);
		for (A e : a) {
			res.add(e);
		}
		return res;
	}

	static Vector<Double> toVector(double[] a) {
		Vector<Double> res = new Vector<Double>(a.length);
		for (double d : a) {
			res.add(d);
		}
		return res;
	}

	static <A> HashSet<A> toSet(Collection<A> c) {
		return new HashSet<A>(c);
	}

	static <A> HashSet<A> toSet(Iterator<A> it) {
		HashSet<A> res = new HashSet<A>();
		it.forEachRemaining(res::add);
		return res;
	}

	@SafeVarargs
	static <A> HashSet<A> toSet(A... a) {
		return new HashSet<A>(toVector(a));
	}

	/**
	 * Unchecked cast: elements are not tested against B, so a mismatch only shows when an element
	 * is later used as B.
	 */
	@SuppressWarnings("unchecked")
	static <B> Vector<B> convert(Collection<?> c) {
		return new Vector<B>((Collection<B>) c);
	}

	static <A> Vector<A> cloneVector(Vector<A> v) {
		return new Vector<A>(v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <A extends Comparable> Vector<A> toSortedVector(Collection<A> c, boolean ascending) {
		return toSortedVector(c, (a, b) -> a.compareTo(b), ascending);
	}

	static <A> Vector<A> toSortedVector(Collection<A> c, Comparator<? super A> cmp, boolean ascending) {
		Vector<A> res = new Vector<A>(c);
		// List.sort is stable, so equal elements keep their input order in the ascending case.
		res.sort(ascending ? cmp : cmp.reversed());
		return res;
	}

	static <A, C extends Comparable<? super C>> Vector<A> toSortedVector(Collection<A> c, Function<? super A, C> key, boolean ascending) {
		// key is recomputed for both elements at every comparison.
		return toSortedVector(c, (a, b) -> key.apply(a).compareTo(key.apply(b)), ascending);
	}

	static <A, K, V> HashMap<K, V> buildMap(Iterable<A> c, Function<? super A, ? extends K> key, Function<? super A, ? extends V> value) {
		HashMap<K, V> res = new HashMap<K, V>();
		for (A a : c) {
			// When two elements give the same key, the later element's value replaces the earlier
			// one.
			res.put(key.apply(a), value.apply(a));
		}
		return res;
	}

	static <A, K> HashMap<K, A> buildReverseMap(Collection<A> c, Function<? super A, ? extends K> key) {
		return buildMap(c, key, a -> a);
	}

	/**
	 * The pairs of elements of v in list order; with unique each unordered pair of two different
	 * positions comes once, else every ordered pair, self-pairs included.
	 */
	static <A> Vector<UPair<A>> getPairs(List<A> v, boolean unique) {
		Vector<UPair<A>> res = new Vector<UPair<A>>();
		for (int i = 0; i < v.size(); i++) {
			// With unique, j starts after i, giving n(n-1)/2 pairs; otherwise j starts at 0,
			// giving n*n. For [a,b,c], unique gives (a,b), (a,c) and (b,c); otherwise it gives 9
			// pairs, including (a,a) as well as both (a,b) and (b,a).
			for (int j = unique ? i + 1 : 0; j < v.size(); j++) {
				res.add(UPair.createU(v.get(i), v.get(j)));
			}
		}
		return res;
	}

	/**
	 * Runs exactly one of the two runnables.
	 */
	static void decide(boolean cond, Runnable ifTrue, Runnable ifFalse) {
		(cond ? ifTrue : ifFalse).run();
	}
}
