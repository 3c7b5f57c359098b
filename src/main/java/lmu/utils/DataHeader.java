package lmu.utils;

/**
 * One column of a DataTable.
 */
public class DataHeader {
	public String name;
	public boolean visible = true;
	public int col_index;
	public SimpleTypeConverter.SIMPLETYPE type;

	public DataHeader(String name, int col_index, SimpleTypeConverter.SIMPLETYPE type) {
		this.name = name;
		this.col_index = col_index;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * The cell of this column in a row of the table; any other value is its own cell.
	 */
	public Object get(Object row) {
		return row instanceof DataTable.Row ? ((DataTable.Row) row).get(col_index) : row;
	}

	/**
	 * The text of this column's cell in a row, or of any other value; "" for null.
	 */
	public String getFormatted(Object row) {
		Object v = get(row);
		return v == null ? "" : v.toString();
	}
}
