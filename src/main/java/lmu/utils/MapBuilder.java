/*
 * Static helpers that fold one more value into a map entry and create the entry when its key is
 * absent.
 */
package lmu.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

/**
 * Updates of counting, summing and multi-valued maps; a missing key starts empty.
 */
public class MapBuilder {

	public static <K> void update(Map<K, Integer> m, K k) {
		update(m, k, 1);
	}

	public static <K> void update(Map<K, Integer> m, K k, int v) {
		// merge stores v for an absent key and otherwise the old value plus v; for example 2 then
		// 3 leaves 5.
		m.merge(k, v, Integer::sum);
	}

	public static <K> void update(Map<K, Double> m, K k, double v) {
		m.merge(k, v, Double::sum);
	}

	public static <K, V> void update(Map<K, HashSet<V>> m, K k, V v) {
		m.computeIfAbsent(k, x -> new HashSet<V>()).add(v);
	}

	public static <K, V> void updateV(Map<K, Vector<V>> m, K k, V v) {
		m.computeIfAbsent(k, x -> new Vector<V>()).add(v);
	}
}
