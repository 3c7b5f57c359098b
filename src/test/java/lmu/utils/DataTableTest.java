/*
 * Tests the table utilities on examples/table.tsv, which has five rows with columns name, score,
 * count, flag and group. The tests cover the HTML page with filters and scripts, round trips
 * through the XML serializer, option parsing, typed reading of TSV and CSV, quick-filter
 * expressions, and XML and CSV output. The TemporaryFolder rule gives each test directories that
 * are removed afterwards.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTableTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The path is relative, so the tests must run from the project root.
	 */
	static final File TABLE = new File("examples/table.tsv");

	@Test
	public void htmlTableMainWritesPageAndScripts() throws Exception {
		File out = tmp.newFolder();
		Capture.output(() -> HtmlDataTable.main(new String[] { "-i", TABLE.getPath(), "-o", out.getPath() }));
		String html = new String(Files.readAllBytes(new File(out, "test.html").toPath()), "UTF-8");
		assertTrue(html.contains("<th id='dh_1'>score</th>"));
		assertTrue(html.contains("<td>abz</td>"));
		assertTrue(html.contains(".DataTable({'pageLength': 10})"));
		assertTrue(html.startsWith("<html><head><meta charset=\"utf-8\">"));
		// Each script and stylesheet is written next to the page and must be longer than 1000
		// bytes.
		for (String f : new String[] { "jquery.min.js", "jquery.dataTables.min.js", "jquery.dataTables.min.css" }) {
			assertTrue(f, new File(out, f).length() > 1000);
		}

		// the filters call the table's own header search, and their names may hold a percent sign
		HtmlDataTable filtered = HtmlDataTable.create(DataTable.readFile(TABLE), null, false);
		// The flag filter is titled "x%y" and splits the group column on ';'.
		filtered.addFlagFilters("x%y", new java.util.Vector<>(Arrays.asList("x", "y")), "group", ";", true, true);
		filtered.addRangeFilter("score", true, true);
		filtered.write(out, "filtered.html");
		String page = new String(Files.readAllBytes(new File(out, "filtered.html").toPath()), "UTF-8");
		assertTrue(page.contains("<th colspan=100> x%y</th>"));
		// No sa( call may appear without a word character before it; the filter calls it only
		// through the table's reference.
		assertFalse(page.matches("(?s).*\\Wsa\\(.*"));
		assertTrue(page.contains(filtered.tableref + "sa('group')"));
	}

	@Test
	public void xmlSerializerMainRoundTrips() throws Exception {
		String out = Capture.output(() -> SimpleXmlSerializer.main(new String[0]));
		assertTrue(out, out.contains("<attrib type=\"double\" value=\"2.33\" />\noutput: 2.33"));
		assertTrue(out, out.contains("42->zweiundvierzig"));
		assertTrue(out, out.contains("<col name=\"strings\" type=\"string\" />"));
		SimpleXmlSerializer sxs = new SimpleXmlSerializer();
		Element e = new Element("attrib");
		sxs.serialize(e, Boolean.FALSE);
		assertEquals(Boolean.FALSE, sxs.deserialize(e));
		// vectors keep their element type, texts keep their spaces, and empty ones stay empty
		for (Object o : new Object[] { new java.util.Vector<>(Arrays.asList("a b", "c\\s")), new java.util.Vector<>(Arrays.asList(1, 2)), new java.util.Vector<>(Arrays.asList(1.5)), new java.util.Vector<>() }) {
			assertEquals(o, roundTrip(sxs, o));
		}
		// Empty arrays keep their element type, so an empty int[] comes back as an int[].
		assertEquals(0, ((int[]) roundTrip(sxs, new int[0])).length);
		assertArrayEquals(new String[] { "x y" }, (String[]) roundTrip(sxs, new String[] { "x y" }));
	}

	private static Object roundTrip(SimpleXmlSerializer sxs, Object o) {
		Element e = new Element("attrib");
		sxs.serialize(e, o);
		return sxs.deserialize(e);
	}

	@Test
	public void optionParserReadsTheTable() throws Exception {
		SimpleOptionParser sop = new SimpleOptionParser("i");
		sop.setFile("i");
		// Option i is declared as a file, so the parser can open it as a table with 5 rows and as
		// a reader whose second line is the first tab-separated row.
		assertTrue(OptionParser.parseParams(new String[] { "-i", TABLE.getPath() }, true, false, true, sop));
		DataTable dt = sop.getDataTable("i");
		assertEquals(5, dt.getSize());
		assertEquals(Arrays.asList("name", "score", "count", "flag", "group"), dt.header.getHeaderNames());
		assertEquals("abc\t2.5\t3\ttrue\tx;y", sop.getReader("i").lines().skip(1).findFirst().get());
	}

	@Test
	public void columnsAreTypedAndReadInEveryForm() throws Exception {
		DataTable<ObjectGetter> dt = DataTable.readFile(TABLE);
		// Cells take the type of their column: String, Double, Integer, Boolean and String.
		assertEquals(Arrays.asList("abc", 2.5, 3, true, "x;y"), Arrays.asList(((DataTable.Row) dt.getDataAt(0)).cells));
		// Row 3's score reads as NaN.
		assertTrue(Double.isNaN((Double) dt.getColumn("score", false).get(3)));

		File csv = tmp.newFile();
		// The CSV holds a comment line, a quoted cell with a comma and doubled quotes, and an
		// empty cell.
		Files.write(csv.toPath(), "# note\na,b\n1,\"x, \"\"y\"\"\"\n2,\n3,z\n".getBytes("UTF-8"));
		DataTable<ObjectGetter> c = new DataTable<>();
		c.setCommentSigns("#");
		c.readDataFile(csv, true, true, null, 2);
		// Two of the three data lines end up in the table; doubled quotes become one quote, the
		// quoted comma stays, and the empty cell reads as null.
		assertEquals(2, c.getSize());
		assertEquals("x, \"y\"", c.getDataAt(0).getString("b"));
		assertNull(c.getDataAt(1).getString("b"));

		DataTable<ObjectGetter> nh = new DataTable<>();
		nh.setCommentSigns("#");
		nh.readDataFile(csv, true, false, ",");
		// Without a header, the columns are named V1 and V2, and the line "a,b" becomes the first
		// data row.
		assertEquals(Arrays.asList("V1", "V2"), nh.header.getHeaderNames());
		assertEquals("a", nh.getDataAt(0).getString("V1"));
	}

	@Test
	public void quickFilterRules() {
		DataTable<ObjectGetter> dt = DataTable.readFile(TABLE);
		dt.quickFilter("${score} >= 2 && ${name} ~ ab", true);
		assertEquals(Arrays.asList("abc"), dt.getColumn("name", true));
		// With true, the filter starts again from all rows: only abc has count 3, so 4 rows
		// remain. With false, the result narrows the current filter to xyz and qrs.
		dt.quickFilter("${count} != 3", true);
		assertEquals(4, dt.getFilteredSize());
		dt.quickFilter("${flag} == true", false);
		assertEquals(Arrays.asList("xyz", "qrs"), dt.getColumn("name", true));
		dt.clearFilter();
		assertEquals(5, dt.getFilteredSize());
		// Row 3's score is NaN, and NaN < 10 is false, so the row is rejected.
		assertTrue(dt.buildExpression("${score} < 10", true).filter(dt.getDataAt(3)) == false);
		try {
			// A column that does not exist is reported by name, and a condition without ${} is
			// rejected as invalid.
			dt.quickFilter("${nope} == 1", true);
			fail();
		} catch (FRuntimeException e) {
			assertTrue(e.getMessage().startsWith("unknown variable: nope"));
		}
		try {
			dt.quickFilter("score > 1", true);
			fail();
		} catch (FRuntimeException e) {
			assertTrue(e.getMessage().startsWith("invalid condition"));
		}
	}

	@Test
	public void xmlAndCsvForms() throws Exception {
		DataTable<ObjectGetter> dt = DataTable.readFile(TABLE);
		Element parent = new Element("p");
		dt.writeXML(parent);
		DataTable<?> back = DataTable.readFromXML(parent.getChild("datatable"));
		assertEquals(dt.toString(), back.toString());

		dt.header.getHeader("group").setVisible(false);
		dt.quickFilter("${name} ~ ^ab", true);
		File csv = tmp.newFile();
		dt.writeCSV(csv);
		// The hidden group column is left out, only the three rows whose name starts with ab are
		// written, and the doubles are written as 1.0 and NaN.
		assertEquals(Arrays.asList("name,score,count,flag", "abc,2.5,3,true", "abd,1.0,7,false", "abz,NaN,12,false"), Files.readAllLines(csv.toPath()));
	}
}
