package lmu.utils;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Sums, extremes, means, sorting by a numeric key, logarithms and histograms. Sums, minima and
 * maxima keep the boxed type of their values.
 */
public class NumUtils {

	@FunctionalInterface
	public interface NumberGetter<A, B extends Number> {
		B get(A a);
	}

	/**
	 * Summary statistics; quantiles holds min, 25%, median, 75% and max.
	 */
	public static class NumInfo {
		public int n;
		public double mean;
		public Vector<Double> quantiles = new Vector<Double>();

		@Override
		public String toString() {
			return n == 0 ? "n: 0" : String.format("n: %d mean: %g min: %g q25: %g median: %g q75: %g max: %g", n, mean,
					quantiles.get(0), quantiles.get(1), quantiles.get(2), quantiles.get(3), quantiles.get(4));
		}
	}

	@SuppressWarnings("unchecked")
	static <N extends Number> N add(N a, N b) {
		if (a == null) {
			return b;
		}
		if (a instanceof Integer) {
			return (N) Integer.valueOf(a.intValue() + b.intValue());
		}
		if (a instanceof Long) {
			return (N) Long.valueOf(a.longValue() + b.longValue());
		}
		if (a instanceof Float) {
			return (N) Float.valueOf(a.floatValue() + b.floatValue());
		}
		return (N) Double.valueOf(a.doubleValue() + b.doubleValue());
	}

	/**
	 * The sum; Integer 0 for no values.
	 */
	@SuppressWarnings("unchecked")
	public static <N extends Number> N sum(Collection<N> c) {
		return c.isEmpty() ? (N) Integer.valueOf(0) : sum(c, (N) null);
	}

	public static <N extends Number> N sum(Collection<N> c, N init) {
		return sum(c, n -> n, init);
	}

	@SuppressWarnings("unchecked")
	public static <A, N extends Number> N sum(Collection<A> c, NumberGetter<A, N> g) {
		return c.isEmpty() ? (N) Integer.valueOf(0) : sum(c, g, null);
	}

	public static <A, N extends Number> N sum(Collection<A> c, NumberGetter<A, N> g, N init) {
		N res = init;
		for (A a : c) {
			res = add(res, g.get(a));
		}
		return res;
	}

	public static <N extends Number> N min(Collection<N> c) {
		return min(c, n -> n);
	}

	/**
	 * The smallest key, or null for no values; null keys are passed over.
	 */
	public static <A, N extends Number> N min(Collection<A> c, NumberGetter<A, N> g) {
		N res = null;
		for (A a : c) {
			N n = g.get(a);
			res = (res == null || n != null && n.doubleValue() < res.doubleValue()) ? n : res;
		}
		return res;
	}

	public static <N extends Number> N max(Collection<N> c) {
		return max(c, n -> n);
	}

	/**
	 * The largest key, or null for no values; null keys are passed over.
	 */
	public static <A, N extends Number> N max(Collection<A> c, NumberGetter<A, N> g) {
		return max(c, g, null);
	}

	public static <A, N extends Number> N max(Collection<A> c, NumberGetter<A, N> g, N floor) {
		N res = floor;
		for (A a : c) {
			N n = g.get(a);
			res = (res == null || n != null && n.doubleValue() > res.doubleValue()) ? n : res;
		}
		return res;
	}

	/**
	 * The mean of the keys, NaN for no values.
	 */
	public static <A, N extends Number> double mean(Collection<A> c, NumberGetter<A, N> g) {
		double s = 0;
		for (A a : c) {
			s += g.get(a).doubleValue();
		}
		return s / c.size();
	}

	/**
	 * Sorts in place, ascending by key, and returns the list.
	 */
	public static <T, L extends List<T>> L sort(L list, NumberGetter<? super T, ?> key) {
		return sort(list, key, false);
	}

	public static <T, L extends List<T>> L sort(L list, NumberGetter<? super T, ?> key, boolean descending) {
		list.sort((a, b) -> (descending ? -1 : 1) * Double.compare(key.get(a).doubleValue(), key.get(b).doubleValue()));
		return list;
	}

	public static double logN(double x, double base) {
		return Math.log(x) / Math.log(base);
	}

	/**
	 * A number, or a number's text, as the target's boxed type; null stays null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convertNumber(Object o, Class<T> target) {
		if (o == null) {
			return null;
		}
		Number n = o instanceof Number ? (Number) o : Double.valueOf(o.toString().trim());
		if (target == Integer.class) {
			return (T) Integer.valueOf(n.intValue());
		}
		if (target == Long.class) {
			return (T) Long.valueOf(n.longValue());
		}
		if (target == Float.class) {
			return (T) Float.valueOf(n.floatValue());
		}
		return (T) Double.valueOf(n.doubleValue());
	}

	public static <N extends Number> NumInfo getNumInfo(Collection<N> c) {
		return getNumInfo(c, n -> n);
	}

	public static <A, N extends Number> NumInfo getNumInfo(Collection<A> c, NumberGetter<A, N> g) {
		NumInfo ni = new NumInfo();
		Vector<Double> v = sort(ObjectGetter.map(c, a -> g.get(a).doubleValue()), d -> d);
		ni.n = v.size();
		if (ni.n > 0) {
			ni.mean = mean(v, d -> d);
			for (double q : new double[] { 0, 0.25, 0.5, 0.75, 1 }) {
				double pos = q * (ni.n - 1);
				int lo = (int) Math.floor(pos);
				int hi = (int) Math.ceil(pos);
				ni.quantiles.add(v.get(lo) + (pos - lo) * (v.get(hi) - v.get(lo)));
			}
		}
		return ni;
	}

	/**
	 * nbins equal bins over [min, max], as (x, count) points. Plain: x is the bin centre.
	 * Cumulative: the count of values up to the bin's upper edge, or with reverse of values from
	 * its lower edge up. percent gives the counts as percent of all values.
	 */
	public static <A extends Number> Vector<Pair<Double, Double>> getHistogramInfo(Collection<A> data, int nbins, boolean cumulative,
			boolean reverse, boolean percent) {
		double min = min(data).doubleValue();
		double max = max(data).doubleValue();
		double width = (max - min) / nbins;
		double[] counts = new double[nbins];
		for (A a : data) {
			int bin = width == 0 ? 0 : (int) ((a.doubleValue() - min) / width);
			counts[Math.min(bin, nbins - 1)]++;
		}
		Vector<Pair<Double, Double>> res = new Vector<Pair<Double, Double>>();
		double run = 0;
		for (int i = 0; i < nbins; i++) {
			int b = cumulative && reverse ? nbins - 1 - i : i;
			run = cumulative ? run + counts[b] : counts[b];
			double x = min + width * (cumulative ? (reverse ? b : b + 1) : b + 0.5);
			res.add(Pair.create(x, percent ? 100d * run / data.size() : run));
		}
		if (cumulative && reverse) {
			java.util.Collections.reverse(res);
		}
		return res;
	}
}
