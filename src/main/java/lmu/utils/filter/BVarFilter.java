/*
 * Boolean variable filter whose only operator is ==; the filter text is parsed by
 * Boolean.parseBoolean, which yields true only for "true", ignoring case.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;

public class BVarFilter<A> extends VarFilter<A> {
	
	
	public BVarFilter(A typeobject, String name) {
		super(typeobject, name, ObjectGetter.toVector("=="), FilterType.BOOLEAN);
	}
	@Override
	public Boolean getFilterValue() {
		return (filter_value == null)?null:Boolean.parseBoolean(filter_value);
	}
	public static Vector<BVarFilter> getFilters(String... filters) {
		return ObjectGetter.map(filters, s -> new BVarFilter(null, s));
	}
	
	
}
