package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One R process, kept for all commands: the state of one command is there for the next. A
 * command gives back what R prints; an R error throws, and R warnings go to the warn handler. In
 * command-file mode the commands are collected and run as one script.
 */
public class Rsession {
	/** how long a command may run, in milliseconds */
	public static int default_timeout = 60000;
	static final String MARK = "<<RSESSION_DONE>>";
	static final String END_COMMAND = "cat(\"" + MARK + "\\n\"); message(\"" + MARK + "\")";

	Process process;
	PrintWriter in;
	BlockingQueue<String> out = new LinkedBlockingQueue<String>();
	BlockingQueue<String> err = new LinkedBlockingQueue<String>();
	Consumer<String> warn_handler = s -> LogConfig.getLogger().warn("R: %s", s);
	boolean use_command_file = false;
	StringBuilder commands = new StringBuilder();

	public Rsession() {
		try {
			process = new ProcessBuilder("R", "--vanilla", "--no-echo").start();
		} catch (IOException e) {
			throw new FRuntimeException("cannot start R: %s", e, e.getMessage());
		}
		in = new PrintWriter(new OutputStreamWriter(process.getOutputStream()), true);
		read(process.getInputStream(), out);
		read(process.getErrorStream(), err);
		// errors do not end R, and warnings are printed as they happen
		run("options(error=function() NULL, warn=1)", default_timeout);
	}

	static void read(InputStream is, BlockingQueue<String> q) {
		Thread t = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				for (String l = br.readLine(); l != null; l = br.readLine()) {
					q.add(l);
				}
			} catch (IOException e) {
				q.add(MARK);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void setWarnHandler(Consumer<String> handler) {
		warn_handler = handler;
	}

	/**
	 * In command-file mode invokeCommand only collects the commands.
	 */
	public void setUseCommandFile(boolean b) {
		use_command_file = b;
	}

	public void saveCommandFile(File f) {
		try (PrintWriter pw = FileUtils.getWriter(f)) {
			pw.print(commands);
		}
	}

	/**
	 * Runs the collected commands as one script and starts a new collection.
	 */
	public void executeCommandFile(long timeout) {
		File f = FileUtils.createTmpFile(null, "rsession", ".R");
		saveCommandFile(f);
		commands.setLength(0);
		try {
			run("source(" + quote(f.getAbsolutePath()) + ")", timeout);
		} finally {
			f.delete();
		}
	}

	/**
	 * What R prints for cmd, each line ended by a newline.
	 */
	public String invokeCommand(String cmd) {
		if (use_command_file) {
			commands.append(cmd).append('\n');
			return "";
		}
		return run(cmd, default_timeout);
	}

	/**
	 * The same as invokeCommand(cmd); every command waits for R and throws on an R error.
	 */
	public String invokeCommand(String cmd, boolean wait, boolean check) {
		return invokeCommand(cmd);
	}

	String run(String cmd, long timeout) {
		if (process == null) {
			throw new FRuntimeException("R session is closed");
		}
		in.println(cmd);
		in.println(END_COMMAND);
		String result = collect(out, timeout, cmd);
		String messages = collect(err, timeout, cmd);
		if (messages.matches("(?s)(.*\n)?Error.*")) {
			throw new FRuntimeException("R: %s in: %s", messages.trim(), cmd);
		}
		if (messages.contains("Warning")) {
			warn_handler.accept(messages.trim());
		}
		return result;
	}

	String collect(BlockingQueue<String> q, long timeout, String cmd) {
		StringBuilder sb = new StringBuilder();
		long end = System.currentTimeMillis() + timeout;
		try {
			while (true) {
				String l = q.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (l == null) {
					destroy();
					throw new FRuntimeException("R did not answer within %d ms to: %s", timeout, cmd);
				}
				if (l.endsWith(MARK)) {
					return sb.append(l, 0, l.length() - MARK.length()).toString();
				}
				sb.append(l).append('\n');
			}
		} catch (InterruptedException e) {
			throw new FRuntimeException("interrupted while waiting for R", e);
		}
	}

	/**
	 * Writes the columns (cols[column][row]) to a table file and reads it into the R variable.
	 */
	public void assignDataFrame(String var, Object[][] cols, String[] colnames, String[] rownames) {
		File f = FileUtils.createTmpFile(null, "rframe", ".tsv");
		f.deleteOnExit();
		try (PrintWriter pw = FileUtils.getWriter(f)) {
			pw.println("\t" + String.join("\t", colnames));
			for (int r = 0; r < rownames.length; r++) {
				StringBuilder sb = new StringBuilder(rownames[r]);
				for (Object[] col : cols) {
					sb.append('\t').append(col[r] instanceof Double ? getRdouble((Double) col[r]) : String.valueOf(col[r]));
				}
				pw.println(sb);
			}
		}
		invokeCommand(String.format("%s<-read.table(%s,sep=\"\\t\",header=TRUE,row.names=1,check.names=FALSE,quote=\"\",comment.char=\"\")", var,
				quote(f.getAbsolutePath())));
	}

	/**
	 * Ends R; safe to call more than once.
	 */
	public void destroy() {
		if (process == null) {
			return;
		}
		in.println("q(\"no\")");
		in.close();
		try {
			process.waitFor(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		process.destroyForcibly();
		process = null;
	}

	public static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/**
	 * A path with forward slashes, which R takes on every system.
	 */
	public static String wescape(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * The R vector c(...) of the numbers; NULL for null, NA for a null number.
	 */
	public static String c(Collection<? extends Number> v) {
		return v == null ? "NULL" : "c(" + StringUtils.joinObjects(",", v, n -> getRdouble(n == null ? null : n.doubleValue())) + ")";
	}

	/**
	 * The number as R reads it in any locale.
	 */
	public static String getRdouble(Double d) {
		if (d == null) {
			return "NA";
		}
		if (d.isInfinite()) {
			return d > 0 ? "Inf" : "-Inf";
		}
		return d.toString();
	}
}
