/*
 * Tests Rsession commands, errors and warnings, and PlotCreator's plot kinds and data export. It
 * also covers heat maps, a tree with bar columns, BetaUtils numerics, and the main demos when a
 * display exists. Images are checked only by size or by counting coloured pixels, and each
 * PlotCreator and Rsession is destroyed in finally.
 */
package lmu.utils.plotting;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.BetaUtils;
import lmu.utils.Capture;
import lmu.utils.FRuntimeException;
import lmu.utils.ImageUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.UPair;

public class PlottingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 200 shared inputs: 10*sin(i) plus the rising term i/10.
	 */
	static Vector<Double> values = ObjectGetter.mapIndex(200, i -> Math.sin(i) * 10 + i / 10.0);

	/** how many pixels of the image are neither white nor black */
	static int colored(BufferedImage im) {
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++) {
			for (int y = 0; y < im.getHeight(); y++) {
				// Masking drops the alpha byte so that only RGB is compared. Pure white and pure
				// black pixels are not counted.
				int rgb = im.getRGB(x, y) & 0xFFFFFF;
				n += rgb != 0xFFFFFF && rgb != 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void sessionPrintsAndFails() {
		Rsession s = new Rsession();
		try {
			// Commands share one session, so x defined here is visible to the next command, whose
			// printed output comes back as text.
			s.invokeCommand("x <- c(1.5, 2)");
			assertEquals("[1] \"3.500000\"\n", s.invokeCommand("print(sprintf(\"%f\", sum(x)))"));
			try {
				// An R error surfaces as FRuntimeException, and its message includes the R
				// message.
				s.invokeCommand("stop(\"boom\")");
				fail();
			} catch (FRuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("boom"));
			}
			String[] warn = new String[1];
			// Warnings go to the handler as strings, and the command still returns normally.
			s.setWarnHandler(w -> warn[0] = w);
			s.invokeCommand("warning(\"careful\")");
			assertTrue(warn[0], warn[0].contains("careful"));
			// Row and column names are passed along, so R can index the frame by name: row r2 and
			// column b give 4.
			s.assignDataFrame("d", new Object[][] { { 1.0, 2.0 }, { 3.0, 4.0 } }, new String[] { "a", "b" }, new String[] { "r1", "r2" });
			assertEquals("[1] 4\n", s.invokeCommand("print(d[\"r2\", \"b\"])"));
		} finally {
			s.destroy();
			// A second destroy must not throw.
			s.destroy();
		}
		// c renders a list as an R vector literal, with null as NA and infinity as Inf.
		assertEquals("c(1.0,NA,Inf)", Rsession.c(Arrays.asList(1.0, null, Double.POSITIVE_INFINITY)));
	}

	@Test
	public void oneImageOfEachKind() throws Exception {
		PlotCreator pc = new PlotCreator();
		try {
			pc.line("line", values, d -> d, d -> d * 2);
			pc.hist("hist", values);
			pc.setLabels("x", "y", "topleft");
			// More than 100 coloured pixels is the only evidence that the plot calls drew
			// something.
			assertTrue(colored(pc.getImage()) > 100);
			pc.cumhist("cum", values, 20, false, true);
			pc.rev_cumhist("rev", values, d -> d);
			assertTrue(colored(pc.getImage()) > 100);
			pc.points("points", values, d -> d, d -> -d);
			pc.dens_scatter("dens", values, d -> d, d -> -d);
			pc.abline("a", null, 0.0, null, null);
			assertTrue(colored(pc.getImage()) > 100);
			PlotCreator.BarPlotBuilder<Integer> bpb = pc.barplot("bars", 0);
			// add calls chain, and compile completes the bar plot. The PNG written afterwards is
			// 480 pixels wide.
			bpb.add("c1", "r1", 3).add("c1", "r2", 4).add("c2", "r1", 5);
			bpb.compile("topright");
			File png = tmp.newFile("bars.png");
			pc.writeImage(png);
			assertEquals(480, ImageUtils.readImage(png).getWidth());
			PlotCreator.BoxPlotBuilder box = pc.buildBoxPlot();
			box.addBox("first", ObjectGetter.toVector(1.0, 2.0, 3.0, 4.0, 5.0));
			box.addBox("second", ObjectGetter.toVector(2.0, 3.0, 3.5, 6.0, 8.0));
			assertTrue(colored(box.plot("topleft")) > 100);
			pc.expl_histogram("peaks", values.subList(0, 10), d -> d, d -> d * d, d -> "v" + d.intValue());
			assertTrue(colored(pc.getImage()) > 100);
		} finally {
			pc.destroy();
		}
		PlotCreator.HeatMapBuilder<Double> hm = PlotCreator.getHeatMapBuilder(0.0);
		// Three pairwise values among a, b and c. The image stays 1200 pixels wide with or without
		// clustering and dendrograms.
		hm.addValue("a", "b", 1.0, true);
		hm.addValue("a", "c", 2.0, true);
		hm.addValue("b", "c", 3.0, true);
		assertEquals(1200, hm.getImage().getWidth());
		// unclustered and without dendrograms
		hm.setCluster(false);
		hm.setDendogram(false, false);
		assertEquals(1200, hm.getImage().getWidth());
		// An abline with the last flag true counts as one legend element.
		Abline shown = new Abline("shown", new lmu.utils.Rplot.RPlotConfiguration(), 1.0, null, null, null, Color.RED, Line.STYLE.values()[0], 1, true);
		assertEquals(1, new Abline.RAblineConfigurator().numberOfLegendElements(shown));
	}

	@Test
	public void savedDataIsWrittenPerElement() throws Exception {
		PlotCreator pc = new PlotCreator();
		try {
			// With saving on, writeData makes a folder from the formatted title "fold change
			// (n=2)": spaces become underscores and the brackets and = are dropped. Each element
			// gets a file named after its label.
			pc.setSaveData(true);
			pc.setTitle("fold change (n=%d)", 2);
			pc.setLabels("time", "count", null);
			pc.line("first line", ObjectGetter.toVector(1, 2), ObjectGetter.toVector(3.5, 4.5));
			pc.writeData(tmp.getRoot());
		} finally {
			pc.destroy();
		}
		// The header puts x and y in front of the axis labels, and the values are written with six
		// decimals.
		assertEquals(Arrays.asList("xtime\tycount", "1.000000\t3.500000", "2.000000\t4.500000"),
				Files.readAllLines(new File(tmp.getRoot(), "plotdata_fold_change_n2/first_line").toPath()));
	}

	@Test
	public void treeWithBars() throws Exception {
		// The tree is given in Newick form over leaves A, B and C. Each bar column reads a value
		// per leaf name, optionally in a given colour.
		TreeBarPlot tbp = new TreeBarPlot(Arrays.asList("A", "B", "C"), "((A:1,B:1):1,C:2);");
		HashMap<String, Double> v = new HashMap<>();
		v.put("A", 3.0);
		v.put("B", 1.0);
		v.put("C", 2.0);
		tbp.addBar("first", n -> v.get(n));
		tbp.addBar("second", n -> v.get(n) / 2, Color.ORANGE);
		File out = tmp.newFile("tree.png");
		tbp.plot(out);
		assertEquals(600, ImageUtils.readImage(out).getHeight());
		assertTrue(colored(tbp.getPlottedImage()) > 100);
	}

	@Test
	public void betaCalculationsWithoutR() {
		assertEquals(2.0 / 3, BetaUtils.getBval(1), 1e-9);
		// The level found for 0.9 and 0.5 maps back to a fold change of 0.5 within 1e-3.
		double s = BetaUtils.getUnchangedBetaSignalLevel(0.9, 0.5);
		assertEquals(0.5, BetaUtils.signal2UnchangedFc(s, 0.9), 1e-3);
		BetaUtils.CachingFCCalc calc = new BetaUtils.CachingFCCalc(fc -> 1 / (1 + Math.exp(-fc)), UPair.createU(-10.0, 10.0));
		// logistic(ln 3) = 3 / 4, so probability 0.75 inverts to ln 3 within 0.05.
		assertEquals(Math.log(3), calc.getFCAtProb(0.75, false), 0.05);
		assertEquals(-10.0, calc.getFCAtProb(0.001, false), 0);
		// an unchanged mean is the symmetric beta and a component's median lies at its mean
		assertEquals(0.5, new BetaUtils.BGetter(0, 10).getProbAtFC(0), 1e-9);
		assertEquals(1.0, new BetaUtils.BGetter(1, 10).getFCAtProb(0.5), 0.05);
		// a falling fold change is searched downwards too
		double down = BetaUtils.getBetaSignalLevel(-1, 0.1);
		assertEquals(0.1, new org.apache.commons.math3.distribution.BetaDistribution(down, down / 2).cumulativeProbability(0.5), 1e-4);
	}

	@Test
	public void creatorMainShowsExamples() throws Exception {
		// The demo opens windows, so it is skipped without a display, and it must add exactly two
		// frames.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		int before = java.awt.Frame.getFrames().length;
		Capture.output(() -> PlotCreator.main(new String[0]));
		assertEquals(before + 2, java.awt.Frame.getFrames().length);
	}

	@Test
	public void betaMainShowsPlots() throws Exception {
		// Only one frame may be added here, so a change in how many plots the demo shows breaks
		// this check.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		int before = java.awt.Frame.getFrames().length;
		Capture.output(() -> BetaUtils.main(new String[0]));
		assertEquals(before + 1, java.awt.Frame.getFrames().length);
	}
}
