package lmu.utils;

/**
 * A RuntimeException whose message is a format string with its arguments.
 */
@SuppressWarnings("serial")
public class FRuntimeException extends RuntimeException {

	public FRuntimeException(String fmt, Object... args) {
		super(format(fmt, args));
	}

	public FRuntimeException(String fmt, Throwable cause, Object... args) {
		super(format(fmt, args), cause);
	}

	static String format(String fmt, Object... args) {
		return args.length == 0 ? fmt : String.format(fmt, args);
	}
}
