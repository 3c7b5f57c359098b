/*
 * Locates configuration, matrix and schema files by working out where this class was loaded from
 * and probing candidate directories. initPath computes that location once and caches its segments
 * in the static path, rootDir and in_jar fields, which getRootPath, getWSName, getFile and
 * getBinDir all read. getFile tries web-app directories first (a "webapps" segment, or the segment
 * just before "WEB-INF"). It then tries the working directory, ancestor directories and finally
 * the classpath, and throws ConfigFileNotFound listing the searched candidates. getLogger and
 * loadClassFromWs build on these lookups to configure log4j and to load jars.
 */
package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Determines file location depending on default (current) directory and path
 * of running class
 *
 */
public final class ConfigFileGetter {

	/**
	 * Exception whose message names the missing file and the class that searched, plus the
	 * searched paths when they are given.
	 */
	@SuppressWarnings("serial")
	public static class ConfigFileNotFound extends Exception {
		String msg = "";

		public ConfigFileNotFound(Class c, String name) {
			this(c,name,null);
		}

		public ConfigFileNotFound(Class c, String name, Vector<File> pathses) {
			msg = "Config file: " + name + " not found! Searched by:" + c.getName();
			if (pathses != null) {
				// Appends the mapped result of the searched files, each turned into a newline
				// followed by its absolute path, so the message shows the candidates that were
				// tried.
				msg += ObjectGetter.map(pathses, file -> "\n" + file.getAbsolutePath());
			}
		}

		@Override
		public String getMessage() {
			return msg;
		}

	}
	/**
	 * Set after the first successful PropertyConfigurator call, so later getLogger calls skip
	 * reading the config file again; this flag is shared by all callers.
	 */
	static boolean log4jconfigured = false;

