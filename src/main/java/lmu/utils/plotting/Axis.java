package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;

import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotConfiguration.LABEL_ROTATION;

/**
 * An axis on one side of a plot; by default R's ticks and labels, or labels at given positions.
 */
public class Axis {
	public enum SIDE {
		BELOW(1), LEFT(2), ABOVE(3), RIGHT(4);

		final int side;

		SIDE(int side) {
			this.side = side;
		}
	}

	SIDE side;
	Vector<Double> at;
	Vector<String> labels;
	boolean ticks = true;
	Double line, cex, tck;
	Color col, col_labels;
	LABEL_ROTATION rotation;

	public Axis(SIDE side) {
		this.side = side;
	}

	/**
	 * Labels at the positions at; line (the distance from the plot), cex (the label size) and tck
	 * (the tick length) may be null for R's defaults, and so may the colours of the axis and of its
	 * labels and the rotation.
	 */
	public Axis(SIDE side, Vector<Double> at, Vector<String> labels, boolean ticks, Double line, Double cex, Double tck, Color col,
			Color col_labels, LABEL_ROTATION rotation) {
		this(side);
		this.at = at;
		this.labels = labels;
		this.ticks = ticks;
		this.line = line;
		this.cex = cex;
		this.tck = tck;
		this.col = col;
		this.col_labels = col_labels;
		this.rotation = rotation;
	}

	public String getCommand() {
		StringBuilder sb = new StringBuilder("axis(side=" + side.side);
		if (at != null) {
			sb.append(", at=").append(Rsession.c(at)).append(", labels=c(").append(StringUtils.join(",", labels, Rsession::quote)).append(")");
		}
		sb.append(", tick=").append(ticks ? "TRUE" : "FALSE");
		append(sb, "line", line);
		append(sb, "cex.axis", cex);
		append(sb, "tck", tck);
		if (col != null) {
			sb.append(", col=").append(PlotElement.PlotElementRConfigurator.RCOLOR.getRname(col));
		}
		if (col_labels != null) {
			sb.append(", col.axis=").append(PlotElement.PlotElementRConfigurator.RCOLOR.getRname(col_labels));
		}
		if (rotation != null) {
			sb.append(", las=").append(rotation.las);
		}
		return sb.append(")").toString();
	}

	static void append(StringBuilder sb, String key, Double v) {
		if (v != null) {
			sb.append(", ").append(key).append('=').append(Rsession.getRdouble(v));
		}
	}
}
