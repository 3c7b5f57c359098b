package lmu.utils.tuple;

/**
 * Four typed values (used as a type only).
 */
public class Tuple4<A, B, C, D> {
}
