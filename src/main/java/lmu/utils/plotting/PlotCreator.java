/*
 * Wraps an R plotting session behind a Java API. The factory methods (line, hist, cumhist, points,
 * scatter, and the bar and box builders) build plot elements against one shared
 * RPlotConfiguration, and each takes its color from one shared iterator. getImageData then has the
 * Rplot render that configuration to a file and returns the file's bytes. By default, rendering is
 * followed by reset, which replaces the configuration, the R session and the color iterator, so
 * elements belong to the next render after they are added. With save_data on, many factories also
 * record their numbers by element name, and writeData(File) dumps them as text files. Heat maps
 * are drawn separately by HeatMapBuilder in their own R session.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.NumUtils.NumberGetter;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rplot.DEVICE;
import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.Axis.SIDE;
import lmu.utils.plotting.PlotConfiguration.LABEL_ROTATION;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * PlotCreator container class for easier plotting
 *
 */
public class PlotCreator {
	/**
	 * When true, line, points, scatter, idxline and some hist and cumhist overloads record their
	 * input numbers in plot_element2data for writeData; several other plot types throw instead.
	 */
	boolean save_data = false;
	/**
	 * Directory name for saved data, derived from the title by setTitle or generated by writeData;
	 * reset does not clear it.
	 */
	String title_save_data;
	File write_outdir;
	/**
	 * Saved numbers keyed by element name, so two elements with the same name keep only the later
	 * one's data; writeData(File) clears it.
	 */
	HashMap<String, PlotData> plot_element2data = new HashMap<String, PlotData>();
	Rsession rsession;
	DEVICE device = DEVICE.PNG;
	Rplot rp;
	public RPlotConfiguration config = new RPlotConfiguration();
	/**
	 * Shared color source: each factory call takes the next color, and reset restarts it from the
	 * beginning.
	 */
	Iterator<Color> cit;
	int width = 480;
	int height = 480;
	int dpi = 80;
	double xtics_scale = 1.0;
	/**
	 * One-shot size overrides: reset applies them to the new configuration and then clears them,
	 * so they affect only the plot that reset starts.
	 */
	Integer auto_width = null;
	Integer auto_height = null;
	File debugFile = null;
	/**
	 * Custom x tick positions and labels; when set, getImageData draws them with an extra R axis()
	 * call after the main plot.
	 */
	Vector<Pair<Double, String>> xtics = null;
	Boxplot boxp;
	boolean xtics_vertical = true;

