/*
 * Holds x and y as doubles and emits an R points call with solid dots (pch 20) in the element's
 * first colour. The factory reads both coordinates from each item of a collection through two
 * getters and leaves the size unset. Axis ranges are taken over x and y separately, leaving out
 * values of 0 or less on a log axis. The legend shows one dot of the same colour.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.NumUtils.NumberGetter;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * Points (x, y), each drawn as a dot.
 */
public class Points extends PlotElement {
	Vector<Double> x, y;
	/** the size of each dot, relative to R's default */
	Double size;

	public Points(String name, PlotConfiguration config, Vector<Double> x, Vector<Double> y, Double size) {
		setName(name);
		setConfig(config);
		this.x = x;
		this.y = y;
		// A null size is allowed and is turned into a default only when the command is built.
		this.size = size;
	}

	public static <C, A extends Number, B extends Number> Points create(String name, PlotConfiguration config, Collection<C> data,
			NumberGetter<C, A> xg, NumberGetter<C, B> yg) {
		return new Points(name, config, ObjectGetter.map(data, d -> xg.get(d).doubleValue()), ObjectGetter.map(data, d -> yg.get(d).doubleValue()),
				null);
	}

	public static class RPointsConfigurator extends PlotElement.PlotElementRConfigurator {
		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			Points p = (Points) pe;
			// A size of 2.0 writes cex=2.0, twice R's normal dot. A null size writes 0.5, half of
			// it.
			return String.format("points(%s, %s, col=%s, pch=20, cex=%s)", vector(p.x), vector(p.y), RCOLOR.getRname(p.color.firstElement()),
					p.size == null ? "0.5" : p.size.toString());
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window) {
			return range(((Points) pe).x, Line.logX(pe));
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window) {
			return range(((Points) pe).y, Line.logY(pe));
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n) {
			getSetting("col", "0", leg, n)[index] = RCOLOR.getRname(pe.color.firstElement());
			// pch 20 makes the legend symbol the same solid dot as the plotted points.
			getSetting("pch", "NA", leg, n)[index] = "20";
		}
	}
}
