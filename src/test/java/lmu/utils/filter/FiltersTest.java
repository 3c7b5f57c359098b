/*
 * Tests the filter framework. Filter items are built per column of an example DataTable, and free
 * expressions use ${column} references; filter settings round-trip through XML. ClassFilter
 * combines filters with getter lambdas, AggrFilter works over groups and nested levels, and
 * DiffRegDataTableConfig selects rows by expression. Filters are set from vf elements, turned into
 * an Expression, and then applied object by object or group by group.
 */
package lmu.utils.filter;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Test;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.experiment.DiffRegDataTableConfig;

public class FiltersTest {
	static DataTable table() {
		// Every test reads the same example table again, so no filter state carries over between
		// tests.
		return DataTable.readFile(new File("examples/table.tsv"));
	}

	/**
	 * Builds the element that a filter's set reads: the variable name, the operator and the
	 * comparison value as attributes.
	 */
	static Element vf(String var, String op, String value) {
		return new Element("vf").setAttribute("var", var).setAttribute("op", op).setAttribute("value", value);
	}

	@Test
	public void tableFilterItemsPerTypedColumn() {
		DataTableFilterGetter<String> g = DataTableFilterGetter.getOnString(table(), "name");
		Vector<FilterItem<String>> items = g.getFilterItems();
		// The labels show one item per table column except name, preceded by a combined item.
		assertEquals(Arrays.asList("combined", "score", "count", "flag", "group"), ObjectGetter.map(items, i -> i.getLabel()));
		FilterItem<String> count = items.get(2);
		// count >= 5 keeps abd, abz and qrs. The rejected keys go into skipped in their original
		// order, so filter both returns the kept keys and fills the vector passed in.
		count.getFilter("count").set(vf("count", ">=", "5"));
		Vector<String> all = ObjectGetter.toVector("abc", "abd", "xyz", "abz", "qrs"), skipped = new Vector<>();
		assertEquals(Arrays.asList("abd", "abz", "qrs"), count.filter(all, skipped));
		assertEquals(Arrays.asList("abc", "xyz"), skipped);

		FilterItem<String> combined = items.get(0);
		// The combined item takes one expression that refers to several columns at once.
		combined.setExpression("${flag} == true && ${score} > 3");
		assertEquals(Arrays.asList("xyz", "qrs"), combined.filter(all, new Vector<>()));
	}

