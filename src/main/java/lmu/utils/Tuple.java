/*
 * Stores values in an array cloned from the varargs; equality, hash and text follow the elements
 * in order, so a change through set also changes the hash.
 */
package lmu.utils;

import java.util.Arrays;

/**
 * A fixed-size tuple of values of one type, with value equality.
 */
public class Tuple<A> {
	Object[] values;

	public Tuple(int size) {
		// Every slot starts as null until set fills it.
		values = new Object[size];
	}

	@SafeVarargs
	public Tuple(A... values) {
		this.values = values.clone();
	}

	public void set(int i, A v) {
		values[i] = v;
	}

	@SuppressWarnings("unchecked")
	public A get(int i) {
		return (A) values[i];
	}

	public int size() {
		return values.length;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && Arrays.equals(values, ((Tuple<?>) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
