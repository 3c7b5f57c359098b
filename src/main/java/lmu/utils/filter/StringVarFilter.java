package lmu.utils.filter;

import lmu.utils.ObjectGetter;

/**
 * A text condition: ==, != or ~ (contains a regular expression).
 */
public class StringVarFilter<A> extends VarFilter<A> {

	public StringVarFilter(A typeobject, String name) {
		super(typeobject, name, ObjectGetter.toVector("==", "!=", "~"), FilterType.STRING);
	}

	@Override
	public String getFilterValue() {
		return filter_value;
	}
}
