package lmu.utils.plotting;

import lmu.utils.ReflectedObject;

/**
 * An option of a plot element: its name, the setter's name, the getter and the value type.
 */
public class PlotOption {
	public String name;
	public String setter;
	public ReflectedObject<?> getter;
	public Class<?> type;

	public PlotOption(String name, String setter, ReflectedObject<?> getter, Class<?> type) {
		this.name = name;
		this.setter = setter;
		this.getter = getter;
		this.type = type;
	}
}