	@Test
	public void filterItemXmlRoundTrip() {
		FilterItem<String> item = DataTableFilterGetter.getOnString(table(), "name").getFilterItems().get(4);
		// The XML written from this item is restored into a new item, and its expression text
		// reads ${group} ~ y.
		item.getFilter("group").set(vf("group", "~", "y"));
		Element xml = item.toXML();
		FilterItem<String> copy = DataTableFilterGetter.getOnString(table(), "name").getFilterItems().get(4);
		copy.setFilter(xml);
		assertEquals("${group} ~ y", copy.getFilter("group").getFilterExpression());
		assertEquals(Arrays.asList("abc", "abd", "qrs"), copy.filter(ObjectGetter.toVector("abc", "abd", "xyz", "abz", "qrs"), new Vector<>()));
		try {
			// The group column does not allow <, and the error lists the operators it does allow.
			item.getFilter("group").set(vf("group", "<", "y"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("operator < is not one of"));
		}
	}

	@Test
	public void classFilterOverGetters() {
		// Each filter is paired with a getter that maps a string to the value being tested: its
		// length as a double for len, and the string itself for text.
		DVarFilter<String> len = new DVarFilter<>(null, "len");
		StringVarFilter<String> text = new StringVarFilter<>(null, "text");
		ClassFilter<String> cf = new ClassFilter<>(ObjectGetter.toVector(Pair.create(len, (ObjectGetter.MapGetter<String, Object>) s -> (double) s.length()),
				Pair.create(text, (ObjectGetter.MapGetter<String, Object>) s -> s)));
		// With no filter set, getExpression returns null.
		assertNull(cf.getExpression(cf.getFilter()));
		len.set(vf("len", "<", "4"));
		text.set(vf("text", "!=", "ab"));
		lmu.utils.Expression e = cf.getExpression(ObjectGetter.toVector(len, text));
		// Both conditions must hold, length below 4 and text not ab, which leaves abc and x.
		assertEquals(Arrays.asList("abc", "x"), ObjectGetter.filter(Arrays.asList("abc", "ab", "abcd", "x"), s -> cf.filter(e, s)));
	}

	@Test
	public void aggregatesOfGroups() {
		// The keys choose which aggregates the filter offers. Each value gives a variable name and
		// an integer, which may be null.
		HashMap<AggrFilter.AggrFunktion, Pair<String, Integer>> funcs = new HashMap<>();
		funcs.put(AggrFilter.AggrFunktion.MIN, Pair.create("min", null));
		AggrFilter<Double, Double> minf = new AggrFilter<>(d -> d, funcs);
		Vector<VarFilter> vfs = minf.getFilter();
		vfs.get(0).set(vf("min", ">", "1"));
		lmu.utils.Expression e = minf.getExpression(vfs);
		// The min of 5, 2 and 3 is 2, which is above 1, so it passes. The min of 5, 0.5 and 3 is
		// 0.5, so it fails.
		assertTrue(minf.filter(e, ObjectGetter.toVector(5.0, 2.0, 3.0)));
		assertFalse(minf.filter(e, ObjectGetter.toVector(5.0, 0.5, 3.0)));

		for (AggrFilter.AggrFunktion f : new AggrFilter.AggrFunktion[] { AggrFilter.AggrFunktion.MAX, AggrFilter.AggrFunktion.Q,
				AggrFilter.AggrFunktion.SIZE, AggrFilter.AggrFunktion.MEAN }) {
			HashMap<AggrFilter.AggrFunktion, Pair<String, Integer>> m = new HashMap<>();
			m.put(f, Pair.create("v", 50));
			AggrFilter<Double, Double> af = new AggrFilter<>(d -> d, m);
			Vector<VarFilter> v = af.getFilter();
			// For 7, 2 and 3 the expected values are MAX 7, SIZE 3, MEAN (7+2+3)/3 = 4, and Q with
			// 50 gives 3, the middle value.
			v.get(0).set(vf("v", "==", f == AggrFilter.AggrFunktion.SIZE ? "3" : f == AggrFilter.AggrFunktion.MEAN ? "4" : f == AggrFilter.AggrFunktion.MAX ? "7" : "3"));
			assertTrue(f.name(), af.filter(af.getExpression(v), ObjectGetter.toVector(7.0, 2.0, 3.0)));
		}

		// with two aggregates and one of them set, the set one is tested, whichever position it has
		funcs.put(AggrFilter.AggrFunktion.MAX, Pair.create("max", null));
		AggrFilter<Double, Double> both = new AggrFilter<>(d -> d, funcs);
		Vector<Vector<Double>> groups = ObjectGetter.toVector(ObjectGetter.toVector(1.0, 7.0), ObjectGetter.toVector(6.0, 9.0), ObjectGetter.toVector(2.0, 8.0));
		// A filter is looked up by variable name, not position. max >= 6 passes all three groups
		// (maxima 7, 9 and 8), while min <= 1 passes only group 0.
		for (String[] c : new String[][] { { "max", ">=", "6", "[0, 1, 2]" }, { "min", "<=", "1", "[0]" } }) {
			Vector<VarFilter> v = both.getFilter();
			ObjectGetter.filter(v, x -> x.getVarName().equals(c[0])).get(0).set(vf(c[0], c[1], c[2]));
			lmu.utils.Expression e2 = both.getExpression(v);
			assertEquals(c[0], c[3], ObjectGetter.filter(Arrays.asList(0, 1, 2), i -> both.filter(e2, groups.get(i))).toString());
		}

		// a quantile of 100 reads the largest value
		HashMap<AggrFilter.AggrFunktion, Pair<String, Integer>> q = new HashMap<>();
		q.put(AggrFilter.AggrFunktion.Q, Pair.create("q", 100));
		AggrFilter<Double, Double> qf = new AggrFilter<>(d -> d, q);
		Vector<VarFilter> qv = qf.getFilter();
		qv.get(0).set(vf("q", "==", "7"));
		assertTrue(qf.filter(qf.getExpression(qv), ObjectGetter.toVector(7.0, 2.0, 3.0)));

		// a lower level keeps the groups whose min is above 1; this level counts them
		HashMap<AggrFilter.AggrFunktion, Pair<String, Integer>> n = new HashMap<>();
		n.put(AggrFilter.AggrFunktion.SIZE, Pair.create("n", null));
		// The upper level maps a group to its size. last_level links minf, so the list holds the
		// lower min filter at index 0 and n at index 1.
		AggrFilter<Vector<Double>, Integer> upper = new AggrFilter<>(g -> g.size(), n);
		upper.last_level = minf;
		Vector<VarFilter> uv = upper.getFilter();
		uv.get(0).set(vf("min", ">", "1"));
		lmu.utils.Expression lowerOnly = upper.getExpression(uv);
		// With only the lower condition set, the list of three groups passes. The single group [1,
		// 7] has min 1, so no group remains and the filter fails.
		assertTrue(upper.filter(lowerOnly, groups));
		assertFalse(upper.filter(lowerOnly, new Vector<>(groups.subList(0, 1))));
		// The mins are 1, 6 and 2, so two groups pass the lower condition, and n == 2 holds.
		uv.get(1).set(vf("n", "==", "2"));
		assertTrue(upper.filter(upper.getExpression(uv), groups));
	}

	@Test
	public void diffRegEntitiesAndValues() throws Exception {
		File f = File.createTempFile("diffreg", ".tsv");
		f.deleteOnExit();
		// A three-row table with id, fold change and p-value columns, whose names are passed to
		// the config.
		java.nio.file.Files.write(f.toPath(), "id\tfc\tp\n1\t2.0\t0.01\n2\t-1.5\t0.2\n3\t0.5\t0.03\n".getBytes());
		DiffRegDataTableConfig c = new DiffRegDataTableConfig(DataTable.readFile(f), "id", "fc", "p", null, null);
		// p < 0.05 selects ids 1 and 3, and the table still reports all 3 rows afterwards.
		assertEquals(Arrays.asList(1, 3), c.getEntities("${p} < 0.05"));
		assertEquals(3, c.data.getFilteredSize());
		// With true, the result holds -1.5, the fold change of id 2, which was not passed in. With
		// false, the p-values cover only the two given ids.
		assertEquals(Double.valueOf(-1.5), c.getFCData(Arrays.asList(1, 3), true).get(2));
		assertEquals(2, c.getPvalueData(Arrays.asList(1, 3), false).size());
		assertTrue(c.hasPval());
		assertFalse(c.hasRawData());
	}
}
