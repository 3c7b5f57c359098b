/*
 * Numeric variable filter with double values; Double.parseDouble throws NumberFormatException when
 * the filter text is not a number.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;

public class DVarFilter<A> extends VarFilter<A> {
	
	public DVarFilter(A typeobject, String name) {
		super(typeobject, name,NUMBEROPERATORS, FilterType.DOUBLE);
	}


	public static Vector<DVarFilter> getFilters(String... filters) {
		return ObjectGetter.map(filters, s -> new DVarFilter(null, s));
	}

	
	@Override
	public Double getFilterValue() {
		return (filter_value == null)?null:Double.parseDouble(filter_value);
	}

	
	
}
