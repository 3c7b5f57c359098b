package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

/**
 * A mixed-radix counter: digit i runs from 0 to incs[i]-1, the first digit fastest. next() gives
 * every combination once, then null.
 */
public class IncrementableVector implements Iterator<Vector<Integer>> {
	Vector<Integer> incs;
	Vector<Integer> curr;

	public IncrementableVector(Vector<Integer> incs) {
		this.incs = incs;
		for (int inc : incs) {
			if (inc <= 0) {
				return;
			}
		}
		curr = new Vector<Integer>();
		for (int i = 0; i < incs.size(); i++) {
			curr.add(0);
		}
	}

	@Override
	public boolean hasNext() {
		return curr != null;
	}

	@Override
	public Vector<Integer> next() {
		if (curr == null) {
			return null;
		}
		Vector<Integer> res = new Vector<Integer>(curr);
		int i = 0;
		for (; i < curr.size() && curr.get(i) + 1 == incs.get(i); i++) {
			curr.set(i, 0);
		}
		if (i == curr.size()) {
			curr = null;
		} else {
			curr.set(i, curr.get(i) + 1);
		}
		return res;
	}
}
