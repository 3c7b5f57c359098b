/*
 * Tests SimpleOptionParser together with OptionParser.parseParams. One helper builds a parser with
 * a file option i, an int option n that defaults to 3, an optional x and a switch v; each parse
 * runs with stdout captured and reports whether it succeeded.
 */
package lmu.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionParserTest {

	SimpleOptionParser parser() {
		SimpleOptionParser sop = new SimpleOptionParser("i", "n", "x", "v");
		sop.setFile("i");
		sop.setInt("n");
		sop.setSwitches("v");
		sop.setOptional("x");
		sop.setDefault("n", "3");
		return sop;
	}

	boolean parse(SimpleOptionParser sop, String... args) throws Exception {
		// A lambda cannot assign a local variable, so a one-element array carries the result out
		// of the captured call.
		boolean[] ok = new boolean[1];
		Capture.output(() -> ok[0] = OptionParser.parseParams(args, true, false, true, sop, new LogConfig()));
		return ok[0];
	}

	@Test
	public void valuesSwitchesAndDefaults() throws Exception {
		SimpleOptionParser sop = parser();
		// -loglevel is handled through the LogConfig and changes the shared global logger. The
		// level is therefore reset to INFO right after the check, so that other tests keep the
		// usual level.
		assertTrue(parse(sop, "-v", "-i", "pom.xml", "-loglevel", "warn"));
		assertTrue(sop.isSet("v"));
		assertEquals("pom.xml", sop.getFile("i").getPath());
		assertEquals(3, (int) sop.getInt("n"));
		assertFalse(sop.isOptionSet("x"));
		assertEquals(Logger.Level.WARN, LogConfig.getLogger().level);
		LogConfig.getLogger().level = Logger.Level.INFO;
		// a sub-set is known as given even when no group requires one
		SimpleOptionParser sub = parser();
		// The sub-set named in groups options i and n, and it counts as set once both are given.
		sub.addSubParameterSet("in", "i", "n");
		assertTrue(parse(sub, "-i", "pom.xml", "-n", "2"));
		assertTrue(sub.isSubParamsetSet("in"));
	}

	@Test
	public void badOrMissingValuesFail() throws Exception {
		// Each of these makes parseParams return false: -i missing, a file that does not exist, a
		// non-integer for -n, an unknown option, and -i without a value.
		assertFalse(parse(parser(), "-n", "2"));
		assertFalse(parse(parser(), "-i", "no/such/file"));
		assertFalse(parse(parser(), "-i", "pom.xml", "-n", "two"));
		assertFalse(parse(parser(), "-i", "pom.xml", "-unknown"));
		assertFalse(parse(parser(), "-i"));
	}
}
