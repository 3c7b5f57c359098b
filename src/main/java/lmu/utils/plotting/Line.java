/*
 * Holds x and y as doubles, plus a width and one of four styles that RLineObjectConfigurator turns
 * into R's lwd and lty. The factories convert numbers of any type, either from two parallel
 * vectors or from a collection through two getters. The configurator emits a lines call and the
 * axis ranges. logX and logY read whether the plot's R configuration uses a log axis; elements of
 * other kinds call them for their own ranges.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.Vector;

import lmu.utils.NumUtils.NumberGetter;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;

/**
 * A line through points (x, y).
 */
public class Line extends PlotElement implements LineObject {
	/** R's line types 1 to 4 */
	public enum STYLE {
		CONTINUOUS, DASHED, DOTTED, DOTDASH
	}

	Vector<Double> x, y;
	int width = 2;
	STYLE style = STYLE.CONTINUOUS;

	public Line(String name, PlotConfiguration config, Vector<Double> x, Vector<Double> y) {
		setName(name);
		setConfig(config);
		this.x = x;
		this.y = y;
	}

	public static <A extends Number, B extends Number> Line create(String name, PlotConfiguration config, Vector<A> x, Vector<B> y) {
		// y is read by index for each x, so y must have at least as many elements as x. Any extra
		// y values are dropped.
		return new Line(name, config, ObjectGetter.map(x, d -> d.doubleValue()), ObjectGetter.mapIndex(x.size(), i -> y.get(i).doubleValue()));
	}

	public static <C, A extends Number, B extends Number> Line create(String name, PlotConfiguration config, Collection<C> data,
			NumberGetter<C, A> xg, NumberGetter<C, B> yg) {
		// Both getters run over data in its iteration order, so the i-th x and the i-th y come
		// from the same item.
		return new Line(name, config, ObjectGetter.map(data, d -> xg.get(d).doubleValue()), ObjectGetter.map(data, d -> yg.get(d).doubleValue()));
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public LineObject setWidth(int width) {
		this.width = width;
		// Returns the element so that width and style settings can be chained.
		return this;
	}

	@Override
	public STYLE getStyle() {
		return style;
	}

	@Override
	public LineObject setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	static boolean logX(PlotElement pe) {
		// Gives false when the plot's configuration is not an R configuration, so ranges then keep
		// values of 0 and below.
		return pe.config instanceof Rplot.RPlotConfiguration && ((Rplot.RPlotConfiguration) pe.config).logx;
	}

	static boolean logY(PlotElement pe) {
		return pe.config instanceof Rplot.RPlotConfiguration && ((Rplot.RPlotConfiguration) pe.config).logy;
	}

	public static class RLineConfigurator extends RLineObjectConfigurator {
		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			Line l = (Line) pe;
			return String.format("lines(%s, %s, %s)", vector(l.x), vector(l.y), getOptions(l));
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window) {
			return range(((Line) pe).x, logX(pe));
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window) {
			return range(((Line) pe).y, logY(pe));
		}
	}
}
