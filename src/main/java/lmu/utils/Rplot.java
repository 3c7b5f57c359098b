/*
 * Builds R source text for one plot and sends it to an Rsession. The constructor opens a graphics
 * device on a temporary file. plot asks each element's configurator for frame ranges, drawing
 * commands and legend entries. endDevice sends dev.off() so the file is complete. getPlotFile and
 * getBufferedImage end the device themselves, so plot must be called before them. When
 * session.use_command_file is set, plot without close and endDevice also call executeCommandFile.
 */
package lmu.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.plotting.Axis;
import lmu.utils.plotting.PlotConfiguration;
import lmu.utils.plotting.PlotElement;
import lmu.utils.plotting.PlotElement.PlotElementRConfigurator;

/**
 * One plot on an R graphics device that writes a temporary file: the frame, axes, each element and
 * the legend of its configuration.
 */
public class Rplot {
	public enum DEVICE {
		PNG("png"), PDF("pdf"), SVG("svg"), JPEG("jpeg");

		final String rname;

		DEVICE(String rname) {
			this.rname = rname;
		}
	}

	/**
	 * Size, labels, limits, axes, margins and legend of a plot in R.
	 */
	public static class RPlotConfiguration extends PlotConfiguration {
		/**
		 * Pixels for PNG and JPEG; for PDF and SVG the constructor divides them by 72 to get
		 * inches.
		 */
		int width = 480, height = 480, dpi = 72;
		/**
		 * null leaves cex out of the par call.
		 */
		Double scale = null;
		public String xlabel = "", ylabel = "", title = null;
		Pair<Double, Double> xlimits, ylimits;
		public boolean logx = false, logy = false;
		String legend_pos = null, legend_title = null;
		Vector<String> legend_names = null;
		boolean erase_legend_box = false;
		/**
		 * Until setAxes is called, plot draws a default axis below and on the left.
		 */
		boolean axes_set = false;
		Axis xaxis, yaxis;
		/**
		 * Ordered as in R's par(mar): bottom, left, top, right; these are R's defaults.
		 */
		Double[] margins = { 5.1, 4.1, 4.1, 2.1 };

		public void setWidth(int w) {
			width = w;
		}

		public void setHeight(int h) {
			height = h;
		}

		public void setDpi(int dpi) {
			this.dpi = dpi;
		}

		/** the size of text and symbols, relative to R's default */
		public void setScale(double scale) {
			this.scale = scale;
		}

		public void setXlabel(String l) {
			xlabel = l;
		}

		public void setYlabel(String l) {
			ylabel = l;
		}

		public void setTitle(String t) {
			title = t;
		}

		public void setXlimits(Pair<Double, Double> l) {
			xlimits = l;
		}

		public void setYlimits(Pair<Double, Double> l) {
			ylimits = l;
		}

		public void setLogX(boolean b) {
			logx = b;
		}

		public void setLogY(boolean b) {
			logy = b;
		}

		/** R's legend position, such as "topright" */
		public void configureLegend(String pos) {
			legend_pos = pos;
		}

		/**
		 * The legend with its own names in place of the elements' names.
		 */
		public void configureLegend(String pos, Vector<String> names, String title) {
			legend_pos = pos;
			legend_names = names;
			legend_title = title;
		}

		public void set_erase_box_around_legend(boolean b) {
			erase_legend_box = b;
		}

		/**
		 * The axes below and left; null draws none there.
		 */
		public void setAxes(Axis x, Axis y) {
			axes_set = true;
			xaxis = x;
			yaxis = y;
		}

		/** whether the plot shows an axis on R's side 1 (below) or 2 (left) */
		public boolean isAxisShown(int side) {
			// For example, after setAxes(x, null) side 2 reports false, while before any setAxes
			// both sides report true.
			return !axes_set || (side == 1 ? xaxis : yaxis) != null;
		}

		public void setBottomMargin(double lines) {
			margins[0] = lines;
		}

		/** margins in lines of text: below, left, above, right; null keeps a margin */
		public void setMargins(Double bottom, Double left, Double top, Double right) {
			Double[] m = { bottom, left, top, right };
			for (int i = 0; i < 4; i++) {
				margins[i] = m[i] != null ? m[i] : margins[i];
			}
		}

