/*
 * Tests colour lookup and gradients, the config file search, a Gaussian-mixture log density, and
 * the conversion of strings into typed values. Each test method stands alone and shares no state
 * with the others.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void namedColorsAndGradients() {
		// The name red and the decimal string 16711680 must both resolve to Color.RED. With false
		// as the second argument, an unknown name yields null.
		assertEquals(Color.RED, ColorManager.getColor("red"));
		assertEquals(Color.RED, ColorManager.getColor("16711680"));
		assertNull(ColorManager.getColor("nocolor", false));
		assertEquals("LIGHTGRAY", ColorManager.getColorName(Color.LIGHT_GRAY));
		// The call asks for five colours from six numeric arguments. The first colour is pinned
		// exactly, so any change in how those arguments map to RGB shows up here.
		Vector<Color> g = ColorManager.makeColorGradient(.3, .3, .3, 0, 2, 4, null, null, 5);
		assertEquals(5, g.size());
		assertEquals(new Color(128, 243, 31), g.get(0));
	}

	@Test
	public void configFileFoundUnderConf() throws Exception {
		// The file must be found in the conf directory under the working directory. Absolute forms
		// are compared so that a relative path and an absolute path for the same file still match.
		File f = ConfigFileGetter.getConfigFile("htmltable.config");
		assertEquals(new File("conf/htmltable.config").getAbsoluteFile(), f.getAbsoluteFile());
		try {
			ConfigFileGetter.getConfigFile("missing.config");
			fail();
		} catch (ConfigFileGetter.ConfigFileNotFound e) {
			// The failure message must name the calling class, so the search reports who asked for
			// the file.
			assertTrue(e.getMessage(), e.getMessage().contains("Searched by:" + HelpersTest.class.getName()));
		}
	}

	@Test
	public void mixtureLogDensityFarInTheTail() {
		// The expected value is log(.25) plus the log of a unit-variance normal density at
		// distance 41 from mean 4. The log-sum must keep this value finite instead of
		// underflowing.
		Vector<Double> w = ObjectGetter.toVector(.5, .25, .25), m = ObjectGetter.toVector(2., 3., 4.), v = ObjectGetter.toVector(1., 1., 1.);
		// the component at 4 is all that counts at 45
		assertEquals(Math.log(.25) - 0.5 * Math.log(2 * Math.PI) - 41 * 41 / 2.0, lmu.utils.stats.GaussianMixture.weightedLogSumNormal(45, w, m, v, true), 1e-9);
	}

	@Test
	public void stringsBecomeTypedValues() {
		// A converter created with true reads a comma as the decimal separator and maps NA to NaN.
		// The int converter maps inf to Integer.MAX_VALUE and gives null for unparseable text, and
		// the char converter gives null for an empty string.
		assertEquals(3.5, SimpleTypeConverter.getConverter("double", true).convert("3,5"));
		assertTrue(Double.isNaN((Double) SimpleTypeConverter.getConverter("double", true).convert("NA")));
		assertEquals(Integer.MAX_VALUE, SimpleTypeConverter.getConverter("int", false).convert("inf"));
		assertNull(SimpleTypeConverter.getConverter("int", false).convert("x"));
		assertNull(SimpleTypeConverter.getConverter("char", false).convert(""));
		assertEquals(SimpleTypeConverter.SIMPLETYPE.LONG, SimpleTypeConverter.get(5L));
		// The type of the default value 1 picks the int conversion, so the string 4 becomes
		// Integer 4.
		assertEquals(Integer.valueOf(4), SimpleTypeConverter.convert_with_default("4", 1));
	}
}
