package lmu.utils.plotting;

import java.util.Collection;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.Pair;

/**
 * A histogram of counts in equal bins, drawn as steps; nbins null means Sturges' number of bins.
 */
public class BinnedHistogram extends Histogram {
	Integer nbins;

	public BinnedHistogram(String name, PlotConfiguration config, Integer nbins, Collection<? extends Number> values) {
		super(name, config, values);
		this.nbins = nbins;
	}

	@Override
	Vector<Pair<Double, Double>> getPoints() {
		if (values.isEmpty()) {
			return new Vector<Pair<Double, Double>>();
		}
		int n = nbins != null ? nbins : (int) Math.ceil(NumUtils.logN(values.size(), 2) + 1);
		return NumUtils.getHistogramInfo(values, n, false, false, false);
	}

	public static class RBinnedHistogramConfigurator extends RHistogramConfigurator {
		@Override
		String type() {
			return "s";
		}
	}
}
