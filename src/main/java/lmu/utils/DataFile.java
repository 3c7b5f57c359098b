package lmu.utils;

import java.io.File;
import java.util.Iterator;

/**
 * A quick look at a delimited text file.
 */
public class DataFile {

	/**
	 * Prints each column of the first line with its number and the value in the second line; a
	 * null sep means tab.
	 */
	public static void printHeaderOverview(File f, String sep) {
		Iterator<String[]> it = FileUtils.getFieldSetIterator(f, sep == null ? "\t" : sep);
		String[] header = it.hasNext() ? it.next() : new String[0];
		String[] first = it.hasNext() ? it.next() : new String[0];
		for (int i = 0; i < header.length; i++) {
			System.out.printf("%d\t%s\t%s%n", i + 1, header[i], i < first.length ? first[i] : "");
		}
	}
}
