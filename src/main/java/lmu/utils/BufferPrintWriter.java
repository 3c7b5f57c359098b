package lmu.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter into a string buffer.
 */
public class BufferPrintWriter extends PrintWriter {

	public BufferPrintWriter() {
		super(new StringWriter());
	}

	public String getBuffer() {
		flush();
		return out.toString();
	}
}
