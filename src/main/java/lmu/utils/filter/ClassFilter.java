/*
 * Filters single objects: each VarFilter is paired with a getter that extracts its variable from
 * an object. getExpression joins the set filters' expressions with && and returns null when none
 * is set, and filter lets everything pass on a null expression.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.StringUtils;

public class ClassFilter<A>  {
	public ClassFilter( Vector<Pair<VarFilter, ObjectGetter.MapGetter<A,Object>>> getters) {
		this.getters = getters;

		varnames = ObjectGetter.mapToSet(getters,p -> p.getFirst().getVarName());
	}
	

	
	Vector<Pair<VarFilter,ObjectGetter.MapGetter<A,Object>>> getters;
	HashSet<String> varnames;
	
	public Vector<VarFilter> getFilter() {
		return ObjectGetter.map(getters, e -> e.getFirst());
	}

	public Expression getExpression(Vector<VarFilter> filter) {
		Vector<VarFilter> my_filter = ObjectGetter.filter(filter, f -> f.isSet() && varnames.contains(f.getVarName()));
		if(my_filter.size() == 0)
			return null;
			
		String filterStr = StringUtils.joinObjects(" && ", my_filter, f -> f.getFilterExpression());
		// Every getter's variable is bound and ordered, including variables whose filter is not
		// set.
		HashMap<String, ReflectedObject> vmap = ObjectGetter.buildMap(getters, p -> p.getFirst().getVarName(),
															p -> new ReflectedObject<A>(o -> p.getSecond().get(o)));
		Expression expr =  new Expression(filterStr, vmap);
		expr.setOrder(ObjectGetter.map(getters, p -> p.getFirst().getVarName()));
		return expr;
	}
	
	public boolean filter(Expression expr, A data) {
		if(expr == null) return true;
		return expr.filterOrdered(data);

	}
	

	

}
