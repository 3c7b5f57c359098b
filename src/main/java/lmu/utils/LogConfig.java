package lmu.utils;

/**
 * The shared loggers, and the command-line option -loglevel that sets their level.
 */
public class LogConfig extends OptionParser<LogConfig> {
	static Logger logger = new Logger("lmu");
	static Logger sqlLogger = new Logger("sql");

	public LogConfig() {
		registerOption(0, "loglevel", "one of " + java.util.Arrays.toString(Logger.Level.values()), logger.level.name(), 1);
	}

	public static Logger getLogger() {
		return logger;
	}

	public static Logger getSQLLogger() {
		return sqlLogger;
	}

	/**
	 * With a log4j properties file (found by ConfigFileGetter) the loggers write through log4j;
	 * without one they write to stderr, or stop with an error when the console is not allowed.
	 */
	public static LogConfig configureLog(String log4jFile, boolean console) {
		if (log4jFile != null) {
			try {
				logger.log4j = ConfigFileGetter.getLogger(log4jFile, logger.name);
				sqlLogger.log4j = ConfigFileGetter.getLogger(log4jFile, sqlLogger.name);
			} catch (ConfigFileGetter.ConfigFileNotFound e) {
				throw new FRuntimeException(e.getMessage(), e);
			}
		}
		if (logger.log4j == null && !console) {
			throw new FRuntimeException("no log4j configuration found: %s", log4jFile);
		}
		return new LogConfig();
	}

	@Override
	protected boolean parse(int arg_nr, String[] args, int argpos, StringBuffer sb) {
		try {
			logger.level = sqlLogger.level = Logger.Level.valueOf(args[argpos + 1].toUpperCase());
			return true;
		} catch (IllegalArgumentException e) {
			sb.append("unknown log level: " + args[argpos + 1]);
			return false;
		}
	}

	@Override
	public LogConfig getObject() {
		return this;
	}

	@Override
	protected String getName() {
		return "logging";
	}
}
