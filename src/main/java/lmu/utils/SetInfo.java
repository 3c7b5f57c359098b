package lmu.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that give new sets and leave their arguments as they are.
 */
public class SetInfo {

	public static <A> Set<A> union(Collection<? extends A> a, Collection<? extends A> b) {
		HashSet<A> res = new HashSet<A>(a);
		res.addAll(b);
		return res;
	}

	public static <A> Set<A> minus(Collection<? extends A> a, Collection<?> b) {
		HashSet<A> res = new HashSet<A>(a);
		res.removeAll(b);
		return res;
	}

	public static <A> Set<A> intersect(Collection<? extends A> a, Collection<?> b) {
		HashSet<A> res = new HashSet<A>(a);
		res.retainAll(b);
		return res;
	}
}
