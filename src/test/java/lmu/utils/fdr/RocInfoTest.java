/*
 * Tests RocInfo and PerformanceResult: the main modes with captured output, ROC and
 * precision-recall areas, the plotted images, and the tab-separated performance report. data()
 * supplies five scored labels that several tests share, and tests that need a display are skipped
 * when the system is headless.
 */
package lmu.utils.fdr;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Test;

import lmu.utils.Capture;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;

public class RocInfoTest {
	/** labels by rank, best score first: T F T F F */
	static Vector<Pair<Double, Boolean>> data() {
		return ObjectGetter.toVector(Pair.create(0.9, true), Pair.create(0.8, false), Pair.create(0.7, true), Pair.create(0.3, false),
				Pair.create(0.1, false));
	}

	@Test
	public void auprcMainPrintsJavaAndR() throws Exception {
		String out = Capture.output(() -> RocInfo.main(new String[] { "-auprc", "examples/scores.tsv" }));
		// The Java AUPRC and the check value are printed separately and differ slightly, so each
		// is matched on its own.
		assertTrue(out, out.contains("auprc: 0.886"));
		assertTrue(out, out.contains("check: 0.88096"));
	}

	@Test
	public void dreamMainPrintsPerFileAndShowsHistograms() throws Exception {
		// The dream mode opens histogram windows, so it runs only when a display is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String out = Capture.output(() -> RocInfo.main(new String[] { "-dream", "examples/dream/list.txt" }));
		assertTrue(out, out.contains("net1.run1.tsv (p0.01) : 0.860 roc: 0.905"));
		assertTrue(out, out.contains("net1.run4.tsv (p0.05) : 0.548 roc: 0.645"));
	}

	@Test
	public void testMainComparesJavaWithR() throws Exception {
		String out = Capture.output(() -> RocInfo.main(new String[] { "-test" }));
		// Exactly 100 comparison lines must appear, the last one numbered 99, and every printed
		// diff must be within 0.001 of zero.
		assertEquals(100, out.split("check: R: ").length - 1);
		assertTrue(out.contains("99 shift: "));
		java.util.regex.Matcher diff = java.util.regex.Pattern.compile("diff: (\\S+)").matcher(out);
		while (diff.find()) {
			assertEquals(0, Double.parseDouble(diff.group(1)), 0.001);
		}
	}

	@Test
	public void rocInJavaAndInR() {
		RocInfo own = new RocInfo();
		// The positive at rank 1 outranks 3 negatives and the positive at rank 3 outranks 2, so
		// AUROC is (3 + 2) / (2 * 3) = 5/6. The curve ends at (1, 1).
		own.calc_roc(data(), false);
		assertEquals(5.0 / 6, own.getAUROC(), 1e-9);
		assertEquals(UPair.createU(1.0, 1.0), own.getData().lastElement());
		// with positives only, the curve goes up the left side
		RocInfo allTrue = new RocInfo();
		allTrue.calc_roc(ObjectGetter.toVector(Pair.create(0.3, true), Pair.create(0.8, true)), false);
		assertEquals(1.0, allTrue.getAUROC(), 0);
		assertEquals(UPair.createU(1.0, 1.0), allTrue.getData().lastElement());
		// RocInfo(true) holds a resource that destroy releases, so destroy runs in finally. It
		// must report the same AUROC and one cutoff per curve point.
		RocInfo r = new RocInfo(true);
		try {
			r.calc_roc(data(), true);
			assertEquals(5.0 / 6, r.getAUROC(), 1e-6);
			assertEquals(r.getData().size(), r.getCutoffs().size());
			assertNotNull(r.getImage());
			assertEquals(0.7916667, r.calc_auprc(data()), 1e-6);
		} finally {
			r.destroy();
		}
		// 0.833333 is (1 + 2/3) / 2, the mean of the precisions at the two positives when list
		// order is the ranking.
		assertEquals(0.833333, RocInfo.calcAUPR(ObjectGetter.toVector(Pair.create(true, 0.0), Pair.create(false, 0.0), Pair.create(true, 0.0)), false),
				1e-6);
		// a perfect ranking has the whole area
		assertEquals(1.0, RocInfo.calcAUPR(ObjectGetter.toVector(Pair.create(true, 0.0), Pair.create(true, 0.0), Pair.create(false, 0.0)), false), 1e-9);
		// Data goes in through setData before calc. Both positives rank above the negative, so the
		// area is 1.
		RocInfo.AUPRCalc calc = new RocInfo.AUPRCalc();
		calc.setData(ObjectGetter.toVector(Pair.create(true, 0.9), Pair.create(true, 0.8), Pair.create(false, 0.1)));
		assertEquals(1.0, calc.calc(), 1e-9);
		assertEquals(480, own.getImage().getWidth());
	}

	@Test
	public void performanceOfCalls() {
		Vector<Pair<Double, Boolean>> d = data();
		// Calls are scores above 0.5, which picks 0.9, 0.8 and 0.7. Precision is 2 true of 3
		// calls, 2/3, and recall is both positives, 1.
		PerformanceResult pr = new PerformanceResult("calls", d, p -> p.getFirst(), p -> p.getSecond(), true, p -> p.getFirst() > 0.5, null);
		assertEquals(5.0 / 6, pr.AUROC, 1e-9);
		assertEquals(2.0 / 3, pr.PREC, 1e-9);
		assertEquals(1.0, pr.RECALL, 1e-9);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Header and record are tab-separated, with percentages to three decimals and the extra
		// text added just before the newline.
		PerformanceResult.writeHeader(pw, "\tx");
		pr.writeRecord(pw, "\ty");
		pw.flush();
		assertEquals("label\tprec\trec\tauroc\tauprc\tx\ncalls\t66.667\t100.000\t83.333\t" + String.format("%2.3f", 100 * pr.AUPRC) + "\ty\n", sw.toString());
		// Both draw methods accept null as their first argument and still return a non-empty
		// image.
		assertTrue(PerformanceResult.drawAUROC(null, pr).getWidth() > 0);
		assertTrue(PerformanceResult.drawAUPR(null, pr).getWidth() > 0);
	}
}
