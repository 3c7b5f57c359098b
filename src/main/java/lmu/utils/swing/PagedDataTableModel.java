package lmu.utils.swing;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;

/**
 * One page of the filtered rows of a DataTable, sorted by one column; a column per visible header
 * and a cell per value. A change of the table's filter shows the first page again.
 */
@SuppressWarnings("serial")
public class PagedDataTableModel extends AbstractTableModel {
	DataTable<?> dt;
	int page_size = 100;
	int page = 0;
	int sort_col = -1;
	Boolean ascending = null;
	List<? extends Object> rows;

	public PagedDataTableModel(DataTable<?> dt) {
		this.dt = dt;
		dt.addFilterListener(() -> {
			page = 0;
			refresh();
		});
		refresh();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void refresh() {
		Vector<DataTable.Row> r = new Vector<DataTable.Row>(dt.getFilteredRows());
		if (ascending != null) {
			Comparator<DataTable.Row> cmp = Comparator.comparing(row -> (Comparable) row.get(sort_col), Comparator.nullsLast(Comparator.naturalOrder()));
			r.sort(ascending ? cmp : cmp.reversed());
		}
		rows = r;
		fireTableDataChanged();
	}

	/**
	 * Sorts by the column with this index among all headers: ascending, then descending, then
	 * unsorted. Gives the new order: true ascending, false descending, null unsorted.
	 */
	public Boolean toggleSortOrder(int colIndex) {
		ascending = colIndex != sort_col || ascending == null ? Boolean.TRUE : ascending ? Boolean.FALSE : null;
		sort_col = colIndex;
		refresh();
		return ascending;
	}

	public int getPage() {
		return page;
	}

	public int getPageCount() {
		return Math.max(1, (rows.size() + page_size - 1) / page_size);
	}

	public void setPage(int page) {
		this.page = Math.max(0, Math.min(page, getPageCount() - 1));
		fireTableDataChanged();
	}

	Vector<DataHeader> columns() {
		return dt.header.getVisibleHeaders();
	}

	@Override
	public int getRowCount() {
		return Math.max(0, Math.min(page_size, rows.size() - page * page_size));
	}

	@Override
	public int getColumnCount() {
		return columns().size();
	}

	@Override
	public String getColumnName(int col) {
		return columns().get(col).getName();
	}

	/**
	 * The row shown in this line of the page.
	 */
	public Object getRowObject(int viewRow) {
		return rows.get(page * page_size + viewRow);
	}

	@Override
	public Object getValueAt(int row, int col) {
		return columns().get(col).get(getRowObject(row));
	}
}
