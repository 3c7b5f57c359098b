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
		assertTrue(out, out.contains("2\tscore\t2.5\n"));
	}

	@Test
	public void quickFilterSortAndPaging() {
		DataTable<ObjectGetter> dt = DataTable.readFile(new java.io.File("examples/table.tsv"));
		PagedDataTable pdt = new PagedDataTable(dt);
		PagedDataTableModel m = pdt.getModel();
		assertEquals(5, m.getRowCount());
		pdt.setFilter("${score} >= 2 && ${name} ~ ab");
		assertEquals("filtered: 1/5", pdt.filterInfo.getText());
		assertEquals(1, m.getRowCount());
		assertEquals("abc", m.getValueAt(0, 0));
		pdt.filterText.setText("");
		pdt.filtButton.doClick();
		assertEquals(5, m.getRowCount());

		assertEquals(Boolean.TRUE, m.toggleSortOrder(2));
		assertEquals(1, m.getValueAt(0, 2));
		assertEquals(Boolean.FALSE, m.toggleSortOrder(2));
		assertEquals(12, m.getValueAt(0, 2));
		assertNull(m.toggleSortOrder(2));
		assertEquals(3, m.getValueAt(0, 2));

		m.page_size = 2;
		m.setPage(9);
		assertEquals(2, m.getPage());
		assertEquals(1, m.getRowCount());
		assertEquals("qrs", ((ObjectGetter) m.getRowObject(0)).getString("name"));
	}
}
