/*
 * Static helpers that turn throwables and call stacks into text, find a caller's class, file and
 * line by reading the stack trace of a freshly created exception, and log SQL exceptions to two
 * loggers before rethrowing them. In each stack trace, element 0 is the helper that created the
 * exception, and element 1 is the method that called it.
 */
package lmu.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ExceptionManager {
	
	public static String getStackTrace(final Throwable throwable) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(baos);
		throwable.printStackTrace(ps);
		return baos.toString();
	}

	/**
	 * Logs to the given logger and to the SQL logger, then always throws, so a caller of this
	 * method never continues past the call.
	 */
	public static void handleSQLException(Logger l, String msg, SQLException e) {
		log(l, e);
		log(LogConfig.getSQLLogger(), e);
		throw new RuntimeException(msg, e);
	}
	
	/**
	 * returns the simple class name and line number of a specific element of the call stack
	 */
	public static String getCallerInfo(int depth){
		RuntimeException e = new RuntimeException("caller stack");
		StackTraceElement[] ts = e.getStackTrace();
		StackTraceElement caller = ts[depth];
		
		String[] p = caller.getClassName().split("\\.");
		return p[p.length-1]+":"+ts[depth].getLineNumber();
	}
	
	public static String logCallerStack(){
		return getCallerStack();
	}
	/**
	 * returns the call stack, one element per line
	 */
	public static String getCallerStack(){
		RuntimeException e = new RuntimeException("caller stack");
		StackTraceElement[] ts = e.getStackTrace();
		StringBuffer b = new StringBuffer();
		// Starts at 1 to skip getCallerStack's own frame; when reached through logCallerStack, the
		// first line shown is logCallerStack.
		for(int i=1; i < ts.length; i++){
			StackTraceElement e2 = ts[i];
			b.append("\t"+e2);
			b.append('\n');
		}
		return b.toString();
	}
	
	
	public static String info(){
		RuntimeException e = new RuntimeException("caller stack");
		StackTraceElement caller = e.getStackTrace()[1];
		return caller.getFileName()+":"+e.getStackTrace()[1].getLineNumber();
	}
	
	public static int ln(){
		return getLineNo();
	}
	
	public static int getLineNo(){
		RuntimeException e = new RuntimeException("caller stack");
		StackTraceElement caller = e.getStackTrace()[1];
		return caller.getLineNumber();
	}
	
	public static String getString(final Throwable throwable) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(baos);
		throwable.printStackTrace(ps);
		return baos.toString();
	}
	
	public static void log(Logger l, Throwable e){
		l.error(getString(e));
	}
	
	public static void throwRuntimeException(String text, Object[] args) {
		throwRuntimeException(text, args, null);
	}
	
	public static void throwRuntimeException(String text, Object[] args, Exception e) {
		throwRuntimeException(String.format(text, args), e);
	}
	
	public static void throwRuntimeException(String text) {
		throwRuntimeException(text, (Exception) null);
	}
	
	public static void throwRuntimeException(String text, Exception e) {
		RuntimeException r = new RuntimeException("caller stack");
		// With no cause, the call normally arrives through throwRuntimeException(String), so index
		// 2 skips that overload's frame to reach its caller; with a cause, index 1 is the direct
		// caller.
		int i = e == null? 2 : 1;
		StackTraceElement[] ts = r.getStackTrace();
		String clnr = ts[i].getFileName()+":"+ts[i].getLineNumber();
		if(e == null) {
			throw new RuntimeException(clnr+"\n"+text);
		} else {
			throw new RuntimeException(clnr+"\n"+text, e);
		}
	}

	public static String getResultSetInfo(ResultSet r) {
		try {
			StringBuffer b = new StringBuffer();
			ResultSetMetaData rsmd = r.getMetaData();
			// Columns are 1-based; each column of the current row becomes one line, "\tname =>
			// value". An SQLException yields an error text instead of propagating.
			for(int i=1;i<=rsmd.getColumnCount();i++){
				b.append('\t');
				b.append(rsmd.getColumnName(i));
				b.append(" => ");
				b.append(r.getString(i));
				b.append('\n');
			}
			return b.toString();
		} catch (SQLException e) {
			return "error while getting info about resultset: "+e.getMessage();
		}
		
	}
	
}
