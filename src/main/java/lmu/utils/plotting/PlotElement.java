package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

/**
 * Something drawn in a plot; its nested R...Configurator gives the R code that draws it.
 */
public abstract class PlotElement {
	public String name;
	/** a name that R takes as a variable, unique in its plot */
	public String unique_name;
	public PlotConfiguration config;
	public Vector<Color> color = new Vector<Color>(Collections.singletonList(Color.BLACK));
	/** set once the element's data is in the R session */
	public boolean saved = false;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setConfig(PlotConfiguration config) {
		this.config = config;
		config.addElement(this);
	}

	public void setColor(Color c) {
		color = new Vector<Color>(Collections.singletonList(c));
	}

	public void setColor(Vector<Color> c) {
		color = c;
	}

	/**
	 * The options that can be set on the element by name; none here.
	 */
	public HashMap<String, PlotOption> getOptions() {
		return new HashMap<String, PlotOption>();
	}

	protected Object setOptionalParameter(Object current, Object value) {
		return value != null ? value : current;
	}

	/** the data under the shape, none by default */
	public Collection<Object> getDataAt(Shape s) {
		return null;
	}

	/** the data of the element, none by default */
	public Collection<Object> getData() {
		return null;
	}

	/** the data with its plot coordinates, none by default */
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		return null;
	}

	/**
	 * The R code of one kind of element: the command that draws it, its x and y range (null: none)
	 * and its legend entries.
	 */
	public static abstract class PlotElementRConfigurator {
		public abstract String getCommand(PlotElement pe, boolean fit_window);

		public abstract lmu.utils.Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window);

		public abstract lmu.utils.Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window);

		public abstract int numberOfLegendElements(PlotElement pe);

		public void addLegendName(PlotElement pe, Collection<String> names) {
			if (numberOfLegendElements(pe) > 0) {
				names.add(pe.getName());
			}
		}

		/**
		 * Fills the legend settings (col, lwd, lty, pch, fill: R expressions) at index.
		 */
		public abstract void configureLegend(PlotElement pe, int index, HashMap<String, String[]> leg, int n_legend_elements);

		/**
		 * Whether the element draws the plot's frame, title and axes itself.
		 */
		public boolean ownsFrame() {
			return false;
		}

		/**
		 * The legend setting of key, made with default values when missing.
		 */
		protected String[] getSetting(String key, String def, HashMap<String, String[]> leg, int n) {
			return leg.computeIfAbsent(key, k -> {
				String[] s = new String[n];
				java.util.Arrays.fill(s, def);
				return s;
			});
		}

		/**
		 * The numbers as an R vector; long ones are read from a file, so that no line sent to R
		 * gets too long.
		 */
		public static String vector(Collection<? extends Number> v) {
			if (v.size() <= 100) {
				return Rsession.c(v);
			}
			File f = FileUtils.createTmpFile(null, "rvector", ".txt");
			f.deleteOnExit();
			try (PrintWriter pw = FileUtils.getWriter(f)) {
				v.forEach(n -> pw.println(Rsession.getRdouble(n == null ? null : n.doubleValue())));
			}
			return "scan(" + Rsession.quote(f.getAbsolutePath()) + ", quiet=TRUE)";
		}

		/**
		 * The smallest and largest finite value, leaving out values of 0 or less on a log axis;
		 * null when there is none.
		 */
		public static lmu.utils.Pair<Double, Double> range(Collection<? extends Number> v, boolean log) {
			Double min = null, max = null;
			for (Number n : v) {
				double d = n == null ? Double.NaN : n.doubleValue();
				if (Double.isNaN(d) || Double.isInfinite(d) || (log && d <= 0)) {
					continue;
				}
				min = min == null ? d : Math.min(min, d);
				max = max == null ? d : Math.max(max, d);
			}
			return min == null ? null : lmu.utils.Pair.create(min, max);
		}

		public static class RCOLOR {
			/**
			 * The colour as an R string "#RRGGBB", with alpha when it is not opaque.
			 */
			public static String getRname(Color c) {
				return c.getAlpha() == 255 ? String.format("\"#%06X\"", c.getRGB() & 0xFFFFFF)
						: String.format("\"#%06X%02X\"", c.getRGB() & 0xFFFFFF, c.getAlpha());
			}
		}
	}
}
