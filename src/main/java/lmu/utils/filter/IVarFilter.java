/*
 * Integer variable filter; Integer.parseInt throws NumberFormatException on text that is not an
 * integer, such as "2.5".
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;

public class IVarFilter<A> extends VarFilter<A> {

	public IVarFilter(A typeobject, String name) {
		super(typeobject, name,NUMBEROPERATORS,  FilterType.INTEGER);
	}
	

	
	@Override
	public Integer getFilterValue() {
		return (filter_value == null)?null:Integer.parseInt(filter_value);
	}
	
	public static Vector<IVarFilter>  getFilters(String... filters) {
		return ObjectGetter.map(filters, s -> new IVarFilter<>(null,s));
		
	}

	
}
