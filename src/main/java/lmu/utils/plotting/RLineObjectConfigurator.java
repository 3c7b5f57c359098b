/*
 * Gives line-drawn elements their R col, lwd and lty: the colour is the element's first one, and
 * the width and style come from its LineObject methods. The same three values fill the element's
 * single legend entry. Every element passed in must implement LineObject, or the cast fails.
 */
package lmu.utils.plotting;

import java.util.EnumMap;
import java.util.Map;

/**
 * The R code shared by elements drawn as lines: colour, width and line type.
 */
public abstract class RLineObjectConfigurator extends PlotElement.PlotElementRConfigurator {
	protected static Map<Line.STYLE, Integer> style2lty = new EnumMap<Line.STYLE, Integer>(Line.STYLE.class);
	static {
		for (Line.STYLE s : Line.STYLE.values()) {
			// Styles map to lty by their position in the enum: CONTINUOUS 1, DASHED 2, DOTTED 3,
			// DOTDASH 4. Reordering the enum changes the drawn line types.
			style2lty.put(s, s.ordinal() + 1);
		}
	}

	/**
	 * "col=..., lwd=..., lty=..." of a line element.
	 */
	public String getOptions(PlotElement pe) {
		LineObject lo = (LineObject) pe;
		return String.format("col=%s, lwd=%d, lty=%d", RCOLOR.getRname(pe.color.firstElement()), lo.getWidth(), style2lty.get(lo.getStyle()));
	}

	@Override
	public int numberOfLegendElements(PlotElement pe) {
		return 1;
	}

	@Override
	public void configureLegend(PlotElement pe, int index, java.util.HashMap<String, String[]> leg, int n) {
		LineObject lo = (LineObject) pe;
		getSetting("col", "0", leg, n)[index] = RCOLOR.getRname(pe.color.firstElement());
		getSetting("lwd", "NA", leg, n)[index] = "" + lo.getWidth();
		getSetting("lty", "0", leg, n)[index] = "" + style2lty.get(lo.getStyle());
	}
}
