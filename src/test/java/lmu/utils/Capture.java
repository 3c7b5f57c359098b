package lmu.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a program's code and returns what it printed to stdout and stderr.
 */
public class Capture {
	public interface Body {
		void run() throws Exception;
	}

	public static String output(Body body) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true, "UTF-8");
		System.setOut(ps);
		System.setErr(ps);
		try {
			body.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString("UTF-8");
	}
}
