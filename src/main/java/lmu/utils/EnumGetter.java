package lmu.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A registry from names to enum constants; the constants register themselves.
 */
public class EnumGetter {
	static HashMap<String, Enum<?>> lookup = new HashMap<String, Enum<?>>();

	public static void add(String key, Enum<?> e) {
		lookup.put(key, e);
	}

	/**
	 * The constant registered under key, or null.
	 */
	public static Enum<?> get(String key) {
		return lookup.get(key);
	}

	public static TreeSet<String> getLookups(Class<?> enumClass) {
		TreeSet<String> res = new TreeSet<String>();
		for (Map.Entry<String, Enum<?>> e : lookup.entrySet()) {
			if (e.getValue().getDeclaringClass() == enumClass) {
				res.add(e.getKey());
			}
		}
		return res;
	}
}
