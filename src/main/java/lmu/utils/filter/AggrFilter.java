/*
 * Filters groups of elements by aggregate values: each configured aggregate (min, max, quantile,
 * size or mean) is computed from the numbers mgetter reads off the elements, and the results are
 * tested with an Expression built from the set VarFilters. With a lower level, each element of the
 * input is itself a vector, and only those the lower level accepts reach this level's aggregates.
 * getExpression must run before filter, because it fills last_level_expr and last_level_varmap,
 * which filter reads. getFilter lists the lower level's filters first and then one filter per
 * aggregate.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.StringUtils;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

public class AggrFilter<A,B extends Number> {

	/**
	 * The aggregates getValue computes; MIN, MAX and Q read positions in the data, so they need it
	 * sorted.
	 */
	public enum AggrFunktion {
		MIN("min"),
		MAX("max"),
		Q("q"),
		SIZE("size"),
		MEAN("mean");
		AggrFunktion(String name) {
		}
	}
	
	/**
	 * Each entry pairs a function with its variable name and a parameter; only Q reads the
	 * parameter, as a percent.
	 */
	Vector<Pair<AggrFunktion, Pair<String, Integer>>> func2name;
	
	ObjectGetter.MapGetter<A, B> mgetter;
	boolean have_to_sort = false;
	Vector<String> order;
	HashSet<String> varnames;
	/**
	 * Nested filter for the inner vectors; last_level_expr and last_level_varmap below are filled
	 * by getExpression and read by filter.
	 */
	AggrFilter last_level;
	Expression last_level_expr;
	HashMap<String, ReflectedObject> last_level_varmap;
	Vector<VarFilter> current_vars;
	HashMap<String, Tuple3<String, AggrFunktion, Integer>> var2func;	
	
	public AggrFilter(ObjectGetter.MapGetter<A,B> mgetter, HashMap<AggrFunktion,Pair<String, Integer>> map) {
		this.mgetter = mgetter;
		// The map's iteration order fixes each aggregate's position, and transform's output
		// follows that same order.
		this.func2name = ObjectGetter.map(map.entrySet(), entry -> Pair.create(entry.getKey(), entry.getValue()));
		order = ObjectGetter.map(func2name, pair -> pair.getSecond().getFirst());
		varnames = ObjectGetter.mapToSet(func2name, pair -> pair.getSecond().getFirst());
		
		// Any MIN, MAX or Q makes filter sort the data by mgetter before the aggregates are
		// computed.
		for(AggrFunktion f : map.keySet()) {
			switch(f) {
			case MIN: 
			case MAX: 
			case Q: 	have_to_sort = true;break;
			}
		}

	}
	
	public AggrFilter(AggrFilter filter, Vector<Tuple4<String, AggrFunktion, String, Integer>> vector) {
	}
	
	/**
	 * Returns one value per aggregate, at the same index as its entry in func2name.
	 */
	Vector<Object> transform(Vector<A> data) {
		return ObjectGetter.mapIndex(func2name.size(), i -> getValue(data, i));
	}

	/**
	 * SIZE is a count and gets an integer filter; every other aggregate gets a double filter.
	 */
	public Vector<VarFilter> getFilter() {
		Vector<VarFilter> vec = new Vector<>();
		if(last_level != null) 
			vec.addAll(last_level.getFilter());	
		
		for(int i = 0 ; i < func2name.size() ; i++) {
			String varname = func2name.get(i).getSecond().getFirst();
			switch(func2name.get(i).getFirst()) {
			case MIN: 
			case MAX: 
			case Q: 	
			case MEAN:	vec.add(new DVarFilter(null, varname));break;
			
			default: vec.add(new IVarFilter(null, varname));
			}
		}
		return vec;
		
	}

	
	/**
	 * MIN takes the first element and MAX the last, which is correct only after filter has sorted
	 * the data ascending; empty data gives null for MIN, MAX and Q, while null data gives 0 for
	 * SIZE.
	 */
	Object getValue(Vector<A> data, int ii) {
		AggrFunktion f = func2name.get(ii).getFirst();
		Integer parameter = func2name.get(ii).getSecond().getSecond();
		switch(f) {
		case MIN: 	return data.size()==0?null:mgetter.get(data.get(0));
		case MAX: 	return data.size()==0?null:mgetter.get(data.get(data.size()-1));
		// The quantile index is size*parameter/100 truncated, e.g. 10 values with parameter 50
		// read index 5; parameter 100 reads the last value.
		case Q: 	return data.size()==0||parameter==null?null:mgetter.get(data.get(Math.min(data.size()-1, (int)(data.size()*parameter/100.))));
		case MEAN: 	return NumUtils.mean(data, o -> mgetter.get(o));
		case SIZE: 	return data==null?0:data.size();
		}
		return null;
		
	}

	public Expression getExpression(Vector<VarFilter> filter) {
		return getExpression(filter, null);
	}
	
	/**
	 * The lower level's expression is built into a fresh map before this level checks its own
	 * filters, so it still exists when this level returns null.
	 */
	public Expression getExpression(Vector<VarFilter> filter, HashMap<String, ReflectedObject> vmap) {
		Vector<VarFilter> my_filter = ObjectGetter.filter(filter, f -> f.isSet() && varnames.contains(f.getVarName()));

		
		if(last_level != null)  {
		 last_level_varmap = new HashMap<>();
			last_level_expr = last_level.getExpression(filter, last_level_varmap);
		}
		
		// Null when none of this level's variables is set; filter() then tests only the lower
		// level.
		if(my_filter.size() == 0)
			return null;
		if(vmap == null)
			vmap = new HashMap<>();
		// Each set variable reads its aggregate's position in func2name, the order transform hands over.
		Vector<String> all = ObjectGetter.map(func2name, pair -> pair.getSecond().getFirst());
		// Example: with func2name holding MIN as "lo" and then SIZE as "n", a filter on "n" reads
		// index 1 of the transformed vector.
		vmap.putAll(ObjectGetter.buildMap(IteratorUtils.range(my_filter), i -> my_filter.get(i).getVarName(), i -> new ReflectedObject<Vector<Object>>(data -> data == null?null:data.get(all.indexOf(my_filter.get(i).getVarName())))));
		
		// Joining with && means every set condition must hold.
		String filterStr = StringUtils.joinObjects(" && ", my_filter, f -> f.getFilterExpression());
		Expression expr =  new Expression(filterStr, vmap);

		// Replaces the order set in the constructor with the set variables, in their order in the
		// filter vector.
		order= ObjectGetter.map(my_filter, f -> f.getVarName());
		expr.setOrder(order);
		return expr;
	}
	
	public boolean filter(Expression expr, Vector data) {
		// With no expression on this level or below, any data passes.
		if(expr == null && (last_level == null || last_level_expr == null)) return true;
		Vector<A> my_data = null;
		if(last_level != null) 
			my_data = ObjectGetter.filter(data, o -> last_level.filter(last_level_expr, (Vector) o));
		else 
			my_data = data;
		if(have_to_sort) {
			// The sort works on a new Vector copy, so the caller's vector keeps its order.
			my_data = NumUtils.sort(new Vector<A>(my_data), o -> mgetter.get(o));
		}
		
		// Set only below: the data passes when some of its elements pass the lower level.
		return expr == null ? !my_data.isEmpty() : expr.filterOrdered(transform(my_data));

	}
	

}
