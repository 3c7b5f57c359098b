package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

import lmu.utils.SimpleTypeConverter.SIMPLETYPE;

/**
 * A table read from a delimited text file: typed columns (int, long, double, boolean or string,
 * the narrowest that holds every cell of a column; empty cells are null) and rows as ObjectGetter.
 * A quick filter, "${col} op value && ...", selects the filtered rows.
 */
public class DataTable<T extends ObjectGetter> {

	public class Row implements ObjectGetter {
		Object[] cells;

		Row(Object[] cells) {
			this.cells = cells;
		}

		public Object get(int col) {
			return col < cells.length ? cells[col] : null;
		}

		@Override
		public String getString(String field) {
			Object v = get(header.getHeader(field).col_index);
			return v == null ? null : v.toString();
		}

		@Override
		public String getInfos() {
			return toString();
		}

		@Override
		public String toString() {
			return StringUtils.join("\t", header.getHeaderNames(), n -> getString(n));
		}
	}

	public static class HeaderSet {
		public Vector<DataHeader> headers = new Vector<DataHeader>();

		public Vector<String> getHeaderNames() {
			return ObjectGetter.map(headers, h -> h.name);
		}

		public DataHeader getHeader(String name) {
			return ObjectGetter.filterOne(headers, h -> h.name.equals(name));
		}

		public Vector<DataHeader> getVisibleHeaders() {
			return ObjectGetter.filter(headers, h -> h.visible);
		}

		public boolean checkForHeader(String name) {
			return getHeader(name) != null;
		}
	}

	/**
	 * A compiled filter expression over the rows of this table.
	 */
	public interface ExpBuilder {
		boolean filter(ObjectGetter row);
	}

	public HeaderSet header = new HeaderSet();
	Vector<Row> rows = new Vector<Row>();
	Vector<Row> filtered = null;
	String comment_signs = null;
	Vector<Runnable> filter_listeners = new Vector<Runnable>();

	public static DataTable readFile(File f) {
		DataTable<ObjectGetter> dt = new DataTable<ObjectGetter>();
		dt.readDataFile(f, false, true, null);
		return dt;
	}

	/**
	 * Lines starting with one of these characters are skipped.
	 */
	public void setCommentSigns(String signs) {
		this.comment_signs = signs;
	}

	public void readDataFile(File f, boolean csv, boolean header, String sep) {
		readDataFile(f, csv, header, sep, -1);
	}

	/**
	 * Reads f: sep null means tab, or comma with csv, where fields may be quoted ("a ""b"""). With
	 * header the first line names the columns, else they are V1, V2, ...; peak limits the data
	 * lines read (-1: all).
	 */
	public void readDataFile(File f, boolean csv, boolean header, String sep, int peak) {
		String s = sep != null ? sep : csv ? "," : "\t";
		FileUtils.StringSplitter sp = csv ? l -> splitCSV(l, s.charAt(0)) : FileUtils.getRecordSplitter(s);
		Vector<String> names = null;
		Vector<String[]> lines = new Vector<String[]>();
		for (Iterator<String> it = FileUtils.getLineIterator(f); it.hasNext() && (peak < 0 || lines.size() < peak);) {
			String l = it.next();
			if (l.isEmpty() || (comment_signs != null && comment_signs.indexOf(l.charAt(0)) >= 0)) {
				continue;
			}
			if (header && names == null) {
				names = ObjectGetter.toVector(sp.split(l));
			} else {
				lines.add(sp.split(l));
			}
		}
		setData(names, lines);
	}

	static String[] splitCSV(String line, char sep) {
		Vector<String> fields = new Vector<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				sb.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == sep && !quoted) {
				fields.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		fields.add(sb.toString());
		return fields.toArray(new String[0]);
	}

	void setData(Vector<String> names, Vector<String[]> lines) {
		int ncol = names != null ? names.size() : 0;
		for (String[] l : lines) {
			ncol = Math.max(ncol, l.length);
		}
		for (int c = 0; c < ncol; c++) {
			String name = names != null && c < names.size() ? names.get(c) : "V" + (c + 1);
			int col = c;
			header.headers.add(new DataHeader(name, c, guessType(ObjectGetter.map(lines, l -> col < l.length ? l[col] : ""))));
		}
		for (String[] l : lines) {
			Object[] cells = new Object[ncol];
			for (int c = 0; c < l.length; c++) {
				cells[c] = l[c].isEmpty() ? null : SimpleTypeConverter.getConverter(header.headers.get(c).type.getName(), true).convert(l[c]);
			}
			rows.add(new Row(cells));
		}
	}

	static SIMPLETYPE guessType(Vector<String> values) {
		for (SIMPLETYPE st : new SIMPLETYPE[] { SIMPLETYPE.INT, SIMPLETYPE.LONG, SIMPLETYPE.DOUBLE, SIMPLETYPE.BOOLEAN }) {
			if (ObjectGetter.filteredSize(values, v -> !v.isEmpty() && !fits(st, v)) == 0) {
				return st;
			}
		}
		return SIMPLETYPE.STRING;
	}

