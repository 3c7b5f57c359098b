/*
 * Tests the Benjamini-Hochberg tool: its main with an example p-value file, its main without input
 * (which must print usage), and getAdjustedPvalues directly.
 */
package lmu.utils.fdr;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import lmu.utils.Capture;

public class BenjaminiHochbergTest {

	@Test
	public void mainPrintsThresholdAndCorrections() throws Exception {
		String out = Capture.output(() -> BenjaminiHochberg.main(new String[] { "-i", "examples/pvals.tsv", "-fdr", "0.05" }));
		// The expected lines use fixed number formats, so any change in printed precision fails
		// these checks.
		assertTrue(out, out.contains("fdr: 0.0500000 cut: 0.0500000 corr: 0.0133333 passed: 4"));
		assertTrue(out, out.contains("4: 0.00950000 corr: 0.0356250 corr2: 0.712500"));
	}

	@Test
	public void mainWithoutInputPrintsUsage() throws Exception {
		String out = Capture.output(() -> BenjaminiHochberg.main(new String[0]));
		assertTrue(out, out.contains("missing option: -i"));
		assertTrue(out, out.contains("-fdr <double> (default: 0.01)"));
	}

	@Test
	public void adjustedPvaluesKeepInputOrder() {
		// Sorted p-values 0.01, 0.03 and 0.04 with n = 3 scale to 0.03, 0.045 and 0.04. A running
		// minimum from the top lowers 0.045 to 0.04, and the results come back in input order.
		Vector<Double> adj = BenjaminiHochberg.getAdjustedPvalues(new Vector<>(Arrays.asList(0.01, 0.04, 0.03)));
		assertEquals(Arrays.asList(0.03, 0.04, 0.04), adj);
	}
}
