/*
 * Holds three values of independent types. Equality and hashing compare all three values and allow
 * nulls, so tuples can serve as keys in hashed collections. toString prints "(a, b, c)".
 */
package lmu.utils.tuple;

import java.util.Objects;

/**
 * Three typed values with value equality.
 */
public class Tuple3<A, B, C> {
	protected A v0;
	protected B v1;
	protected C v2;

	public Tuple3(A v0, B v1, C v2) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
	}

	public static <A, B, C> Tuple3<A, B, C> create(A a, B b, C c) {
		return new Tuple3<A, B, C>(a, b, c);
	}

	public A get0() {
		return v0;
	}

	public B get1() {
		return v1;
	}

	public C get2() {
		return v2;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tuple3)) {
			return false;
		}
		Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) o;
		return Objects.equals(v0, t.v0) && Objects.equals(v1, t.v1) && Objects.equals(v2, t.v2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(v0, v1, v2);
	}

	@Override
	public String toString() {
		return "(" + v0 + ", " + v1 + ", " + v2 + ")";
	}
}