	public PlotCreator() {
		// Creates the first configuration, R session and Rplot, so factories and rp can be used
		// right away.
		reset();
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setXticsScale(double scale) {
		this.xtics_scale = scale;
	}

	public void setXTics(Vector<Pair<Double, String>> xtics) {
		this.xtics = xtics;
	}

	public void setDevice(DEVICE device) {
		this.device = device;
	}

	public void setSaveData(boolean save_data) {
		this.save_data = save_data;
	}

	public Rsession getSession() {
		return rsession;
	}

	public void destroy() {
		// Ends the current Rplot's session without creating a replacement, unlike reset.
		rp.session.destroy();
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	/**
	 * Starts a fresh plot with the current size and dpi. Elements, limits, title and legend
	 * settings added to the old configuration are dropped, and xtics and their scale return to
	 * defaults.
	 */
	public void reset() {
		config = new RPlotConfiguration();
		xtics = null;
		xtics_scale = 1.0;
		config.setWidth(auto_width != null ? auto_width : width);
		config.setHeight(auto_height != null ? auto_height : height);
		config.setDpi(dpi);
		// Cleared after use so the next reset falls back to width and height.
		auto_width = null;
		auto_height = null;
		// The previous Rplot is released before a new session replaces it.
		if (rp != null)
			rp.destroy();
		// This is a static field, so the timeout applies to every Rsession created afterwards, not
		// only this one.
		Rsession.default_timeout = 200000;
		rsession = new Rsession();
		rp = new Rplot(config, device, rsession);
		config.setXlabel("");
		config.setYlabel("");
		cit = ColorManager.getColorIterator();
	}

	public void setLimits(Double x1, Double x2, Double y1, Double y2) {
		// Each axis is limited only when both ends are given; a single null leaves that axis
		// unchanged.
		if (x1 != null && x2 != null)
			config.setXlimits(Pair.create(x1, x2));
		if (y1 != null && y2 != null)
			config.setYlimits(Pair.create(y1, y2));
	}

	public void setLabels(String x, String y, String legend) {
		config.setXlabel(x);
		config.setYlabel(y);
		// A null legend leaves the legend configuration as it was.
		if (legend != null) {
			config.configureLegend(legend);
		}
	}

	/**
	 * Method for erasing borders around legends in plots
	 */
	public void erase_legend_borders() {
		config.set_erase_box_around_legend(true);
	}

	public void setLog(boolean x, boolean y) {
		config.setLogX(x);
		config.setLogY(y);
	}

	public void setTitle(String title, Object... data) {
		// The title is used as a format string, so a literal percent sign must be written as %%.
		config.setTitle(String.format(title, data));
		// Builds a directory-safe name: whitespace becomes underscores, and parentheses, angle
		// brackets, =, % and commas are removed. For example, "A (n=5)" gives "plotdata_A_(n=5)"
		// and then "plotdata_A_n5".
		title_save_data = String.format("plotdata_" + title, data).replaceAll("\\s+", "_").
				replaceAll("\\(", "").replaceAll("\\)", ""). replaceAll("\\>","").replaceAll("\\<","").replaceAll("\\=", "").replaceAll("\\%", "").replaceAll("\\,", "");
	}

	public BufferedImage getImage() {
		return getImage(false);
	}

	public BufferedImage getImage(boolean close) {
		// reset is always true on this path, so the plot is reset after rendering unless close
		// destroys the session instead.
		return getImage(close, true);
	}

	public byte[] getImageData() {
		return getImageData(false);
	}

	public byte[] getImageData(boolean close) {
		return getImageData(close, true);
	}

	public void setXticsVertical(boolean b) {
		xtics_vertical = b;
	}

	/**
	 * Renders the current configuration, draws any custom x tics on top, reads the plot file's
	 * bytes and then, by the flags, destroys or resets the state.
	 */
	public byte[] getImageData(boolean close, boolean reset) {
		Logger log = LogConfig.getLogger();
		log.debug("start");
		// With custom tics, only a left axis is configured; the bottom axis is left to the axis()
		// call after plotting.
		if (xtics != null) {
			config.setAxes(null, new Axis(SIDE.LEFT));
		}
		log.debug("debugfile: %s", debugFile);
		// The command file is saved once before plotting and again after the tick commands.
		if (debugFile != null)
			rp.savePlotCommandFile(debugFile);
		log.debug("rp plot ");
		rp.plot(false);
		log.debug("rp plot end");
		/* add xtics after plotting */
		if (xtics != null) {
			// Positions and quoted labels are joined into R vectors; for example, ticks (1.0,"a")
			// and (2.0,"b") give c(1.0,2.0) and c('a','b').
			String at = StringUtils.joinObjects(",", ObjectGetter.map(xtics, _x -> _x.getFirst()));
			String labels = StringUtils.joinObjects(",", ObjectGetter.map(xtics, _x -> "'" + _x.getSecond() + "'"));
			rsession.invokeCommand(String.format("par(cex=%.3f);", xtics_scale), true, true);
			// In R's axis(), las=2 draws labels perpendicular to the axis and las=1 draws them
			// horizontally.
			int las = xtics_vertical ? 2 : 1;
			rsession.invokeCommand(String.format("axis(at=c(%s),labels=c(%s),side=1,las=%d)", at, labels, las), true,
					true);
			double margin_units = RPlotConfiguration.getLabelWidthInMarginUnits(config,
					ObjectGetter.map(xtics, _x -> _x.getSecond()));
			// Grows with the label width times the tick scale, with a floor of 25. For example, 4
			// margin units at scale 1 give 18, which is raised to 25, while 10 units give 45.
			double width = Math.max(25, margin_units * xtics_scale * 4.5);
			config.setBottomMargin(width);
		}
		if (debugFile != null)
			rp.savePlotCommandFile(debugFile);
		byte[] data = FileUtils.getBinaryData(rp.getPlotFile());
		// The Rplot is released once its file has been read.
		rp.destroy();
		// Runs only when close or reset is true; close selects destroy, otherwise reset starts a
		// new empty plot.
		if (close || reset)
			ObjectGetter.decide(close, () -> destroy(), () -> reset());
		return data;
	}

	public BufferedImage getImage(boolean close, boolean reset) {
		byte[] data = getImageData(close, reset);
		return ImageUtils.readImage(data);
	}

	public void writeImage(File out) {
		// Uses getImageData(), so the plot is reset after the file is written.
		FileUtils.writeBinaryToFile(getImageData(), out);
	}

	public <C, A extends Number> Line vecline(String name, Vector<C> data,
			NumberGetter<C, A> ng) {
		// Plots each extracted value against its index 0..n-1 through the collection-based line
		// overload.
		return line(name, ObjectGetter.mapIndex(data.size(), _i -> Pair.create(_i, ng.get(data.get(_i)))),
				_p -> _p.getFirst(), _p -> _p.getSecond());
	}

	public <C, A extends Number, B extends Number> Line line(String name, Vector<A> x,
			Vector<B> y) {
		// x and y are read in parallel by index, so y needs at least as many elements as x. The
		// same XYData is stored under name on every pass, leaving one entry that holds all pairs.
		if (save_data) {
			XYData ld = new XYData();
			for (int i = 0; i < x.size(); i++) {
				ld.xydata.add(Pair.create(x.get(i).doubleValue(), y.get(i).doubleValue()));
				plot_element2data.put(name, ld);
			}
		}
		Line l = Line.create(name, config, x, y);
		l.setColor(cit.next());
		return l;
	}

	public <A extends Number, B extends Number> Line hist(String name, Map<A, B> data) {
		// Keys are sorted numerically in ascending order, so the line runs with increasing x.
		Vector<A> keys = ObjectGetter.toSortedVector(data.keySet(), (a1, a2) -> Double.compare(a1.doubleValue(),
				a2.doubleValue()), true);
		Line l = line(name, keys, _k -> _k, _k -> data.get(_k));
		// line already assigned a color; this replaces it with the next one, so this call advances
		// the iterator twice.
		l.setColor(cit.next());
		return l;
	}

	public <A extends Number, B extends Number> Line cumhist(String name, Map<A, B> data, boolean reverse) {
		if (save_data) {
			// Saving is not supported for this plot type, so the method throws as soon as
			// save_data is set.
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		// Ascending order, or descending when reverse is set, so the running sum accumulates from
		// the chosen end.
		Vector<A> keys = ObjectGetter.toSortedVector(data.keySet(), (a1, a2) -> Double.compare(a1.doubleValue(),
				a2.doubleValue()), !reverse);
		Vector<Double> values = ObjectGetter.map(keys, k -> data.get(k).doubleValue());
		double sum = 0.0;
		// Prefix sums are computed in place; for example, values 2, 3, 5 become 2, 5, 10.
		for (int i = 0; i < values.size(); i++)
			values.set(i, sum += values.get(i));
		// The line runs over positions 0..n-1 of keys, using each key as x and its running sum as
		// y.
		Line l = line(name, IteratorUtils.rangev(keys), _k -> keys.get(_k).doubleValue(), _k -> values.get(_k));
		l.setColor(cit.next());
		return l;
	}

	public <A extends Number> Histogram hist(String name, Collection<A> data) {
		// Values are sorted and converted to doubles before being handed to the binned histogram.
		Histogram h = check_legend(name,
				new BinnedHistogram(name, config, null, ObjectGetter.map(NumUtils.sort(ObjectGetter.toVector(data), d -> d.doubleValue(), false),
						d -> d.doubleValue())));
		h.setColor(cit.next());
		return h;
	}

	/**
	 * Only elements with a null name are marked to be left out of the legend. pe is returned
	 * either way so calls can be chained.
	 */
	protected <A extends PlotElement> A check_legend(String name, A pe) {
		if (name != null)
			return pe;
		else {
			this.config.ignoreInLegend(pe);
			return pe;
		}
	}

	public <C, A extends Number, B extends Number> Line line(String name, Collection<C> data,
			NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		if (save_data) {
			XYData ld = new XYData();
			ObjectGetter.apply(data, _e -> ld.xydata.add(Pair.create(ng1.get(_e).doubleValue(),
					ng2.get(_e).doubleValue())));
			plot_element2data.put(name, ld);
		}
		// A null name keeps the line out of the legend.
		Line l = check_legend(name, (Line.create(name, config, data, ng1, ng2)));
		l.setColor(cit.next());
		return l;
	}

	public <A extends Number> Line idxline(String name, Vector<A> data) {
		return idxline(name, data, d -> d);
	}

	public <C, A extends Number> Line idxline(String name, Vector<C> data,
			NumberGetter<C, A> ng) {
		// The data is saved as y-only values, while the plotted line uses the index as x. With
		// save_data on, the inner line call then stores XY pairs under the same name, replacing
		// this entry.
		if (save_data) {
			YData yd = new YData();
			ObjectGetter.apply(data, _e -> yd.ydata.add(ng.get(_e).doubleValue()));
			plot_element2data.put(name, yd);
		}
		return line(name, ObjectGetter.mapIndex(data.size(), _idx -> Pair.create(_idx, ng.get(data.get(_idx)))),
				_p -> _p.getFirst(), _p -> _p.getSecond());
	}

	public <C, A extends Number, B extends Number> ExplicitHistogram expl_histogram(String name, Collection<C> data,
			NumberGetter<C, A> ng1, NumberGetter<C, A> ng2) {
		return expl_histogram(name, data, ng1, ng2, null);
	}

	public <C, A extends Number, B extends Number> ExplicitHistogram expl_histogram(String name, Collection<C> data,
			NumberGetter<C, A> ng1, NumberGetter<C, A> ng2, MapGetter<C, String> label_getter) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		Vector<C> cdata = ObjectGetter.toVector(data);
		// Each item gives one (x, y) pair, read by ng1 and ng2.
		Vector<Pair<Double, Double>> fpks = ObjectGetter.map(cdata,
				d -> Pair.create(ng1.get(d).doubleValue(), ng2.get(d).doubleValue()));
		ExplicitHistogram h = ExplicitHistogram.create(name, config, fpks);
		h.setColor(cit.next());
		// With labels, the bottom axis shows one label per pair at its x, perpendicular to the
		// axis. The bottom margin is 1.05 times the label width but at most 25.
		if (label_getter != null) {
			Vector<Double> x = ObjectGetter.map(fpks, d -> d.getFirst());
			Vector<String> labels = ObjectGetter.map(cdata, c -> label_getter.get(c));
			config.setAxes(new Axis(SIDE.BELOW, x, labels, true, null, null, null, Color.red, Color.blue,
					LABEL_ROTATION.PERPENDICULAR_TO_AXIS),
					new Axis(SIDE.LEFT));
			double width = Math.min(25, RPlotConfiguration.getLabelWidthInMarginUnits(config, labels) * 1.05);
			config.setBottomMargin(width);
		}
		return h;
	}

	public <C, A extends Number, B extends Number> Points points(String name, Collection<C> data,
			NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		if (save_data) {
			XYData ld = new XYData();
			ObjectGetter.apply(data, _e -> ld.xydata.add(Pair.create(ng1.get(_e).doubleValue(),
					ng2.get(_e).doubleValue())));
			plot_element2data.put(name, ld);
		}
		Points p = Points.create(name, config, data, ng1, ng2);
		p.setColor(cit.next());
		return p;
	}
	
	public <C, A extends Number, B extends Number> Points points(String name, Collection<B> x,
			Collection<B> y) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		// x and y are converted separately and passed in iteration order, so they pair up by
		// position.
		Points p = check_legend(name, new Points(name, config, ObjectGetter.map(x, d -> d.doubleValue()),
				ObjectGetter.map(y, d -> d.doubleValue()), null));
		p.setColor(cit.next());
		return p;
	}

	public <A extends Number> Points points(String name, Collection<UPair<A>> data) {
		return points(name, data, _d -> _d.getFirst(), _d -> _d.getSecond());
	}
	
	public <A extends Number> void cumhist(String name, Collection<A> data,
			int nbins) {
		// nbins of zero or less means one bin per value; for example, 250 values with nbins 0 give
		// 250 bins.
		cumhist(name, data, nbins > 0 ? nbins : data.size() , false, false);
	}

	public <C, A extends Number> void cumhist(String name, Collection<C> data,
			NumberGetter<C, A> ng, int nbins) {
		cumhist(name, data, ng, nbins, false, false);
	}

	public <C, A extends Number> void cumhist(String name, Collection<C> data,
			NumberGetter<C, A> ng, int nbins, boolean reverse) {
		cumhist(name, data, ng, nbins, reverse, false);
	}

	public <C, A extends Number> void cumhist(String name, Collection<C> data,
			NumberGetter<C, A> ng, int nbins, boolean reverse, boolean percent) {
		// Extracts the numbers with ng, then delegates to the binning overload.
		cumhist(name, ObjectGetter.map(data, c -> ng.get(c)), nbins, reverse, percent);
	}

	public static <A extends Number> Vector<Pair<Double,Double>> getHistogramInfo(Collection<A> data, int nbins,
			boolean cumulative, boolean reverse, boolean percent) {
		// Returns (x, y) pairs for nbins bins as computed by NumUtils; cumulative, reverse and
		// percent are passed through.
		return NumUtils.getHistogramInfo(data, nbins, cumulative, reverse, percent);
	}
	
	public <A extends Number> Line cumhist(String name, Collection<A> data, boolean percent) {
		// One bin per value, capped at 1000; for example, 50 values give 50 bins and 5000 give
		// 1000.
		return  cumhist(name, data, Math.min(1000, data.size()), false, percent); 
	}

	public <A extends Number> Line cumhist(String name, Collection<A> data, int nbins,
			boolean reverse, boolean percent) {
		// Empty data returns null and adds nothing, not even consuming a color.
		if( data.size() == 0)
			return null;
		Vector<Pair<Double, Double>> hist = getHistogramInfo(data, nbins, true, reverse, percent);
		if (save_data) {
			XYData ld = new XYData();
			// The saved data and the plotted line share the same pair vector.
			ld.xydata = hist;
			plot_element2data.put(name, ld);
		}
		return line(name, hist, p -> p.getFirst(), p -> p.getSecond());
	}

	public <A extends Number> CumulativeHistogram cumhist(String name, Collection<A> data) {
		return cumhist(name, data, d -> d);
	}

	public <C, A extends Number> CumulativeHistogram cumhist(String name, Collection<C> data,
			NumberGetter<C, A> ng) {
		// The element bins the raw values itself; setPercentage(false) below selects absolute
		// values.
		CumulativeHistogram ch = check_legend(name,
				new CumulativeHistogram(name, config, null, ObjectGetter.map(data, x -> ng.get(x))));
		if (save_data) {
			YData yd = new YData();
			ObjectGetter.apply(data, _e -> yd.ydata.add(ng.get(_e).doubleValue()));
			plot_element2data.put(name, yd);
		}
		ch.setPercentage(false);
		ch.setColor(cit.next());
		return ch;
	}

	public <A extends Number> Line hist(String name, Collection<A> data, int nbins,
			boolean reverse, boolean percent) {
		// Data is recorded even for an empty collection, for which the method then returns null.
		if (save_data) {
			YData yd = new YData();
			ObjectGetter.apply(data, _e -> yd.ydata.add(_e.doubleValue()));
			plot_element2data.put(name, yd);
		}
		if( data.size() == 0)
			return null;
		// Non-cumulative values per bin.
		Vector<Pair<Double, Double>> hist = getHistogramInfo(data, nbins, false, reverse, percent);
		return line(name, hist, p -> p.getFirst(), p -> p.getSecond());
	}

	public <C, A extends Number> BinnedHistogram hist(String name, Collection<C> data,
			NumberGetter<C, A> ng, NumberGetter<C, A> x_getter) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		BinnedHistogram ch = check_legend(name,
				new BinnedHistogram(name, config, null, ObjectGetter.map(data, x -> ng.get(x))));
		ch.setColor(cit.next());
		return ch;
	}

