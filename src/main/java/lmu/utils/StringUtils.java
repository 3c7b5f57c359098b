/*
 * Static string helpers: joining strings or mapped items with a separator, random letter strings
 * from one shared generator, sets built from arguments, repeated characters and integer parsing of
 * fields. The object joins turn each item, or the function's result for it, into text with
 * String.valueOf, so a null becomes the text "null".
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;
import java.util.function.Function;

/**
 * String helpers: joining, random names, number lists.
 */
public class StringUtils {
	static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * One generator shared by every call of generateRandomString.
	 */
	static Random random = new Random();

	/**
	 * Random letters, usable as an identifier.
	 */
	public static String generateRandomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			// Each character is drawn from the 52 letters alone, so no digit or underscore
			// appears; len 0 gives an empty string.
			sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}

	public static String join(String sep, String[] parts) {
		return String.join(sep, parts);
	}

	public static String join(String sep, Collection<String> parts) {
		return String.join(sep, parts);
	}

	public static <T> String join(String sep, Collection<T> items, Function<? super T, String> f) {
		return join(sep, ObjectGetter.map(items, f));
	}

	public static String joinObjects(String sep, Collection<?> items) {
		return joinObjects(sep, items, String::valueOf);
	}

	public static <T> String joinObjects(String sep, Collection<T> items, Function<? super T, ?> f) {
		return join(sep, ObjectGetter.map(items, t -> String.valueOf(f.apply(t))));
	}

	@SafeVarargs
	public static <T> HashSet<T> buildSet(T... items) {
		// Duplicates among the items collapse, and their order is not kept.
		return new HashSet<T>(Arrays.asList(items));
	}

	public static String repeat(char c, int n) {
		return String.valueOf(c).repeat(n);
	}

	public static int[] convert_int(String[] fields) {
		// Any field that is not a plain int, even one with a space, makes Integer.parseInt throw
		// NumberFormatException; e.g. {"3","-1"} gives [3, -1].
		return Arrays.stream(fields).mapToInt(Integer::parseInt).toArray();
	}

	public static Vector<Integer> convert_int_vector(String s, String sep) {
		return ObjectGetter.map(FileUtils.getRecordSplitter(sep).split(s), Integer::parseInt);
	}
}
