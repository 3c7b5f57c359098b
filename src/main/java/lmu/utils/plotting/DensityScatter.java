/*
 * Turns x and y into doubles once, at construction. It then emits an R smoothScatter call that
 * paints the smoothed density of the points onto the open plot, with colours from white to the
 * element's first colour. Axis ranges are taken over x and over y separately, leaving out values
 * of 0 or less on a log axis. The element adds one filled legend entry in its colour.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * Points (x, y) shown as their smoothed density, from white to the element's colour.
 */
public class DensityScatter extends PlotElement {
	Vector<Double> x, y;
	/** how many of the points in the sparsest areas are drawn as dots */
	Integer nrpoints;

	public <A extends Number, B extends Number> DensityScatter(String name, PlotConfiguration config, Collection<A> x, Collection<B> y,
			Integer nrpoints) {
		setName(name);
		setConfig(config);
		this.x = ObjectGetter.map(x, d -> d.doubleValue());
		this.y = ObjectGetter.map(y, d -> d.doubleValue());
		this.nrpoints = nrpoints;
		// Blue is the default dense end of the colour ramp. A later setColor replaces it.
		setColor(Color.BLUE);
	}

	public static class RDensityScatterConfigurator extends PlotElement.PlotElementRConfigurator {
		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			DensityScatter d = (DensityScatter) pe;
			// A null nrpoints becomes 0, so no outlying points are drawn as dots. add=TRUE draws
			// into the plot that is already open instead of starting a new one.
			return String.format("smoothScatter(%s, %s, add=TRUE, nrpoints=%d, colramp=colorRampPalette(c(\"white\", %s)))", vector(d.x), vector(d.y),
					d.nrpoints == null ? 0 : d.nrpoints, RCOLOR.getRname(d.color.firstElement()));
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window) {
			return range(((DensityScatter) pe).x, Line.logX(pe));
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window) {
			return range(((DensityScatter) pe).y, Line.logY(pe));
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n) {
			getSetting("fill", "NA", leg, n)[index] = RCOLOR.getRname(pe.color.firstElement());
		}
	}
}
