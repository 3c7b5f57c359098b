/*
 * Draws boxes with R's bxp from statistics that are already computed, not from raw data. The
 * configurator joins every box's five numbers into one list and reads it back as a five-row
 * matrix. It places box i at x = i and gives it the fill colour with the same index. The x range
 * leaves half a unit on each side, and the y range covers every statistic. Legend entries come
 * from the colours, and their labels from the names.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;

/**
 * Boxes drawn from given statistics (min, 25%, median, 75%, max), box i at x = i.
 */
public class Boxplot extends PlotElement {
	Vector<String> names;
	Vector<Vector<Double>> stats;
	Vector<Color> colors = new Vector<Color>();
	boolean axes = true;

	@SafeVarargs
	public Boxplot(String name, PlotConfiguration config, Integer width, Vector<String> names, Vector<Double>... quantiles) {
		setName(name);
		setConfig(config);
		this.names = names;
		// Each varargs vector is one box and must hold exactly five values, in the order of the
		// class comment, because getCommand reads the joined list as a matrix with nrow=5.
		this.stats = ObjectGetter.toVector(quantiles);
	}

	public void setColors(Vector<Color> colors) {
		this.colors = colors;
	}

	public void setAxes(boolean axes) {
		this.axes = axes;
	}

	/**
	 * Makes room below the plot for the names, factor times the widest.
	 */
	public void autoAdjustBottomMargin(PlotConfiguration config, double factor) {
		((Rplot.RPlotConfiguration) config).setBottomMargin(
				Math.max(5, factor * Rplot.RPlotConfiguration.getLabelWidthInMarginUnits((Rplot.RPlotConfiguration) config, names)));
	}

	public static class RBoxplotConfigurator extends PlotElement.PlotElementRConfigurator {
		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			Boxplot b = (Boxplot) pe;
			Vector<Double> all = new Vector<Double>();
			// Boxes are appended one after another, and R fills a matrix column by column. With
			// two boxes a and b, the list [a1..a5, b1..b5] gives column 1 = box a and column 2 =
			// box b.
			b.stats.forEach(all::addAll);
			// n=rep(1, k) gives each of the k boxes a count of one. at=1:k puts the boxes at the
			// positions that getXplotRange allows for.
			return String.format("bxp(list(stats=matrix(%s, nrow=5), n=rep(1, %d), names=c(%s)), at=1:%d, boxfill=c(%s), axes=%s, add=TRUE)",
					vector(all), b.stats.size(), StringUtils.join(",", b.names, Rsession::quote), b.stats.size(),
					StringUtils.join(",", b.colors, RCOLOR::getRname), b.axes ? "TRUE" : "FALSE");
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window) {
			// With three boxes the range is 0.5 to 3.5, so the outer boxes at 1 and 3 are not cut
			// off at the border.
			return Pair.create(0.5, ((Boxplot) pe).stats.size() + 0.5);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window) {
			Vector<Double> all = new Vector<Double>();
			((Boxplot) pe).stats.forEach(all::addAll);
			return range(all, Line.logY(pe));
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return ((Boxplot) pe).colors.size();
		}

		@Override
		public void addLegendName(PlotElement pe, java.util.Collection<String> names) {
			names.addAll(((Boxplot) pe).names);
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n) {
			Vector<Color> c = ((Boxplot) pe).colors;
			for (int i = 0; i < c.size(); i++) {
				// Box i of this element fills legend slot index + i. Slots not set here keep "NA",
				// which means no fill.
				getSetting("fill", "NA", leg, n)[index + i] = RCOLOR.getRname(c.get(i));
			}
		}
	}
}