		/**
		 * The width of the widest label in lines of margin text (a character is about half a
		 * line), at the plot's scale.
		 */
		public static double getLabelWidthInMarginUnits(RPlotConfiguration config, Collection<String> labels) {
			// Null labels count as 0 characters, and the floor 0 makes an empty collection give 0;
			// 10 characters at scale 1.5 give 10 * 0.5 * 1.5 = 7.5 lines.
			int longest = NumUtils.max(labels, l -> l == null ? 0 : l.length(), 0);
			return longest * 0.5 * (config.scale == null ? 1 : config.scale);
		}
	}

	public Rsession session;
	RPlotConfiguration config;
	File plot_file;
	boolean open = false;

	public Rplot(RPlotConfiguration config, Rsession session) {
		this(config, DEVICE.PNG, session);
	}

	/**
	 * Opens the device at once, in the configuration's size.
	 */
	public Rplot(RPlotConfiguration config, DEVICE device, Rsession session) {
		this.config = config;
		this.session = session;
		plot_file = FileUtils.createTmpFile(null, "rplot", "." + device.rname);
		String file = Rsession.quote(Rsession.wescape(plot_file.getAbsolutePath()));
		boolean bitmap = device == DEVICE.PNG || device == DEVICE.JPEG;
		// Bitmap devices take pixels and a resolution; vector devices take inches, so 480 px
		// becomes 480/72 ≈ 6.67.
		session.invokeCommand(bitmap ? String.format("%s(%s, width=%d, height=%d, res=%d, type=\"cairo\")", device.rname, file, config.width, config.height, config.dpi)
				: String.format("%s(%s, width=%s, height=%s)", device.rname, file, Rsession.getRdouble(config.width / 72.0), Rsession.getRdouble(config.height / 72.0)));
		// Lets endDevice send dev.off() once for this device.
		open = true;
	}

