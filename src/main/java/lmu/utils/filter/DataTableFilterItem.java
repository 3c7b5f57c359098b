/*
 * Maps each table row's key to its row index, then filters vectors of keys by evaluating a
 * DataTable expression on the row behind each key. Keys that fail the expression, or have no row,
 * are added to skipped.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;

public class DataTableFilterItem<A> {

	HashMap<A, Integer> obj2idx = new HashMap<>();
	ObjectGetter.MapGetter<ObjectGetter,A> mg;
	DataTable dt;
	boolean include_null = false;
	
	public DataTableFilterItem(DataTable dt, ObjectGetter.MapGetter<ObjectGetter,A> mg) {
		this.dt = dt;
		
		for(int i = 0; i< dt.getSize() ;i++) {
			A obj = mg.get(dt.getDataAt(i));
			
			// A key seen twice aborts construction with both rows in the message.
			Integer old = obj2idx.get(obj);
			if(old != null)
				throw new FRuntimeException("multiple entry to same obj: %s in table:\n1: %s\n2: %s\n", obj,
								dt.getDataAt(old),
								dt.getDataAt(i));
			obj2idx.put(obj,i);
		}		
	}
	
	public static 	DataTableFilterItem<String> getFilterOnString (DataTable dt, String fieldname){
		return new DataTableFilterItem<>(dt,og -> og.getString(fieldname));
		
	}
	
	public FilterItem<A> getFilterItem(String label, String filter, Vector<VarFilter> vf) {
		return new FilterItem<>(label, filter, vf, (vf2,d,skipped) -> filter(vf2,d,skipped));
	}
	
	/**
	 * The returned filterer ignores the var filters it is given and always applies the fixed
	 * expression.
	 */
	public VFilterer<A> getFilter(String exp) {
		return (vf,d,skipped) -> filter(exp, d, skipped);
	}
	
	Vector<A> filter(String exp, Vector<A> data, Vector<A> skipped) {
		
		// A null or blank expression returns the input vector itself and adds nothing to skipped.
		if(exp == null || exp.trim().length() == 0)
			return data;
		Vector<A> rv = new Vector<>();
		System.out.printf("expression: %s on %d data\n", exp,data.size());
		DataTable.ExpBuilder eb = dt.buildExpression(exp, include_null);
		
		for(A d : data) {
			Integer id = obj2idx.get(d);
			// An unknown key counts as rejected.
			if(id == null || !eb.filter(dt.getDataAt(id))) 
				skipped.add(d);

			else 
				rv.add(d);
				
		}
		return rv;
	}
	
	Vector<A> filter(Vector<VarFilter> varfilters, Vector<A> data, Vector<A> skipped) {
		
		// Only set filters take part, and all of them must hold.
		return filter(StringUtils.joinObjects(" && ", ObjectGetter.filter(varfilters, e ->e.isSet()), e -> e.getFilterExpression()), data, skipped);

	}
}
