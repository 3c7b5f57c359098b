/*
 * Keeps the data and axis ranges of DensityScatter but draws each point as a small dot, coloured
 * by R's densCols. It stays out of the legend: it reports zero entries and fills no settings.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;


/**
 * Points (x, y) as dots coloured by the density of points around them.
 */
public class DensityScatter2 extends DensityScatter {

	public <A extends Number, B extends Number> DensityScatter2(String name, PlotConfiguration config, Collection<A> x, Collection<B> y,
			Integer nrpoints) {
		super(name, config, x, y, nrpoints);
	}

	public static class RDensityScatter2Configurator extends RDensityScatterConfigurator {
		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			DensityScatter d = (DensityScatter) pe;
			// local keeps x and y out of the R session's global variables. pch=20 with cex=0.5
			// gives small solid dots.
			return String.format("local({x<-%s; y<-%s; points(x, y, col=densCols(x, y), pch=20, cex=0.5)})", vector(d.x), vector(d.y));
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 0;
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n) {
		}
	}
}