	/**
	 * Walks from the element's class up through its superclasses. It takes the first declared
	 * nested class that implements PlotElementRConfigurator and is not abstract, and creates it
	 * through its no-argument constructor, so a subclass's own configurator comes before an
	 * inherited one.
	 */
	static PlotElementRConfigurator getConfigurator(PlotElement pe) {
		for (Class<?> c = pe.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> n : c.getDeclaredClasses()) {
				if (PlotElementRConfigurator.class.isAssignableFrom(n) && !java.lang.reflect.Modifier.isAbstract(n.getModifiers())) {
					try {
						return (PlotElementRConfigurator) n.getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new FRuntimeException("cannot create %s", e, n.getName());
					}
				}
			}
		}
		throw new FRuntimeException("no R configurator for %s", pe.getClass().getName());
	}

	static String range(Pair<Double, Double> limits, Vector<Pair<Double, Double>> ranges) {
		Pair<Double, Double> r = limits;
		for (Pair<Double, Double> p : ranges) {
			// Given limits win outright. Otherwise null ranges are skipped and the rest widen to
			// their union; for example (0,2) and (1,5) give (0,5).
			r = limits != null || p == null ? r : r == null ? p : Pair.create(Math.min(r.first, p.first), Math.max(r.second, p.second));
		}
		// With no limits and no ranges, the axis spans 0 to 1.
		r = r != null ? r : Pair.create(0.0, 1.0);
		return Rsession.c(ObjectGetter.toVector(r.first, r.second));
	}

	/**
	 * Draws the plot: frame, axes, elements and legend; close ends the device.
	 */
	public void plot(boolean close) {
		// Insertion order keeps the elements' configuration order for drawing and for legend
		// indices.
		Map<PlotElement, PlotElementRConfigurator> conf = new java.util.LinkedHashMap<PlotElement, PlotElementRConfigurator>();
		ObjectGetter.apply(config.elements, pe -> conf.put(pe, getConfigurator(pe)));
		StringBuilder cmd = new StringBuilder(String.format("par(mar=%s%s)\n", Rsession.c(java.util.Arrays.asList(config.margins)),
				config.scale == null ? "" : ", cex=" + Rsession.getRdouble(config.scale)));
		// The empty frame, axes and box are drawn only when no configurator draws its own frame.
		if (ObjectGetter.filteredSize(conf.values(), c -> c.ownsFrame()) == 0) {
			String log = (config.logx ? "x" : "") + (config.logy ? "y" : "");
			cmd.append(String.format("plot(NA, xlim=%s, ylim=%s, log=\"%s\", xlab=%s, ylab=%s, main=%s, axes=FALSE)\n",
					range(config.xlimits, ObjectGetter.map(conf.entrySet(), e -> e.getValue().getXplotRange(e.getKey(), true))),
					range(config.ylimits, ObjectGetter.map(conf.entrySet(), e -> e.getValue().getYplotRange(e.getKey(), true))), log,
					Rsession.quote(config.xlabel), Rsession.quote(config.ylabel), Rsession.quote(config.title == null ? "" : config.title)));
			// After setAxes, a null axis leaves that side without an axis.
			for (Axis a : config.axes_set ? new Axis[] { config.xaxis, config.yaxis } : new Axis[] { new Axis(Axis.SIDE.BELOW), new Axis(Axis.SIDE.LEFT) }) {
				if (a != null) {
					cmd.append(a.getCommand()).append('\n');
				}
			}
			cmd.append("box()\n");
		}
		ObjectGetter.apply(conf.entrySet(), e -> cmd.append(e.getValue().getCommand(e.getKey(), true)).append('\n'));
		cmd.append(legend(conf));
		session.invokeCommand(cmd.toString());
		if (close) {
			endDevice();
		} else if (session.use_command_file) {
			// Without close the device stays open, so more can be drawn on it before endDevice.
			session.executeCommandFile(Rsession.default_timeout);
		}
	}

	String legend(Map<PlotElement, PlotElementRConfigurator> conf) {
		Vector<PlotElement> shown = ObjectGetter.filter(conf.keySet(), pe -> !config.not_in_legend.contains(pe));
		// The initial 0 keeps the count an int even when no element is shown.
		int n = NumUtils.sum(shown, pe -> conf.get(pe).numberOfLegendElements(pe), 0);
		if (config.legend_pos == null || n == 0) {
			return "";
		}
		Vector<String> names = new Vector<String>();
		HashMap<String, String[]> leg = new HashMap<String, String[]>();
		int index = 0;
		for (PlotElement pe : shown) {
			conf.get(pe).addLegendName(pe, names);
			conf.get(pe).configureLegend(pe, index, leg, n);
			// index is where the next element's entries start among the n legend entries.
			index += conf.get(pe).numberOfLegendElements(pe);
		}
		// Names from configureLegend replace the collected names entirely.
		names = config.legend_names != null ? config.legend_names : names;
		StringBuilder sb = new StringBuilder(String.format("legend(%s, legend=c(%s)", Rsession.quote(config.legend_pos),
				StringUtils.join(",", names, s -> Rsession.quote(s == null ? "" : s))));
		for (Map.Entry<String, String[]> e : leg.entrySet()) {
			// Each attribute array is cut to the smaller of n and the number of names; for
			// example, 3 entries with 2 custom names keep the first 2 values.
			sb.append(String.format(", %s=c(%s)", e.getKey(), String.join(",", java.util.Arrays.copyOf(e.getValue(), Math.min(n, names.size())))));
		}
		if (config.legend_title != null && !config.legend_title.isEmpty()) {
			sb.append(", title=").append(Rsession.quote(config.legend_title));
		}
		// bty="n" draws the legend without its surrounding box.
		return sb.append(config.erase_legend_box ? ", bty=\"n\")\n" : ")\n").toString();
	}

	/**
	 * Closes the device, so that its file is complete.
	 */
	public void endDevice() {
		// A second call, or a call after getPlotFile, sends nothing.
		if (!open) {
			return;
		}
		open = false;
		session.invokeCommand("dev.off()");
		if (session.use_command_file) {
			session.executeCommandFile(Rsession.default_timeout);
		}
	}

	public File getPlotFile() {
		endDevice();
		return plot_file;
	}

	public BufferedImage getBufferedImage() {
		return ImageUtils.readImage(getPlotFile());
	}

	public void savePlotCommandFile(File f) {
		session.saveCommandFile(f);
	}

	/**
	 * Ends the device and the R session and deletes the file; safe to call more than once.
	 */
	public void destroy() {
		// The device is ended only while the session has a process; the session is destroyed and
		// the file deleted in either case.
		if (session.process != null) {
			endDevice();
		}
		session.destroy();
		plot_file.delete();
	}
}
