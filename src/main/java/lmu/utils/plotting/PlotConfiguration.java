package lmu.utils.plotting;

import java.util.HashSet;
import java.util.Vector;

/**
 * What one plot holds: its elements, the data they keep by name, and which elements stay out of
 * the legend.
 */
public class PlotConfiguration {
	public enum LABEL_ROTATION {
		PARALLEL_TO_AXIS(0), HORIZONTAL(1), PERPENDICULAR_TO_AXIS(2), VERTICAL(3);

		/** R's las value */
		public final int las;

		LABEL_ROTATION(int las) {
			this.las = las;
		}
	}

	Vector<Object> data = new Vector<Object>();
	Vector<String> data_names = new Vector<String>();
	public Vector<PlotElement> elements = new Vector<PlotElement>();
	public HashSet<PlotElement> not_in_legend = new HashSet<PlotElement>();

	/**
	 * Keeps o under its R name and gives its index.
	 */
	public int addData(Object o, String rName) {
		data.add(o);
		data_names.add(rName);
		return data.size() - 1;
	}

	public Object getData(int index) {
		return data.get(index);
	}

	/**
	 * Adds the element and gives it a name that R takes as a variable and that no other element
	 * of this plot has.
	 */
	void addElement(PlotElement pe) {
		elements.add(pe);
		pe.unique_name = "pe" + elements.size();
	}

	public void ignoreInLegend(PlotElement pe) {
		not_in_legend.add(pe);
	}
}
