/*
 * Tests two optimizers. Their main demos run with stdout captured, and the last printed numbers or
 * the bracketed list are parsed from that output; FoldChangeOptimizer is also driven directly
 * through addSignals, setTarget and optimize.
 */
package lmu.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptimizersTest {

	/**
	 * Reads the last n non-blank lines as doubles, in order. It throws if there are fewer than n
	 * lines or if a line is not a number.
	 */
	static double[] lastLines(String out, int n) {
		String[] lines = out.trim().split("\n");
		double[] res = new double[n];
		for (int i = 0; i < n; i++) {
			res[i] = Double.parseDouble(lines[lines.length - n + i]);
		}
		return res;
	}

	@Test
	public void ratioOptimizerFitsTheMeanRatios() throws Exception {
		double[] r = lastLines(Capture.output(() -> RatioOptimizer.main(new String[0])), 2);
		assertEquals(-4.1, r[0], 1e-3);
		assertEquals(3.4667, r[1], 1e-3);
	}

	@Test
	public void foldChangeOptimizerFitsTheFactors() throws Exception {
		String out = Capture.output(() -> FoldChangeOptimizer.main(new String[0]));
		// The text between the first [ and the next ] is split at commas. Only the ratio of the
		// first two factors is checked.
		String[] v = out.substring(out.indexOf('[') + 1, out.indexOf(']')).split(",");
		assertEquals(2.0, Double.parseDouble(v[0]) / Double.parseDouble(v[1]), 1e-6);
		assertTrue(out, out.contains("true"));
	}

	@Test
	public void foldChangeOptimizerReachesTheLeastSquaresOptimum() {
		// inconsistent targets 0->1: 5, 1->2: 5, 0->2: 0; the optimum has both log2 ratios at 5/3
		FoldChangeOptimizer opt = new FoldChangeOptimizer(3);
		// Least squares over the log2 ratios a (0 to 1), b (1 to 2) and a+b (0 to 2), with targets
		// 5, 5 and 0, leads to 2a+b=5 and a+2b=5, so a = b = 5/3.
		opt.addSignals(0, 1, 1, 1, 1);
		opt.addSignals(1, 2, 1, 1, 1);
		opt.addSignals(0, 2, 1, 1, 1);
		opt.setTarget(0, 1, 5);
		opt.setTarget(1, 2, 5);
		opt.setTarget(0, 2, 0);
		java.util.Vector<Double> f = opt.optimize();
		assertTrue(opt.finishedOptimization());
		assertEquals(5.0 / 3, NumUtils.logN(f.get(0) / f.get(1), 2), 1e-4);
		assertEquals(5.0 / 3, NumUtils.logN(f.get(1) / f.get(2), 2), 1e-4);
	}
}
