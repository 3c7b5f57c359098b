/*
 * A message is formatted with String.format only when it has arguments, then passed to log4j or
 * printed to stderr as level, logger name and text.
 */
package lmu.utils;

/**
 * A printf-style logger. It writes to a log4j logger when one is configured, else to stderr.
 */
public class Logger {
	public enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR
	}

	String name;
	Level level = Level.INFO;
	org.apache.log4j.Logger log4j;

	public Logger(String name) {
		this.name = name;
	}

	void log(Level l, Object fmt, Object... args) {
		// The logger's own level filters only stderr output; once log4j is set, its configuration
		// decides. Levels compare by declaration order, so INFO drops TRACE and DEBUG.
		if (log4j == null && l.compareTo(level) < 0) {
			return;
		}
		String msg = FRuntimeException.format(String.valueOf(fmt), args);
		if (log4j != null) {
			log4j.log(org.apache.log4j.Level.toLevel(l.name()), msg);
		} else {
			// One trailing newline is removed because printf adds its own.
			System.err.printf("%s %s: %s%n", l, name, msg.endsWith("\n") ? msg.substring(0, msg.length() - 1) : msg);
		}
	}

	public void trace(String fmt, Object... args) {
		log(Level.TRACE, fmt, args);
	}

	public void debug(String fmt, Object... args) {
		log(Level.DEBUG, fmt, args);
	}

	public void info(Object fmt, Object... args) {
		log(Level.INFO, fmt, args);
	}

	public void warn(String fmt, Object... args) {
		log(Level.WARN, fmt, args);
	}

	public void error(String fmt, Object... args) {
		log(Level.ERROR, fmt, args);
	}
}
