/*
 * Exercises PagedDataTable on examples/table.tsv: the -h option's printed header summary, then
 * filtering, sorting and paging through its model, then ctrl-clicks on header and cell after a
 * column drag, and finally the growth of the control panel as controls are added.
 */
package lmu.utils.swing;

import static org.junit.Assert.*;

import org.junit.Test;

import lmu.utils.Capture;
import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

public class PagedDataTableTest {

	@Test
	public void headerOverviewWithoutWindow() throws Exception {
		String out = Capture.output(() -> PagedDataTable.main(new String[] { "-i", "examples/table.tsv", "-h" }));
		// Expects a tab-separated summary line for column 2, named score.
		assertTrue(out, out.contains("2\tscore\t2.5\n"));
	}

	@Test
	public void quickFilterSortAndPaging() {
		DataTable<ObjectGetter> dt = DataTable.readFile(new java.io.File("examples/table.tsv"));
		PagedDataTable pdt = new PagedDataTable(dt);
		PagedDataTableModel m = pdt.getModel();
		assertEquals(5, m.getRowCount());
		// Only one of the five rows meets both terms, and the first cell of that row is abc.
		pdt.setFilter("${score} >= 2 && ${name} ~ ab");
		assertEquals("filtered: 1/5", pdt.filterInfo.getText());
		assertEquals(1, m.getRowCount());
		assertEquals("abc", m.getValueAt(0, 0));
		pdt.filterText.setText("");
		pdt.filtButton.doClick();
		assertEquals(5, m.getRowCount());

		// Sorting on column 2 cycles through three states: ascending (TRUE, first value 1),
		// descending (FALSE, first value 12), then null, which restores file order (first value
		// 3).
		assertEquals(Boolean.TRUE, m.toggleSortOrder(2));
		assertEquals(1, m.getValueAt(0, 2));
		assertEquals(Boolean.FALSE, m.toggleSortOrder(2));
		assertEquals(12, m.getValueAt(0, 2));
		assertNull(m.toggleSortOrder(2));
		assertEquals(3, m.getValueAt(0, 2));

		m.page_size = 2;
		// With 5 rows and 2 rows per page, page 9 is clamped to page 2, which holds only the fifth
		// row.
		m.setPage(9);
		assertEquals(2, m.getPage());
		assertEquals(1, m.getRowCount());
		assertEquals("qrs", ((ObjectGetter) m.getRowObject(0)).getString("name"));
	}

	@Test
	public void clicksAfterColumnsWereDraggedAndControlsAdded() {
		PagedDataTable pdt = new PagedDataTable(DataTable.readFile(new java.io.File("examples/table.tsv")));
		// Moving the view columns means view column 0 now shows score, so the clicks also check
		// the mapping from view to model columns.
		pdt.jtable.getColumnModel().moveColumn(1, 0);
		javax.swing.table.JTableHeader th = pdt.jtable.getTableHeader();
		int x = th.getHeaderRect(0).x + 2;
		pdt.mouseHandler.mouseClicked(new java.awt.event.MouseEvent(th, 0, 0, java.awt.event.InputEvent.CTRL_DOWN_MASK, x, 2, 2, false));
		assertEquals("${score}", pdt.filterText.getText());
		pdt.filterText.setText("");
		java.awt.Rectangle cell = pdt.jtable.getCellRect(0, 0, true);
		pdt.mouseHandler.mouseClicked(new java.awt.event.MouseEvent(pdt.jtable, 0, 0, java.awt.event.InputEvent.CTRL_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false));
		assertEquals("${score}==2.5", pdt.filterText.getText());

		for (int i = 0; i < 2; i++) {
			javax.swing.JPanel box = new javax.swing.JPanel();
			box.setPreferredSize(new java.awt.Dimension(100, 50));
			pdt.addControl(box);
		}
		// Two 100-pixel boxes must push the preferred width past 200.
		assertTrue(pdt.getControlPanel().getPreferredSize().width > 200);
	}
}
