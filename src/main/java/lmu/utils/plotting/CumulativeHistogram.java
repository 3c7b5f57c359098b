package lmu.utils.plotting;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * For each value, how many values are at most it (or, with lessThen, at least it), in percent of
 * all values unless percentage is off.
 */
public class CumulativeHistogram extends Histogram {
	boolean percentage = true;
	boolean less_then = false;

	public CumulativeHistogram(String name, PlotConfiguration config, Integer nbins, Collection<? extends Number> values) {
		super(name, config, values);
	}

	public void setPercentage(boolean b) {
		percentage = b;
	}

	public void setLessThen(boolean b) {
		less_then = b;
	}

	@Override
	Vector<Pair<Double, Double>> getPoints() {
		Vector<Double> v = new Vector<Double>(values);
		Collections.sort(v);
		int n = v.size();
		return ObjectGetter.mapIndex(n, i -> Pair.create(v.get(i), (less_then ? n - i : i + 1) * (percentage ? 100.0 / n : 1)));
	}

	public static class RCumulativeHistogramConfigurator extends RHistogramConfigurator {
		@Override
		String type() {
			return "s";
		}
	}
}
