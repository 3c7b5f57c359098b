/*
 * Draws bars from given (position, height) pairs, which getPoints returns as they are. The heights
 * also become the inherited values. R's "h" type draws each bar as a vertical line from zero up to
 * its height.
 */
package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * Bars of given heights at given positions.
 */
public class ExplicitHistogram extends Histogram {
	Vector<Pair<Double, Double>> bars;

	ExplicitHistogram(String name, PlotConfiguration config, Vector<Pair<Double, Double>> bars) {
		super(name, config, ObjectGetter.map(bars, Pair::getSecond));
		this.bars = bars;
	}

	/**
	 * One bar a pair (position, height).
	 */
	public static ExplicitHistogram create(String name, PlotConfiguration config, Vector<Pair<Double, Double>> bars) {
		return new ExplicitHistogram(name, config, bars);
	}

	@Override
	Vector<Pair<Double, Double>> getPoints() {
		return bars;
	}

	public static class RExplicitHistogramConfigurator extends RHistogramConfigurator {
		@Override
		String type() {
			return "h";
		}
	}
}
