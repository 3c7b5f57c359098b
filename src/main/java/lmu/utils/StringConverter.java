package lmu.utils;

/**
 * Converts a string into a typed value.
 */
public interface StringConverter {
	Object convert(String s);
}
