/*
 * Turns ((column, row), value) cells into an R barplot call: the constructor collects the distinct
 * column and row names in first-seen order, matrix sums the values into a column-major grid with
 * one row per row name, and RBarplotConfigurator writes that grid, the names, the colours and the
 * configuration's title, labels, axis setting and log scale into the command. The configurator
 * claims the frame and reports no plot ranges, and the row names feed the legend, with fill
 * colours taken from the colour list in turn.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotConfiguration.LABEL_ROTATION;

/**
 * Bars of values per column and row: the rows of a column stand side by side or stacked, one
 * colour a row. The bar plot draws the plot's frame, title and axes itself.
 */
public class Barplot extends PlotElement {
	Vector<Pair<Pair<String, String>, Object>> data;
	Vector<String> columns, rows;
	boolean first_is_column = true;
	boolean besides = true;
	boolean show_names = true;
	LABEL_ROTATION rotation = LABEL_ROTATION.PARALLEL_TO_AXIS;

	/**
	 * data: ((column, row), value); the values of a repeated cell add up.
	 */
	public Barplot(String name, PlotConfiguration config, Vector<Pair<Pair<String, String>, Object>> data) {
		this(name, config, data, true);
	}

	Barplot(String name, PlotConfiguration config, Vector<Pair<Pair<String, String>, Object>> data, boolean first_is_column) {
		setName(name);
		setConfig(config);
		this.data = data;
		this.first_is_column = first_is_column;
		// LinkedHashSet drops repeated names but keeps first-seen order, which fixes the order of
		// the matrix; with first_is_column false the two names of each cell swap roles.
		columns = new Vector<String>(new LinkedHashSet<String>(ObjectGetter.map(data, d -> column(d))));
		rows = new Vector<String>(new LinkedHashSet<String>(ObjectGetter.map(data, d -> row(d))));
	}

	/**
	 * With whether the first name of a cell is its column (else its row), whether rows stand side
	 * by side, the space between bars and between columns (null: R's defaults) and the row colours.
	 */
	public Barplot(String name, PlotConfiguration config, Vector<Pair<Pair<String, String>, Object>> data, boolean first_is_column, boolean besides,
			Double space, Double group_space, Color... colors) {
		this(name, config, data, first_is_column);
		this.besides = besides;
		setColors(colors);
	}

	String column(Pair<Pair<String, String>, Object> d) {
		return first_is_column ? d.getFirst().getFirst() : d.getFirst().getSecond();
	}

	String row(Pair<Pair<String, String>, Object> d) {
		return first_is_column ? d.getFirst().getSecond() : d.getFirst().getFirst();
	}

	public static <A, B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Collection<A> a,
			MapGetter<A, String> namegetter, MapGetter<A, B> valuegetter) {
		// Each item becomes a cell in its own column with the empty row name, which
		// numberOfLegendElements takes as having no legend.
		return new Barplot(name, config, ObjectGetter.map(a, d -> Pair.create(Pair.create(namegetter.get(d), ""), (Object) valuegetter.get(d))));
	}

	public void setBesides(boolean b) {
		besides = b;
	}

	public void setLabelRotation(LABEL_ROTATION r) {
		rotation = r;
	}

	public void setColors(Color... colors) {
		setColor(new Vector<Color>(Arrays.asList(colors)));
	}

	public void hideXLabels() {
		show_names = false;
	}

	/**
	 * Makes room below the plot for the column names.
	 */
	public void autoAdjustBottomMargin(PlotConfiguration config) {
		((Rplot.RPlotConfiguration) config).setBottomMargin(
				Math.max(5, 1.1 * Rplot.RPlotConfiguration.getLabelWidthInMarginUnits((Rplot.RPlotConfiguration) config, columns)));
	}

	Vector<Double> matrix() {
		Double[] m = new Double[rows.size() * columns.size()];
		// Cells with no data stay 0, and a null value below also adds 0.
		Arrays.fill(m, 0.0);
		for (Pair<Pair<String, String>, Object> d : data) {
			// R fills a matrix column by column, so with nrow equal to the row count the cell of
			// column c and row r lies at c*rows+r; e.g. 2 rows, column 1 and row 0 give index 2.
			int i = columns.indexOf(column(d)) * rows.size() + rows.indexOf(row(d));
			// A repeated cell adds to the sum; a value that is no Number throws
			// ClassCastException.
			m[i] += d.getSecond() == null ? 0 : ((Number) d.getSecond()).doubleValue();
		}
		return new Vector<Double>(Arrays.asList(m));
	}

	public static class RBarplotConfigurator extends PlotElement.PlotElementRConfigurator {
		@Override
		public boolean ownsFrame() {
			return true;
		}

		@Override
		public String getCommand(PlotElement pe, boolean fit_window) {
			Barplot b = (Barplot) pe;
			Rplot.RPlotConfiguration c = (Rplot.RPlotConfiguration) b.config;
			// axes follows whether the configuration shows side 1, and log="y" is appended only
			// for a log y scale; names, title and labels go through Rsession.quote so quotes and
			// backslashes reach R intact.
			return String.format("barplot(matrix(%s, nrow=%d, dimnames=list(c(%s), c(%s))), beside=%s, col=c(%s), las=%d, axisnames=%s, "
					+ "axes=%s, main=%s, xlab=%s, ylab=%s%s)", vector(b.matrix()), b.rows.size(), StringUtils.join(",", b.rows, Rsession::quote),
					StringUtils.join(",", b.columns, Rsession::quote), b.besides ? "TRUE" : "FALSE",
					StringUtils.join(",", b.color, RCOLOR::getRname), b.rotation.las, b.show_names ? "TRUE" : "FALSE", c.isAxisShown(1) ? "TRUE" : "FALSE",
					Rsession.quote(c.title == null ? "" : c.title), Rsession.quote(c.xlabel), Rsession.quote(c.ylabel), c.logy ? ", log=\"y\"" : "");
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window) {
			// No range is given here: barplot chooses its own bar positions.
			return null;
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window) {
			return null;
		}

		/**
		 * One entry a row, when there are rows with names.
		 */
		@Override
		public int numberOfLegendElements(PlotElement pe) {
			Barplot b = (Barplot) pe;
			// A single row with the empty name, as createFromCategoryCounts makes, means plain
			// bars and so no legend entries.
			return b.rows.size() == 1 && b.rows.get(0).isEmpty() ? 0 : b.rows.size();
		}

		@Override
		public void addLegendName(PlotElement pe, Collection<String> names) {
			if (numberOfLegendElements(pe) > 0) {
				// The names follow the matrix's row order, so they line up with the colours that
				// configureLegend assigns.
				names.addAll(((Barplot) pe).rows);
			}
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n) {
			Barplot b = (Barplot) pe;
			for (int i = 0; i < numberOfLegendElements(pe); i++) {
				// index is this element's first slot in the legend; colours repeat by row, e.g.
				// with 3 rows and 2 colours the third row gets the first colour again.
				getSetting("fill", "NA", leg, n)[index + i] = RCOLOR.getRname(b.color.get(i % b.color.size()));
			}
		}
	}
}
