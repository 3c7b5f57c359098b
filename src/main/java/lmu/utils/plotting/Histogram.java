/*
 * Each subclass turns the stored values into (x, y) points. The shared configurator draws those
 * points with R's lines call, in the plot type the subclass names and in the element's first
 * colour. The x range covers the point positions. On a linear axis the y range also includes zero,
 * so bars and steps start at the baseline. The single legend entry is a line of width 2.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * A histogram of values; the subclasses say how they are counted and drawn.
 */
public abstract class Histogram extends PlotElement {
	Vector<Double> values;

	protected Histogram(String name, PlotConfiguration config, Collection<? extends Number> values) {
		setName(name);
		setConfig(config);
		// Values become doubles once, here. getPoints is computed again for each command and for
		// each range query.
		this.values = ObjectGetter.map(values, v -> v.doubleValue());
	}

	/**
	 * The points (x, y) that the histogram draws.
	 */
	abstract Vector<Pair<Double, Double>> getPoints();

	/**
	 * Draws the points of a histogram in R's plot type ("s" steps, "h" bars).
	 */
	public static abstract class RHistogramConfigurator extends PlotElement.PlotElementRConfigurator {
		abstract String type();

		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			Vector<Pair<Double, Double>> p = ((Histogram) pe).getPoints();
			// Bars ("h") get width 8 so they look like columns, and steps get width 2. lend=1
			// gives flat (butt) line ends, so a bar stops at its height and is not rounded past
			// it.
			return String.format("lines(%s, %s, type=\"%s\", col=%s, lwd=%d, lend=1)", vector(ObjectGetter.map(p, Pair::getFirst)),
					vector(ObjectGetter.map(p, Pair::getSecond)), type(), RCOLOR.getRname(pe.color.firstElement()), type().equals("h") ? 8 : 2);
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window) {
			return range(ObjectGetter.map(((Histogram) pe).getPoints(), Pair::getFirst), Line.logX(pe));
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window) {
			Vector<Double> y = ObjectGetter.map(((Histogram) pe).getPoints(), Pair::getSecond);
			if (!Line.logY(pe)) {
				// With heights 3 to 7 the y range becomes 0 to 7. On a log axis zero is not added,
				// since range would leave it out anyway.
				y.add(0.0);
			}
			return range(y, Line.logY(pe));
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n) {
			getSetting("col", "0", leg, n)[index] = RCOLOR.getRname(pe.color.firstElement());
			getSetting("lwd", "NA", leg, n)[index] = "2";
			getSetting("lty", "0", leg, n)[index] = "1";
		}
	}
}
