package lmu.utils.plotting;

/**
 * An element drawn as a line of a width and a style.
 */
public interface LineObject {
	int getWidth();

	LineObject setWidth(int width);

	Line.STYLE getStyle();

	LineObject setStyle(Line.STYLE style);
}
