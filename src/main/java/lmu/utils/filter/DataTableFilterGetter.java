/*
 * Builds one FilterItem per DataTable column and picks the VarFilter class from the column's value
 * type. All items filter row keys through one shared DataTableFilterItem, which maps each key to
 * its row. An expression-based "combined" item comes first in the list.
 */
package lmu.utils.filter;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SimpleTypeConverter;

public class DataTableFilterGetter<A> {

	Vector<FilterItem<A>> filterItems = new Vector<>();
	DataTableFilterItem<A> dfi;
	DataTable dt;
	Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables = new Vector<>();
	
	
	
	public DataTableFilterGetter(DataTable dt, ObjectGetter.MapGetter<ObjectGetter,A> mg, 
			 								HashSet<String> ignore_fields) {
		
		this.dt = dt;
		// The DataTableFilterItem constructor throws when two rows yield the same key.
		dfi = new DataTableFilterItem<A>(dt, mg);
		for(String header : dt.header.getHeaderNames()) {
			// Columns in ignore_fields, and columns holding only nulls, get no item and are left
			// out of variables.
			if(ignore_fields != null && ignore_fields.contains(header))
				continue;
			
			Vector<?> values = ObjectGetter.filter(dt.getColumn(header, false), l -> l !=null);
			if(values.size() == 0) 
				continue;
			// The type comes from the first non-null value only; INT and LONG map to integer
			// filters, FLOAT and DOUBLE to double filters, and STRING and CHAR to string filters.
			SimpleTypeConverter.SIMPLETYPE st = SimpleTypeConverter.get(values.get(0));

			variables.add(Pair.create(header, st));

			switch(st) {
			case INT :
			case LONG	:
					add(dfi.getFilterItem(header, header ,ObjectGetter.toVector(new IVarFilter<A>(null, header))));
					break;
			case FLOAT:
			case DOUBLE: add(dfi.getFilterItem(header, header,ObjectGetter.toVector(new DVarFilter<A>(null, header))));
					break;
			case BOOLEAN: add(dfi.getFilterItem(header, header,ObjectGetter.toVector(new BVarFilter<A>(null, header))));break;
			case STRING :
			case CHAR: add(dfi.getFilterItem(header, header,ObjectGetter.toVector(new StringVarFilter<A>(null, header))));
				break;
			}

		}
		// Inserted at index 0 after the loop, so it precedes the column items; its free expression
		// may use every recorded variable.
		filterItems.insertElementAt(new FilterItem<A>("combined", "combined", e ->dfi.getFilter(e),variables),0);
		
		
}
	
	public Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> getVariables() {
		return variables;
	}

	public DataTable getTable() {
		return dt;
	}

	public Vector<FilterItem<A>> getFilterItems() {
		return filterItems;
	}

	void add(FilterItem<A> filter) {
		filterItems.add(filter);
	}


	/**
	 * Rows are keyed by their string in fieldname, and that column is ignored, so it gets no
	 * filter item.
	 */
	public static DataTableFilterGetter<String> getOnString(DataTable table, String fieldname) {
		return new DataTableFilterGetter<>(table, o -> o.getString(fieldname), ObjectGetter.toSet(fieldname));
	}
	
	
	public static void main(String[] args) {
		
	}
	
}
