/*
 * Tests region arithmetic: RegionVector parsing, subtraction, merging, overlap and containment,
 * and Region1D cutting. It also tests PermutationIterator, both through its main demo and
 * directly, and SortedVector and DataAggregator. For the main demos, only marker substrings of the
 * captured output are checked.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class RegionsTest {

	@Test
	public void regionVectorSelfTestPasses() throws Exception {
		// The flag (?s) lets .* span line breaks, so the final summary line can appear anywhere in
		// the output.
		String out = Capture.output(() -> RegionVector.main(new String[0]));
		assertTrue(out.contains("test 5000000 passed"));
		assertTrue(out, out.matches("(?s).*final: n: \\d+ mean: .*"));
	}

	@Test
	public void overlapSubtractionMergeAndText() {
		// The text form is a list of start-end pairs joined by |, and an empty string parses to
		// zero regions.
		RegionVector a = RegionVector.parseSimpleRepresentation("0-10|20-30");
		assertEquals("0-10|20-30", a.getSimpleRepresentation());
		assertEquals(0, RegionVector.parseSimpleRepresentation("").size());
		// Removing 3-5 from 0-10 leaves 0-3 and 5-10, so region ends behave as exclusive.
		assertEquals("0-3|5-10|20-30", a.substract(RegionVector.parseSimpleRepresentation("3-5")).getSimpleRepresentation());
		// The touching regions 18-22, 22-46 and 46-61 act as one span 18-61, so removing 28-57 and
		// 59-68 leaves 18-28 and 57-59. In the same way, the touching pieces 2-5 and 5-8 cut 0-10
		// down to 0-2 and 8-10.
		RegionVector touching = RegionVector.parseSimpleRepresentation("18-22|22-46|46-61");
		assertEquals("18-28|57-59", touching.substract(RegionVector.parseSimpleRepresentation("28-57|59-68")).getSimpleRepresentation());
		assertEquals("0-2|8-10", RegionVector.parseSimpleRepresentation("0-10").substract(RegionVector.parseSimpleRepresentation("2-5|5-8")).getSimpleRepresentation());
		assertEquals("0-12|20-30", RegionVector.merge(a, RegionVector.parseSimpleRepresentation("8-12")).getSimpleRepresentation());
		// The covered overlap of 8-23 is 2 from 0-10 plus 3 from 20-30, which makes 5.
		assertEquals(5, a.getCoveredOverlap(new Region1D(8, 23)));
		assertTrue(a.contains(new Region1D(21, 30)));
		// 8-21 spans the gap between 10 and 20, so contains is false.
		assertFalse(a.contains(new Region1D(8, 21)));
		assertTrue(RegionVector.parseSimpleRepresentation("0-10|20-30|30-40").contains2(new Region1D(22, 30)));
		assertEquals(new Region1D(5, 7), new Region1D(0, 10).cut(5, 7));
	}

	@Test
	public void permutationMainReadsCards() throws Exception {
		// The demo reads cards.txt from the working directory, so the example is copied there and
		// deleted in finally even when an assertion fails.
		File cards = new File("cards.txt");
		Files.copy(new File("examples/cards.txt").toPath(), cards.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			String out = Capture.output(() -> PermutationIterator.main(new String[0]));
			assertTrue(out, out.startsWith("got 8 comb\n"));
			assertTrue(out, out.contains("dist 1: 2 todo left: 6"));
			assertTrue(out, out.contains("14: 0 total: 8"));
		} finally {
			cards.delete();
		}
	}

	@Test
	public void permutationsCoverEverySelectionOnce() {
		HashSet<Vector<Integer>> seen = new HashSet<>();
		// Each result is copied into its own vector before it is stored. Six distinct vectors,
		// including (2, 0), fit ordered pairs of different indices from 0 to 2.
		for (PermutationIterator it = new PermutationIterator(2, 3); it.hasNext();) {
			seen.add(new Vector<>(it.next()));
		}
		assertEquals(6, seen.size());
		assertTrue(seen.contains(new Vector<>(Arrays.asList(2, 0))));
	}

	@Test
	public void sortedVectorAndAggregator() {
		SortedVector sv = new SortedVector();
		for (double d : new double[] { 3, 1, 2, 5 }) {
			sv.add(d);
		}
		// remove(2) deletes the value 2.0, not index 2, which would have dropped 3.0. Removing 7,
		// which is absent, changes nothing.
		sv.remove(2);
		sv.remove(7);
		assertEquals(Arrays.asList(1.0, 3.0, 5.0), sv.getValues());
		DataAggregator avg = new DataAggregator("avg", 2);
		// Each pair holds a slot and a value. avg gives slot 0 the mean of 2 and 4, which is 3.
		// max gives -1 for -2 and -1, while slot 1 gets no data and stays 0.
		avg.setData(Arrays.asList(Pair.create(0, 2.0), Pair.create(0, 4.0), Pair.create(1, 1.0)).iterator());
		assertArrayEquals(new double[] { 3, 1 }, avg.getData(), 0);
		DataAggregator max = new DataAggregator("max", 2);
		max.setData(Arrays.asList(Pair.create(0, -2.0), Pair.create(0, -1.0)).iterator());
		assertArrayEquals(new double[] { -1, 0 }, max.getData(), 0);
	}
}
