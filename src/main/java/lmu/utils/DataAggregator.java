/*
 * Aggregates values into a fixed number of slots addressed by position, with the rule chosen by
 * TYPE. The constructor picks a TypedAggregator strategy that reads and writes the shared data and
 * counts arrays. Its update folds one value into a slot, and its compile finishes the results.
 * Callers feed values through addData and then call compile; setData does both in one step. Only
 * AVG and MAX have strategies, so the other types throw.
 */
package lmu.utils;

import java.util.Iterator;

public class DataAggregator {
	public static enum TYPE {
		AVG("avg"), MIN("min"), MAX("max"), MEDIAN("median");
		String key;

		TYPE(String k) {
			key = k;
			// Registers each constant under its key, so TYPE.get can resolve strings such as
			// "avg".
			EnumGetter.add(key, this);
		}

		public static TYPE get(String key) {
			return (TYPE) EnumGetter.get(key);
		}

	};

	static class AvgTypeAggregator implements TypedAggregator {

		@Override
		public void init(double[] data, int[] counts) {
		}

		@Override
		public void update(int pos, double v, double[] data, int[] counts) {
			// Slots hold running sums until compile; e.g. 2 and 4 at pos 0 give data 6 and count
			// 2, which compile turns into 3.
			data[pos] += v;
			counts[pos]++;
		}

		@Override
		public void compile(double[] data, int[] counts) {
			for (int i = 0; i < data.length; i++) {
				// Slots that never received a value stay 0 rather than being divided by zero.
				if (counts[i] != 0) {
					data[i] /= counts[i];
				}
			}

		}

	}

	static class MaxTypeAggregator implements TypedAggregator {

		@Override
		public void init(double[] data, int[] counts) {
		}

		@Override
		public void update(int pos, double v, double[] data, int[] counts) {
			// The first value in a slot is stored as it is, so negative values are never compared
			// against the initial 0.
			data[pos] = counts[pos]++ == 0 ? v : Math.max(v, data[pos]);
		}

		@Override
		public void compile(double[] data, int[] counts) {
		}

	}
	interface TypedAggregator {
		public void init(double[] data, int[] counts);

		public void update(int pos, double v, double[] data, int[] counts);

		public void compile(double[] data, int[] counts);
	}
	TypedAggregator aggr = null;
	TYPE _type;
	int width;

	double[] data;
	int[] counts;

	public DataAggregator(TYPE type, int width) {
		_type = type;
		this.width = width;
		data = new double[width];
		counts = new int[width];
		switch (type) {
			case AVG:
				aggr = new AvgTypeAggregator();
				break;
			case MAX:
				aggr = new MaxTypeAggregator();
				break;
			default:
				throw new RuntimeException("aggregation type: " + type + " is not yet implemented!");
		}
		// The strategy is set up before any update, since update relies on the arrays being ready.
		aggr.init(data, counts);
	}

	public DataAggregator(String type, int width) {
		this(TYPE.get(type), width);
	}

	public void addData(int pos, double v) {
		aggr.update(pos, v, data, counts);
	}

	public void addData(Iterator<Pair<Integer, Double>> iter) {
		setData(iter, false);
	}

	public void setData(Iterator<Pair<Integer, Double>> iter) {
		setData(iter, true);
	}

	private void setData(Iterator<Pair<Integer, Double>> iter, boolean compileAfter) {
		while (iter.hasNext()) {
			Pair<Integer, Double> next = iter.next();
			aggr.update(next.getFirst(), next.getSecond(), data, counts);
		}
		if (compileAfter) {
			aggr.compile(data, counts);
		}
	}

	public void compile() {
		aggr.compile(data, counts);
	}

	public double[] getData() {
		return data;
	}

}