	static boolean fits(SIMPLETYPE st, String v) {
		if (st == SIMPLETYPE.BOOLEAN) {
			return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false");
		}
		return SimpleTypeConverter.getConverter(st.getName(), false).convert(v) != null;
	}

	/**
	 * A table with the given column names and one row a tuple.
	 */
	@SuppressWarnings("rawtypes")
	public static DataTable buildFromTuples(Vector<Tuple> tuples, String... names) {
		DataTable<ObjectGetter> dt = new DataTable<ObjectGetter>();
		for (int c = 0; c < names.length; c++) {
			int col = c;
			Object first = ObjectGetter.filterOne(ObjectGetter.map(tuples, t -> t.get(col)), v -> v != null);
			dt.header.headers.add(new DataHeader(names[c], c, first == null ? SIMPLETYPE.STRING : SimpleTypeConverter.get(first)));
		}
		for (Tuple t : tuples) {
			dt.rows.add(dt.new Row(ObjectGetter.mapIndex(names.length, t::get).toArray()));
		}
		return dt;
	}

	public int getSize() {
		return rows.size();
	}

	public int getFilteredSize() {
		return getFilteredRows().size();
	}

	/**
	 * Row i of all rows.
	 */
	@SuppressWarnings("unchecked")
	public T getDataAt(int row) {
		return (T) rows.get(row);
	}

	/**
	 * The rows that pass the filter, all rows when none is set.
	 */
	public Vector<Row> getFilteredRows() {
		return filtered != null ? filtered : rows;
	}

	public Vector<Object> getColumn(String name, boolean filteredOnly) {
		int col = header.getHeader(name).col_index;
		return ObjectGetter.map(filteredOnly ? getFilteredRows() : rows, r -> r.get(col));
	}

	public ExpBuilder buildExpression(String expr, boolean includeNull) {
		HashMap<String, ReflectedObject> vars = new HashMap<String, ReflectedObject>();
		for (DataHeader dh : header.headers) {
			vars.put(dh.name, new ReflectedObject<Object>(dh::get));
		}
		Expression e = new Expression(expr, vars);
		e.include_null = includeNull;
		return row -> e.filterOrdered(row);
	}

	/**
	 * Keeps the rows that match expr, from all rows when clearFirst is set, else from the rows
	 * kept by the filter before.
	 */
	public void quickFilter(String expr, boolean clearFirst) {
		ExpBuilder eb = buildExpression(expr, false);
		filtered = ObjectGetter.filter(clearFirst ? rows : getFilteredRows(), r -> eb.filter(r));
		ObjectGetter.apply(filter_listeners, Runnable::run);
	}

	public void clearFilter() {
		filtered = null;
		ObjectGetter.apply(filter_listeners, Runnable::run);
	}

	/**
	 * Runs l after each change of the filter.
	 */
	public void addFilterListener(Runnable l) {
		filter_listeners.add(l);
	}

	/**
	 * Writes the visible columns of the filtered rows as CSV with a header line.
	 */
	public void writeCSV(File f) {
		Vector<DataHeader> visible = header.getVisibleHeaders();
		try (PrintWriter pw = FileUtils.getWriter(f)) {
			pw.println(StringUtils.join(",", visible, h -> csvField(h.name)));
			for (Row r : getFilteredRows()) {
				pw.println(StringUtils.join(",", visible, h -> csvField(h.getFormatted(r))));
			}
		}
	}

	static String csvField(String s) {
		return s.matches(".*[,\"\\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	/**
	 * Adds a child "datatable" to parent: a "col" element (name, type) a column and a "row"
	 * element a row, with a "v" element a cell; a null cell has no "value".
	 */
	public void writeXML(Element parent) {
		Element dte = new Element("datatable");
		for (DataHeader dh : header.headers) {
			dte.addContent(new Element("col").setAttribute("name", dh.name).setAttribute("type", dh.type.getName()));
		}
		for (Row r : rows) {
			Element re = new Element("row");
			for (DataHeader dh : header.headers) {
				Element v = new Element("v");
				if (r.get(dh.col_index) != null) {
					v.setAttribute("value", r.get(dh.col_index).toString());
				}
				re.addContent(v);
			}
			dte.addContent(re);
		}
		parent.addContent(dte);
	}

	public static DataTable readFromXML(Element datatable) {
		DataTable<ObjectGetter> dt = new DataTable<ObjectGetter>();
		for (Element col : XMLUtils.getChildren(datatable, "col")) {
			dt.header.headers.add(new DataHeader(col.getAttributeValue("name"), dt.header.headers.size(),
					SIMPLETYPE.get(col.getAttributeValue("type"))));
		}
		for (Element row : XMLUtils.getChildren(datatable, "row")) {
			Vector<Element> vs = XMLUtils.getChildren(row, "v");
			dt.rows.add(dt.new Row(ObjectGetter.mapIndex(vs.size(), i -> {
				String v = vs.get(i).getAttributeValue("value");
				return v == null ? null : SimpleTypeConverter.getConverter(dt.header.headers.get(i).type.getName(), true).convert(v);
			}).toArray()));
		}
		return dt;
	}

	@Override
	public String toString() {
		return StringUtils.join("\t", header.getHeaderNames()) + "\n" + StringUtils.joinObjects("\n", rows);
	}
}