	/**
	 * Returns null without configuring when the located properties file does not exist;
	 * getConfigFile throws instead when no candidate is found at all.
	 */
	public static org.apache.log4j.Logger getLogger(String log4fileName, String loggerName) throws ConfigFileNotFound {
		if (log4jconfigured) {
			return org.apache.log4j.Logger.getLogger(loggerName);
		}
		 final File log4jConfigFile = ConfigFileGetter.getConfigFile(ConfigFileGetter.class, log4fileName);
		if (!log4jConfigFile.exists()) {
			return null;
		}
		org.apache.log4j.PropertyConfigurator.configure(log4jConfigFile.getAbsolutePath());
		log4jconfigured = true;
		return org.apache.log4j.Logger.getLogger(loggerName);
	}
	/**
	 * Builds a class loader over the jars in the lib directory under getRootPath and installs it
	 * as the current thread's context class loader, with the previous context loader as parent;
	 * returns with nothing changed when that directory is absent.
	 */
	public static void loadClassFromWs() {
		final String wsPath = ConfigFileGetter.getRootPath() + File.separator;
		final File wsLibPath = new File(wsPath + "lib" + File.separator);
		if (!wsLibPath.exists()) {
			return;
		}
		final String[] jars = wsLibPath.list();
		final URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			// Entries that do not end in .jar leave a null slot in urls, which the filter below
			// drops before the loader is built.
			if (jars[i].endsWith(".jar")) {
				try {
					urls[i] = new URL("file", "localhost", wsLibPath.getAbsolutePath() + File.separator + jars[i]);
				}
				catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// only the jars get a URL; the loader becomes the thread's context class loader
		final URLClassLoader urlc = new URLClassLoader(java.util.Arrays.stream(urls).filter(u -> u != null).toArray(URL[]::new), Thread.currentThread().getContextClassLoader());
		Thread.currentThread().setContextClassLoader(urlc);
	}

	/**
	 * Segments of the load location; null means initPath has not run yet.
	 */
	static String[] path = null;
	static File rootDir = null;
	static boolean in_jar = false;
	static final String JAR_FILE_PREFIX = "file:/";

	static void initPath() {
		if (path != null) {
			return;
		}
		// When the root resource is null, the URL path of this class's own .class file is used
		// instead.
		URL rootURL = ConfigFileGetter.class.getClassLoader().getResource("/");
		String dirname = null;
		if (rootURL == null) {
			ClassLoader.getSystemClassLoader().getClass().getProtectionDomain();
			String className = ConfigFileGetter.class.getCanonicalName().replaceAll("\\.", "/") + ".class";
			dirname = ConfigFileGetter.class.getClassLoader().getResource(className).getPath();
		}
		else {
			dirname = rootURL.getFile();
		}

		dirname = dirname.substring(0, dirname.length() - 1); // remove last '/'
		// A location inside a jar starts with file:/ and contains '!'; the prefix and everything
		// from '!' onward are cut, leaving the jar's own path, and in_jar turns off the
		// package-depth offset in getFile.
		if (dirname.startsWith(JAR_FILE_PREFIX)) {
			dirname = dirname.substring(JAR_FILE_PREFIX.length());
			in_jar = true;
			final int index = dirname.indexOf('!');
			if (index > 0) {
				dirname = dirname.substring(0, index);
			}
		}
		// Example with a '/' separator: /opt/tomcat/webapps/app/WEB-INF/classes splits into an
		// empty first segment, then opt, tomcat, webapps, app, WEB-INF, classes.
		path = dirname.split(Pattern.quote(File.separator));
		rootDir = new File(dirname);
	}

	final static String SERVER_WIDE_PATH = "webapps";

	final static String WS_PATH = "WEB-INF";

	public static String getRootPath() {
		return getRootPath(false);
	}

	/**
	 * With the segments above this returns app, the segment just before WEB-INF, and null when no
	 * WEB-INF segment exists.
	 */
	public static String getWSName() {
		initPath();
		for (int i = 0; i < path.length - 1; i++) {
			if (path[i + 1].equals(WS_PATH)) {// webservices are not within SERVER_WIDE_PATH
				return path[i];
			}
		}
		return null;
	}

	/**
	 * 
	 * @param r
	 *            version, if true appach -Tomcat/... name is used.
	 * @return WS path
	 */
	public static String getRootPath(boolean r) {
		// Rebuilds the path one segment at a time; for /opt/tomcat/webapps/app/WEB-INF/classes,
		// false stops before WEB-INF and gives /opt/tomcat/webapps/app/, while true stops after
		// webapps and gives /opt/tomcat/webapps/. With neither segment present, the whole location
		// plus a trailing separator is returned.
		initPath();
		String wsPath = path[0];
		for (int i = 1; i < path.length; i++) {
			if (path[i].equals(WS_PATH)) {// webservices are not within SERVER_WIDE_PATH
				return wsPath + File.separator;
			}
			wsPath += File.separator + path[i];
			if (r && path[i].equals(SERVER_WIDE_PATH)) { // server wide version
				return wsPath + File.separator;
			}
		}
		return wsPath + File.separator;
	}
	final static String MATRIXDIRNAME = "matrices";
	/**
	 * Looks for matrixName plus .mat in the matrices directory and rethrows a miss as an
	 * IOException that carries the search message.
	 */
	public final static File getMatrixFile(Class c, String matrixName) throws IOException {
		try {
			return getFile(c, MATRIXDIRNAME, matrixName + ".mat");
		}
		catch (ConfigFileNotFound e) {
			throw new IOException("matrix file not found for matrix: " + matrixName + " reason : " + e.getMessage());
		}
	}

	final static String CONFIGDIRNAME = "conf";

	public final static File getConfigFile(Class c, String path) throws ConfigFileNotFound {
		return getFile(c, CONFIGDIRNAME, path);
	}

	public final static File getConfigFile(String path) throws ConfigFileNotFound {
		// The class that called this method, found via StackWalker, anchors the final classpath
		// lookup.
		return getFile(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass(), CONFIGDIRNAME, path);
	}

	final static String SCHEMADIRNAME = "Schemas";

	public final static File getSchemaDir(Class c) throws ConfigFileNotFound {
		// An empty filename makes the candidate the Schemas directory itself.
		return getFile(c, SCHEMADIRNAME, "");
	}

	/**
	 * 
	 * @param schemaName
	 *            schemaname, e.g. nexml.xsd
	 * @return the schema
	 * @throws ConfigFileNotFound
	 */
	public final static File getSchema(Class c, String schemaName) throws ConfigFileNotFound {
		return getFile(c, SCHEMADIRNAME, schemaName);
	}

	/**
	 * Returns the first existing candidate of dirname/filename, in this order: each web-app level
	 * of the load path, the working directory, each ancestor directory from deepest up, then a
	 * resource relative to c. Each web-app and ancestor candidate is recorded for the exception
	 * message.
	 */
	public final static File getFile(Class c, String dirname, String filename) throws ConfigFileNotFound {
		Vector<File> searched = new Vector<>();
		initPath();
		String wsPath = "";
		for (int i = 0; i < path.length; i++) {
			wsPath += File.separator + path[i];

			@SuppressWarnings("unused")
			final String thisPathStr = StringUtils.joinObjects(File.separator, ObjectGetter.map(IteratorUtils.getIntIterator(i + 1), index -> path[index]));

			// A web-app candidate sits under a webapps segment or under the segment just before
			// WEB-INF, e.g. /opt/tomcat/webapps/conf/x and /opt/tomcat/webapps/app/conf/x.
			if (path[i].equals(SERVER_WIDE_PATH) || (i < path.length - 1 && path[i + 1].equals(WS_PATH))) { // server wide version
				final File file = new File(new File(wsPath, dirname), filename);
				searched.add(file);
				if (file.exists()) {
					return file;
				}
			}
		}
		// try startup path
		File file = new File(startDir + File.separator + dirname + File.separator + filename);
		if (file.exists()) {
			return file;
		}

		// Outside a jar, the ancestor walk skips as many trailing segments as the
		// package-plus-class name has (three for lmu.utils.ConfigFileGetter) before it starts
		// moving up.
		final String[] addPathsArray = in_jar ? new String[0] : (ConfigFileGetter.class.getCanonicalName().split("\\."));
		System.out.printf("pathes: %s\n", ObjectGetter.toVector(addPathsArray));
		for (int j = path.length - addPathsArray.length - 1; j >= 0; j--) {
			final String wholePath = StringUtils.joinObjects(File.separator, ObjectGetter.map(IteratorUtils.getIntIterator(j + 1), index -> path[index]));
			File rootDir = new File(File.separator + wholePath);
			file = new File(new File(rootDir, dirname), filename);
			searched.add(file);
			if (file.exists()) {
				return file;
			}
		}
		// look besides java regular run path
		URL r = c.getResource(filename);
		// The resource lookup relative to c is the last resort; a null result throws with every
		// recorded candidate.
		if (r == null) {
			throw new ConfigFileNotFound(c, filename, searched);
		}
		return new File(r.getFile());
	}

	/**
	 * Variant anchored on the caller: it probes the web-app levels like the Class-based getFile,
	 * then startDir+dirname+filename, dirname+filename and filename alone, each string joined
	 * exactly as given, and finally a resource relative to the calling class.
	 */
	public final static File getFile(String dirname, String filename) throws ConfigFileNotFound {
		initPath();
		Vector<File> searched = new Vector<>();
		Class c = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		String wsPath = "";
		for (int i = 0; i < path.length; i++) {
			wsPath += File.separator + path[i];
			if (path[i].equals(SERVER_WIDE_PATH) || (i < path.length - 1 && path[i + 1].equals(WS_PATH))) { // server wide version
				final File file = new File(wsPath + File.separator + dirname + File.separator + filename);
				searched.add(file);
				if (file.exists()) {
					return file;
				}
			}
		}
		File file = new File(startDir + dirname + filename); // try startup path
		if (file.exists()) {
			return file;
		}
		searched.add(file);

		file = new File(dirname + filename); // regular run path
		if (file.exists()) {
			return file;
		}
		searched.add(file);

		file = new File(filename); // local call of new openWs

		if (file.exists()) {

			return file;
		}
		searched.add(file);
		// look besides java regular run path
		URL r = c.getResource(filename);
		if (r == null) {
			throw new ConfigFileNotFound(c, filename, searched);
		}
		return new File(r.getFile());
	}

	/**
	 * Taken once at class initialisation as the absolute working directory.
	 */
	static String startDir = (new File(System.getProperty("user.dir"))).getAbsolutePath();

	static File binDir = null;

	/**
	 * Cached after the first call; rootDir is the load location from initPath, which for a jar is
	 * the jar's own path.
	 */
	public static File getBinDir() {
		if (binDir != null) {
			return binDir;
		}
		initPath();
		return binDir = new File(rootDir, "bin");
	}
}