	public <C, A extends Number> void rev_cumhist(String name, Collection<C> data,
			NumberGetter<C, A> ng) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		CumulativeHistogram ch = check_legend(name,
				new CumulativeHistogram(name, config, null, ObjectGetter.map(data, x -> ng.get(x))));
		// Otherwise the same as cumhist(name, data, ng), but with setLessThen(true) and without a
		// percentage setting.
		ch.setLessThen(true);
		ch.setColor(cit.next());
	}

	public <A extends Number, B extends Number, C> Points scatter(String name, Collection<C> data,
			NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		return scatter(name, data, null, ng1, ng2);
	}

	/**
	 * The returned element is colored from the shared iterator; the numbers are passed unchanged
	 * to Abline.
	 */
	public Abline abline(String n, Double v, Double h, Double intercept, Double slope) {
		if (save_data)
			System.err.println("ABLINE WILL NOT BE SAVED");
		Abline ab = new Abline(n, config, v, h, intercept, slope);
		ab.setColor(cit.next());
		return ab;
	}

	/**
	 * 
	 * @param abline
	 *            double value, the slope of an abline through the origin to be shown
	 */
	public <A extends Number, B extends Number, C> Points scatter(String name, Collection<C> data,
			Double abline, NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		if (save_data) {
			XYData ld = new XYData();
			ObjectGetter.apply(data, _e -> ld.xydata.add(Pair.create(ng1.get(_e).doubleValue(),
					ng2.get(_e).doubleValue())));
			plot_element2data.put(name, ld);
		}
		if (abline != null) {
			// A line through the origin with the given slope. The object is not kept, so building
			// it against config is what places it in the plot.
			new Abline("", config, (Vector<Double>) null, (Vector<Double>) null, 0.0, abline);
		}
		Points p = Points.create(name, config, data, ng1, ng2);
		p.setColor(cit.next());

		return p;
	}

	public <A extends Number, B extends Number, C> DensityScatter2 dens_scatter2(String name,
			Collection<C> data, NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		// Both coordinates are extracted into separate vectors that pair up by position.
		return dens_scatter2(name, ObjectGetter.map(data, x -> ng1.get(x)), ObjectGetter.map(data, x -> ng2.get(x)));
	}

	public <A extends Number, B extends Number> DensityScatter2 dens_scatter2(String name,
			Vector<A> v1, Vector<B> v2) {
		// No color is assigned and save_data is not checked here.
		return new DensityScatter2(name, config, v1, v2, null);
	}

	public <A extends Number, B extends Number, C> DensityScatter dens_scatter(String name,
			Collection<C> data, NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		return dens_scatter(name, data, null, ng1, ng2);
	}

	public <A extends Number, B extends Number, C> DensityScatter dens_scatter(String name,
			Collection<C> data, Double abline, NumberGetter<C, A> ng1, NumberGetter<C, B> ng2) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		DensityScatter ds = new DensityScatter(name, config, ObjectGetter.map(data, x -> ng1.get(x)),
				ObjectGetter.map(data, x -> ng2.get(x)), null);
		ds.setColor(cit.next());
		return ds;
	}

	public <A, B extends Number> Barplot simple_barplot(String name, Collection<A> a,
			MapGetter<A, String> namegetter, MapGetter<A, B> valuegetter) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		// Width grows by 40 pixels per bar with a floor of 300; for example, 10 bars give 400 and
		// 5 give 300.
		this.auto_width = Math.max(300, a.size()*40);
		// This reset discards everything added before, including title and labels, so set those
		// after calling simple_barplot.
		reset();
		config.setXlabel("");
		Barplot bp = Barplot.createFromCategoryCounts(name, config, a, namegetter, valuegetter);
		bp.setLabelRotation(LABEL_ROTATION.PERPENDICULAR_TO_AXIS);
		// One color per bar, in the order of a.
		bp.setColors(ObjectGetter.map(a, _d -> cit.next()).toArray(new Color[0]));
		bp.autoAdjustBottomMargin(config);
		return bp;
	}

	/**
	 * datatype only fixes the type parameter A; its value is not read.
	 */
	public <A extends Number> BarPlotBuilder<A> barplot(String name, A datatype) {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		return new BarPlotBuilder<A>(name);
	}

	public BoxPlotBuilder buildBoxPlot() {
		if (save_data) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		return new BoxPlotBuilder();
	}

	/**
	 * The argument only fixes the value type of the builder.
	 */
	public static <A extends Number> HeatMapBuilder<A> getHeatMapBuilder(A a) {
		return new HeatMapBuilder<A>();
	}

	public void setDebugFile(File f) {
		debugFile = f;
		// Switches the current session to command-file mode; getImageData then saves the plot
		// commands to f.
		rsession.setUseCommandFile(true);
	}

	/**
	 * Writes one XY file under saveloc/title_save_data: a header line "x<xlabel>\ty<ylabel>", then
	 * one tab-separated pair per line with %f formatting.
	 */
	void writeData(String name, File saveloc, XYData ld) {
		String xlabel = config.xlabel;
		String ylabel = config.ylabel;
		File titlefile = new File(saveloc, title_save_data);
		// The mkdir result is ignored, so an existing directory is reused.
		titlefile.mkdir();
		PrintWriter pw = FileUtils.getWriter(new File(titlefile, name.replaceAll("\\s+", "_")));
		pw.printf("x%s\ty%s\n", xlabel, ylabel);
		ObjectGetter.apply(ld.xydata, _e -> pw.printf("%f\t%f\n", _e.getFirst(), _e.getSecond()));
		pw.close();
	}

	/**
	 * Y-only variant: a header line "y", then one value per line.
	 */
	void writeData(String name, File saveloc, YData yd) {
		File titlefile = new File(saveloc, title_save_data);
		titlefile.mkdir();
		PrintWriter pw = FileUtils.getWriter(new File(titlefile, name.replaceAll("\\s+", "_")));
		pw.printf("y\n");
		ObjectGetter.apply(yd.ydata, _e -> pw.printf("%f\n", _e));
		pw.close();
	}

	public void writeData(File saveloc) {
		if (!save_data)
			return;
		write_outdir = saveloc;

		// A title with no ASCII letter counts as unnamed. It is numbered by the existing entries
		// containing "unnamed_plot"; for example, two such entries give unnamed_plot_2.
		if (title_save_data == null || !title_save_data.matches(".*[a-zA-Z]+.*")) {
			int nr_unnamed_files = 0;
			for (String loc : saveloc.list())
				if (loc.contains("unnamed_plot"))
					nr_unnamed_files++;
			title_save_data = String.format("unnamed_plot_%d", nr_unnamed_files);
		}
		int elem_counter = 0;
		for (Map.Entry<String, PlotData> e : plot_element2data.entrySet()) {
			elem_counter += 1;
			// Null or empty names become unnamedxy_k, where k is the 1-based position in HashMap
			// iteration order, which is unspecified.
			String name = e.getKey() == null || e.getKey().length() == 0 ? "unnamedxy_" + elem_counter : e.getKey();
			switch (e.getValue().plottype) {
			case XYTYPE:
				writeData(name, saveloc, (XYData) e.getValue());
				break;
			case YTYPE:
				writeData(name, saveloc, (YData) e.getValue());
				break;
			}
		}
		// Cleared so the next plot's data starts empty; title_save_data keeps its value.
		plot_element2data.clear();
	}

	/**
	 * Builds a gallery of example plots from random data (boxes, stacked bars, beta histograms, a
	 * simple bar plot, a heat map, cumulative histograms, scatter and density plots, and explicit
	 * histograms) and shows them in windows.
	 */
	public static void alexExamples() {
		PlotCreator pc = new PlotCreator();
		Vector<BufferedImage> examples = new Vector<BufferedImage>();
		BoxPlotBuilder bpp = pc.buildBoxPlot();
		Iterator<Color> it = ColorManager.getColorIterator();
		Vector<Color> cols = ObjectGetter.mapIndex(3, _i -> it.next());
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 3; j++) {
				final Double shift = Math.random();
				// Five groups of three boxes, each built from the quantiles of 1000 shifted
				// uniform samples. Only the first group supplies legend names, and only the middle
				// box of each group gets an x tick label.
				bpp.addBox("i:" + i, i == 0 ? "j:" + j : null, NumUtils.getNumInfo(ObjectGetter.mapIndex(1000,
						_i -> shift + Math.random())).quantiles, cols.get(j), j == 1);
			}
		pc.setLabels("", "fc", null);
		// plot renders through pc.getImage, which resets pc before the bar plot is built.
		examples.add(bpp.plot("top"));
		/* BarPlot */
		BarPlotBuilder bpb = pc.barplot("", 0);
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 3; j++)
				bpb.add("" + j, "" + i, (int) (20 * Math.random()));
		bpb.setStacked(true);
		bpb.compile("topright");
		// compile placed the bar plot in pc's config, so getImage renders it and then resets.
		examples.add(pc.getImage());
		ImageUtils.showImage("what", ImageUtils.concat(examples));
		/* histogram */
		double alpha = 10, beta = 24;
		BetaDistribution bd = new BetaDistribution(alpha, beta);
		// 100000 samples, binned into 120 bins and shown as percentages.
		Vector<Double> d = ObjectGetter.mapIndex(100000, _i -> bd.sample());
		pc.hist(String.format("%2.2f vs %2.2f", alpha, beta), d, 120, false, true);
		BetaDistribution bd2 = new BetaDistribution(1.0, 2.4);
		d = ObjectGetter.mapIndex(100000, _i -> bd2.sample());
		pc.hist("1.0 vs 2.4", d, 120, false, true);
		pc.setLabels("a", "b", "topright");
		examples.add(pc.getImage());
		/* simple barplot */
		Vector<Pair<String, Double>> data = ObjectGetter.mapIndex(10, _i -> Pair.create("c" + (1 + _i), Math.random()*100));
		pc.simple_barplot("", data, _d -> _d.getFirst(), _d -> _d.getSecond());
		pc.setTitle("simple barplot");
		pc.setLabels("", "some percentage", null);
		examples.add(pc.getImage());
		/* HeatMap */
		HeatMapBuilder<Double> hmp = getHeatMapBuilder(0.0);
		NormalDistribution nd1 = new NormalDistribution(100, 20);
		NormalDistribution nd2 = new NormalDistribution(50, 10);
		Vector<Pair<String, Double>> values = ObjectGetter.mapIndex(5, _i -> Pair.create("nd1." + _i, nd1.sample()));
		values.addAll(ObjectGetter.mapIndex(5, _i -> Pair.create("nd2." + _i, nd2.sample())));
		/* add distances of 0 */
		ObjectGetter.apply(values, _p -> hmp.addValue(_p.getFirst(), _p.getFirst(), 0.0));
		/* add other values */

		ObjectGetter.apply(ObjectGetter.getPairs(values, true), _p -> hmp.addValue(_p.getFirst().getFirst(),
				_p.getSecond().getFirst(), Math.abs(_p.getFirst().getSecond() - _p.getSecond().getSecond()), true));
		examples.add(hmp.getImage());
		/* Cumulative distibution */
		Vector<Double> nddist = ObjectGetter.mapIndex(10000, _d -> nd1.sample());
		pc.cumhist("cumhist", nddist, nddist.size(), false, false);
		pc.cumhist("rev-cumhist", nddist, nddist.size(), true, false);
		pc.setTitle("cumhists absolute");
		pc.setLabels("normal distrib value", "freq", "right");
		examples.add(pc.getImage());
		pc.cumhist("relative cumhist", nddist, nddist.size(), false, true);
		pc.cumhist("rev-cumhist", nddist, nddist.size(), true, true);
		pc.setTitle("cumhists relative");
		pc.setLabels("normal distrib value", "freq", "right");
		examples.add(pc.getImage());
		/* scatter */
		Vector<Double> nddist2 = ObjectGetter.mapIndex(10000, _d -> nd2.sample());
		// Scatter over indices, with an origin line of slope 1.
		pc.scatter("", IteratorUtils.rangev(nddist.size()), 1.0, _i -> nddist.get(_i),
				_i -> nddist2.get(_i));
		pc.setTitle("scatter plot");
		pc.setLabels("normal 100,20", "normal 50, 10", null);
		examples.add(pc.getImage());
		pc.dens_scatter("", IteratorUtils.rangev(nddist.size()), _i -> nddist.get(_i), _i -> nddist2.get(_i));
		pc.setTitle("density scatter plot");
		pc.setLabels("normal 100,20", "normal 50, 10", null);
		examples.add(pc.getImage());
		/* explicit histogram */
		double start = 40;
		double step = 10;
		// Bin i starts at 40+10i and its height is the normal probability mass up to 50+10i; for
		// example, bin 0 covers 40 to 50.
		Vector<UPair<Double>> peaks = ObjectGetter.mapIndex(12,
				_i -> UPair.createU(start + _i * step, nd1.cumulativeProbability(start + _i * step, start + (_i + 1) * step)));
		Vector<UPair<Double>> peaks2 = ObjectGetter.mapIndex(12,
				_i -> UPair.createU(start + _i * step, nd2.cumulativeProbability(start + _i * step, start + (_i + 1) * step)));
		// The first series is shifted by half a step (5) to the bin centres and labelled with its
		// bin number.
		pc.expl_histogram("nd1", peaks, _p -> _p.getFirst() + 5, _p -> _p.getSecond(),
				_p -> String.format("step: %.0f", ((_p.getFirst() - start) / step)));
		pc.expl_histogram("nd2", peaks2, _p -> _p.getFirst(), _p -> _p.getSecond());
		pc.setLabels("", "cum prob in " + step + " ranges", "top");
		examples.add(pc.getImage());
		/* Show Images */
		ImageUtils.showImage("test plots", ImageUtils.vconcat(examples));
	}

	public static void main(String[] args) {
		alexExamples();

	}

	private static String labelOf(Integer _i) {
		return "s" + _i;
	}

	static class TestM<K, V, C extends Collection> extends HashMap<K, C> {

		@Override
		public C put(K k, C c) {
			return super.put(k, c);
		}
		
		public C putElem(K k, V v) {
			return null;
		}
	}

	/**
	 * Collects values by (row, column) name and renders them with R's gplots heatmap.2 into a
	 * temporary PNG, using its own session and none of the enclosing plot state.
	 */
	public static class HeatMapBuilder<A extends Number> {
		int width = 1200;
		int height = 1200;
		int num_colors = 60;
		double missing_value = 0.0;
		/**
		 * When set, the heatmap call adds dendrogram='none', Rowv=FALSE and Colv=FALSE.
		 */
		boolean no_cluster = false;
		boolean cluster_col = true;
		boolean cluster_row = true;
		String title = null;
		HashMap<UPair<String>, A> values = new HashMap<UPair<String>, A>();
		Vector<String> rownames = null;
		Vector<String> colnames = null;
		Vector<Integer> rowcolors = null;
		Vector<Integer> colcolors = null;
		double cell_row_size = 1.0;
		double cell_col_size = 1.0;
		/**
		 * The first element controls column labels and the second controls row labels;
		 * showdendogram follows the same order.
		 */
		UPair<Boolean> showlabels = UPair.createU(true, true);
		UPair<Boolean> showdendogram = UPair.createU(true, true);

		public void setLabels(boolean col, boolean row) {
			showlabels = UPair.createU(col, row);
		}

		public void setDendogram(boolean col, boolean row) {
			showdendogram = UPair.createU(col, row);
		}

		public void setCluster(boolean b) {
			no_cluster = !b;
		}

		public void setTickSize(double row, double col) {
			cell_row_size = row;
			cell_col_size = col;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public void setTitle(String fmt, Object... data) {
			title = String.format(fmt, data);
		}

		public void setRownames(Vector<String> v) {
			rownames = v;
		}

		public void setColnames(Vector<String> v) {
			colnames = v;
		}

		public void setRowColors(Vector<Integer> v) {
			rowcolors = v;
		}

		public void setColColors(Vector<Integer> v) {
			colcolors = v;
		}

		/**
		 * A later value for the same cell overwrites an earlier one; simmetric also stores the
		 * mirrored cell.
		 */
		public void addValue(String row, String col, A value, boolean simmetric) {
			values.put(UPair.createU(row, col), value);
			if (!simmetric)
				return;
			values.put(UPair.createU(col, row), value);
		}

		public void addValue(String row, String col, A value) {
			addValue(row, col, value, false);
		}

		/**
		 * Builds the value matrix, writes an R script that draws it to a temporary PNG, runs the
		 * script, and reads the image back.
		 */
		public BufferedImage getImage() {
			File tmpfile = null;
			try {
				tmpfile = File.createTempFile("heatmap", ".png");
			} catch (IOException ie) {
				throw new FRuntimeException("error: %s at creating tmpfile for heatmap", ie, ie.getMessage());
			}
			tmpfile.deleteOnExit();
			/* build matrix */
			rownames = rownames != null ? rownames
					: ObjectGetter.toSortedVector(ObjectGetter.mapToSet(values.keySet(), _p -> _p.getFirst()), true);
			colnames = colnames != null ? colnames
					: ObjectGetter.toSortedVector(ObjectGetter.mapToSet(values.keySet(), _p -> _p.getSecond()), true);
			// Indexed [column][row]; cells with no value get missing_value. For example, rows a
			// and b with column x give a 1-by-2 array.
			Object[][] matrix = new Object[colnames.size()][rownames.size()];
			for (int i = 0; i < rownames.size(); i++)
				for (int j = 0; j < colnames.size(); j++) {
					A value = values.get(UPair.<String>createU(rownames.get(i), colnames.get(j)));
					matrix[j][i] = value == null ? missing_value : value.doubleValue();
				}
			/* call Rsession */
			Rsession session = new Rsession();
			try {

				// R warnings are ignored for this session.
				session.setWarnHandler(s -> {});
				session.setUseCommandFile(true);
				// The data frame takes its column and row names from the given or sorted vectors.
				session.assignDataFrame("data", matrix, colnames.toArray(new String[0]), rownames.toArray(new String[0]));
				// The file path is escaped and quoted for use inside R.
				session.invokeCommand(String.format("png(%s, width=%d,height=%d)",
						Rsession.quote(Rsession.wescape(tmpfile.getAbsolutePath())), width, height), true, true);
				session.invokeCommand("library(\"gplots\")", true, true);
				session.invokeCommand(String.format("color.palette=heat.colors(%d); ", num_colors), true, true);
				StringBuffer params = new StringBuffer();
				if (!cluster_col)
					params.append(", Colv=NA");
				if (!cluster_row)
					params.append(", Rowv=NA");
				if (!showlabels.getFirst())
					params.append(", labCol=F");
				if (!showlabels.getSecond())
					params.append(", labRow=F");
				// Without clustering Colv and Rowv are set below already.
				if (!showdendogram.getFirst() && !no_cluster)
					params.append(", Colv=F");
				if (!showdendogram.getSecond() && !no_cluster)
					params.append(", Rowv=F");
				// Fixed options: no trace lines, 25-line margins, and label sizes from
				// setTickSize.
				params.append(", trace=\"none\"");
				params.append(", margins=c(25,25)");
				params.append(String.format(", cexCol=%2.3f,cexRow=%2.3f", cell_col_size, cell_row_size));
				if (title != null) {
					params.append(", key.title=\"" + title + "\"");
				}
				params.append(", col=color.palette");
				// Row and column label colors are joined into R vectors.
				if (rowcolors != null)
					params.append(String.format(",colRow=c(%s)", StringUtils.joinObjects(",", rowcolors)));
				if (colcolors != null)
					params.append(String.format(",colCol=c(%s)", StringUtils.joinObjects(",", colcolors)));
				if(no_cluster)
					params.append(", dendrogram = 'none', Rowv = FALSE, Colv = FALSE  ");
				session.invokeCommand("heatmap.2(as.matrix(data)," + params.toString() + ")", true, true);
				session.invokeCommand("dev.off()", true, true);
				// A copy of the script is kept in a temporary .R file before it is executed.
				session.saveCommandFile(FileUtils.createTmpFile(null, "hmdebug", ".R"));
				session.executeCommandFile(1200000);
			} catch (Exception e) {
				// The session is destroyed before the failure is rethrown with its message.
				session.destroy();
				throw new FRuntimeException("error: %s at creating heatmap", e, e.getMessage());
			}
			session.destroy();
			// The PNG is read back and then deleted; deleteOnExit covers paths that never reach
			// this line.
			BufferedImage bim = ImageUtils.readImage(tmpfile);
			tmpfile.delete();
			return bim;
		}
	}

	/**
	 * Builder over the enclosing config that collects boxes given as quantile vectors. getPlot
	 * turns them into one Boxplot and sets the enclosing xtics so getImageData draws the labels.
	 */
	public class BoxPlotBuilder {
		Vector<String> labels = new Vector<String>();
		Vector<Vector<Double>> qv = new Vector<Vector<Double>>();
		Vector<Color> colors = new Vector<Color>();
		Vector<String> legends = new Vector<String>();
		boolean label_rotated = true;
		Iterator<Color> cit;

		public BoxPlotBuilder() {
			cit = ColorManager.getColorIterator();
			// The first color of the iterator is skipped.
			cit.next();
		}

		public <A extends Number> BoxPlotBuilder addBox(String name, Vector<A> quantiles) {
			return addBox(name, quantiles, cit.next());
		}

		public <A extends Number> BoxPlotBuilder addBox(String name, Vector<A> quantiles, Color c) {
			return addBox(name, null, quantiles, c, true);
		}

		public <A extends Number> BoxPlotBuilder addBox(String name, String legend_name, Vector<A> quantiles, Color c,
				boolean show_in_xtics) {
			// Legend names are collected only when given, so they line up with boxes only if every
			// box supplies one.
			if (legend_name != null)
				legends.add(legend_name);
			// Boxes kept off the x axis store a null label to keep their position.
			labels.add(show_in_xtics ? name : null);
			qv.add(ObjectGetter.convert(quantiles));
			colors.add(c);
			return this;
		}

		public void setLabelRotated(boolean b) {
			label_rotated = b;
		}

		public Boxplot getPlot() {
			return getPlot(null);
		}

		public Boxplot getPlot(String legendpos) {
			// The Boxplot gets blank labels and no axes; the real labels are drawn later as custom
			// tics.
			Boxplot box = new Boxplot("", config, null, ObjectGetter.map(labels, _l -> ""),
					qv.toArray(new Vector[0]));
			box.setColors(colors);
			box.setAxes(false);
			if (label_rotated) {
			}
			if (labels.size() > 0) {
				int longest_label = NumUtils
						.max(ObjectGetter.filter_and_map(labels, _l -> _l != null, _l -> _l.length()));
				// The margin factor grows by 0.1 per character beyond 8; for example, a longest
				// label of 18 gives 1.05 + 1.0 = 2.05.
				double factor = Math.max(longest_label - 8, 0) / 10.0;
				box.autoAdjustBottomMargin(config, 1.05 + factor);
				Vector<Pair<Double, String>> xtics = new Vector<Pair<Double, String>>();
				for (int i = 0; i < labels.size(); i++) {
					if (labels.get(i) == null || labels.get(i).length() == 0)
						continue;
					// Boxes sit at positions 1..n, so box i gets tick i+1; null and empty labels
					// get no tick.
					xtics.add(Pair.create(i + 1.0, labels.get(i)));
				}
				PlotCreator.this.setXTics(xtics);
				PlotCreator.this.setXticsVertical(label_rotated);
			}
			if (legendpos != null && legends.size() > 0)
				config.configureLegend(legendpos, legends, "");
			return box;
		}

		public void writePlotFile(File f) {
			// The box is stored in the enclosing boxp and then rendered by writeImage, which
			// resets the PlotCreator.
			boxp = getPlot();
			writeImage(f);
		}

		public BufferedImage plot() {
			return plot((String) null);
		}

		public BufferedImage plot(String legendpos) {
			return plot(getPlot(legendpos));
		}

		public BufferedImage plot(Boxplot boxp) {
			// Renders through the enclosing getImage, which also resets the PlotCreator.
			return getImage();
		}

	}

	/**
	 * Collects (column, row, value) entries and compiles them into one Barplot on the enclosing
	 * config.
	 */
	public class BarPlotBuilder<A extends Number> {
		Logger log = LogConfig.getLogger();
		public Vector<Pair<Pair<String, String>, Object>> col2row2value = new Vector<Pair<Pair<String, String>, Object>>();
		boolean besides = true;
		String name;

		public BarPlotBuilder(String n) {
			name = n;
		}

		/**
		 * add a value for row and column, no check is performed for
		 * duplication
		 */
		public BarPlotBuilder add(String column, String row, A value) {
			col2row2value.add(Pair.create(Pair.create(column, row), value));
			return this;
		}

		public <B> BarPlotBuilder addSimple(Vector<B> data, MapGetter<B, String> colgetter,
				MapGetter<B, A> vgetter) {
			// Each item becomes one entry in its column with an empty row name.
			ObjectGetter.apply(data, d -> add(colgetter.get(d), "", vgetter.get(d)));
			return this;
		}

		public void setStacked(boolean b) {
			// besides means side by side, so stacking is its inverse.
			besides = !b;
		}

		public Barplot compile() {
			return compile("bottomleft");
		}

		public Barplot compile(String legendpos) {
			return compile(legendpos, null);
		}

		public Barplot compile(String legendpos, Vector<Pair<String, Color>> rowname2col) {
			log.debug("will do barplot: %s\n", col2row2value);
			// The bar plot is built against the enclosing config, which is what getImage later
			// renders.
			Barplot bp = new Barplot(name, config, col2row2value);
			bp.setBesides(besides);
			bp.setLabelRotation(LABEL_ROTATION.PERPENDICULAR_TO_AXIS);
			if (legendpos != null)
				config.configureLegend(legendpos);
			config.setXlabel("");
			// One color per distinct row name, taken from the enclosing iterator in set iteration
			// order, or taken in order from rowname2col when that is given.
			HashSet<String> rownames = ObjectGetter.mapToSet(col2row2value, c -> c.getFirst().getSecond());
			Vector<Color> colvec = rowname2col == null ? ObjectGetter.map(rownames, _e -> cit.next())
					: ObjectGetter.map(rowname2col, _e -> _e.getSecond());
			bp.setColor(colvec);
			bp.autoAdjustBottomMargin(config);
			return bp;
		}
	}

	/**
	 * The plottype set in each constructor is what writeData switches on to choose the output
	 * format.
	 */
	static class YData extends PlotData {
		Vector<Double> ydata = new Vector<Double>();

		public YData() {
			plottype = PLOTTYPE.YTYPE;
		}
	}

	static class XYData extends PlotData {
		Vector<Pair<Double, Double>> xydata = new Vector<Pair<Double, Double>>();

		public XYData() {
			plottype = PLOTTYPE.XYTYPE;
		}
	}

	static class PlotData {
		PLOTTYPE plottype;
	}

	enum PLOTTYPE {
		XYTYPE, YTYPE
	}
}
