/*
 * Holds a first and second value in public, mutable fields. Equality and hashing use both fields
 * through Objects, so null parts are allowed there. compareTo casts each part to Comparable.
 */
package lmu.utils;

import java.util.Objects;

/**
 * Two values with value equality; ordered by first, then second.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A a, B b) {
		return new Pair<A, B>(a, b);
	}

	public static <A, B> Pair<B, A> swap(Pair<A, B> p) {
		return new Pair<B, A>(p.second, p.first);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compareTo(Pair<A, B> o) {
		// Both firsts, and on a tie both seconds, must be mutually Comparable, otherwise the cast
		// throws ClassCastException; a null first throws NullPointerException.
		int c = ((Comparable) first).compareTo(o.first);
		return c != 0 ? c : ((Comparable) second).compareTo(o.second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
