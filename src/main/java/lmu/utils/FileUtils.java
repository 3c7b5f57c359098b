package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Readers, writers, line and field iterators and small file tasks; I/O errors are unchecked.
 */
public class FileUtils {

	public interface StringSplitter {
		String[] split(String s);
	}

	/**
	 * Holds the fields of one record and converts them.
	 */
	public static class Converter {
		String[] fields;

		public void set(String[] fields) {
			this.fields = fields;
		}

		public int toInt(int col) {
			return Integer.parseInt(fields[col].trim());
		}

		public double toDbl(int col) {
			return Double.parseDouble(fields[col].trim());
		}
	}

	/**
	 * Splits on a one-character separator taken literally, or on a longer one taken as a regular
	 * expression (so "\\n" splits lines). Empty inner fields are kept; an empty string gives no
	 * fields.
	 */
	public static StringSplitter getRecordSplitter(String sep) {
		Pattern p = Pattern.compile(sep.length() == 1 ? Pattern.quote(sep) : sep);
		return s -> s.isEmpty() ? new String[0] : p.split(s, -1);
	}

	static FRuntimeException error(IOException e, Object f) {
		return new FRuntimeException("error on file %s: %s", e, f, e.getMessage());
	}

	public static PrintWriter getWriter(File f) {
		try {
			return new PrintWriter(f, "UTF-8");
		} catch (IOException e) {
			throw error(e, f);
		}
	}

	public static PrintWriter getWriter(String path) {
		return getWriter(new File(path));
	}

	public static PrintWriter getWriter(File dir, String nameFmt, Object... args) {
		return getWriter(new File(dir, String.format(nameFmt, args)));
	}

	public static BufferedReader getReader(File f) {
		try {
			return Files.newBufferedReader(f.toPath());
		} catch (IOException e) {
			throw error(e, f);
		}
	}

	/**
	 * The lines of f, read lazily; the file is closed at its end.
	 */
	public static Iterator<String> getLineIterator(File f) {
		BufferedReader br = getReader(f);
		return new Iterator<String>() {
			String next = read();

			String read() {
				try {
					String l = br.readLine();
					if (l == null) {
						br.close();
					}
					return l;
				} catch (IOException e) {
					throw error(e, f);
				}
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public String next() {
				String l = next;
				next = read();
				return l;
			}
		};
	}

	public static Iterator<String[]> getFieldSetIterator(File f, String sep) {
		StringSplitter sp = getRecordSplitter(sep);
		Iterator<String> it = getLineIterator(f);
		return new Iterator<String[]>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public String[] next() {
				return sp.split(it.next());
			}
		};
	}

	/**
	 * A new empty file in dir (null: the temporary folder); the caller deletes it.
	 */
	public static File createTmpFile(File dir, String prefix, String suffix) {
		try {
			return File.createTempFile(prefix, suffix, dir);
		} catch (IOException e) {
			throw error(e, dir);
		}
	}

	static Vector<String> readLines(File f) {
		try {
			return new Vector<String>(Files.readAllLines(f.toPath()));
		} catch (IOException e) {
			throw error(e, f);
		}
	}

	/**
	 * One path a line; blank lines are skipped.
	 */
	public static Vector<File> readPaths(File listFile) {
		return ObjectGetter.map(ObjectGetter.filter(readLines(listFile), l -> !l.trim().isEmpty()), l -> new File(l.trim()));
	}

	public static Set<String> readSet(File f) {
		return new HashSet<String>(readLines(f));
	}

	/**
	 * Column col of every line; blank lines, comment lines (#) and fields that are no number
	 * (a header) are skipped.
	 */
	public static Vector<Double> readDoubleCol(File f, String sep, int col) {
		StringSplitter sp = getRecordSplitter(sep);
		Vector<Double> res = new Vector<Double>();
		for (String l : readLines(f)) {
			String[] fields = sp.split(l);
			if (l.startsWith("#") || fields.length <= col) {
				continue;
			}
			try {
				res.add(Double.parseDouble(fields[col].trim()));
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return res;
	}

	public static void copy(File src, File dst) {
		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw error(e, src);
		}
	}

	public static byte[] getBinaryData(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw error(e, f);
		}
	}

	public static void writeBinaryToFile(byte[] data, File f) {
		try {
			Files.write(f.toPath(), data);
		} catch (IOException e) {
			throw error(e, f);
		}
	}
}
