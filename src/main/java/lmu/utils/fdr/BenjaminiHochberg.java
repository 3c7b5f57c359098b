/*
 * Benjamini-Hochberg correction for multiple testing, provided in two forms. The first form turns
 * raw p-values into adjusted q-values returned in input order. The second form derives the largest
 * critical p-value threshold that still passes at a given FDR. The Vector and Applyer overloads
 * extract p-values and forward to the iterator-based methods. main applies the threshold form to
 * one column of a tab-separated file.
 */
package lmu.utils.fdr;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

public class BenjaminiHochberg {
	// P = i/m Q
	// --> Q = P*m/i = P*m/k

	public static Vector<Double> getAdjustedPvalues(Vector<Double> pvals) { 
		return getAdjustedPvalues(pvals.size(), pvals.iterator());
	}

	public static <A> void adjust_pvalues(Vector<A> l, ObjectGetter.MapGetter<A, Double> pgetter, ObjectGetter.Applyer<Pair<A, Double>> f) {
		adjust_pvalues(l.size(), l, pgetter, f);
	}

	/**
	 * Adjusts the extracted p-values, then calls f once per element with that element paired to
	 * its q-value, in the input order; ntests can exceed l.size() to account for tests that were
	 * not passed in.
	 */
	public static <A> void adjust_pvalues(int ntests, Vector<A> l, ObjectGetter.MapGetter<A, Double> pgetter, ObjectGetter.Applyer<Pair<A, Double>> f) {
		Vector<Double> apvals = getAdjustedPvalues(ntests, ObjectGetter.map(l, a -> pgetter.get(a)).iterator());
		ObjectGetter.applyIndex(apvals.size(), i -> {
			f.apply(Pair.create(l.get(i), apvals.get(i)));
		});
	}

	public static Vector<Double> getAdjustedPvalues(int ntests, Iterator<Double> pvalIt) { 
		return getAdjustedPvalues(ntests, pvalIt, d -> d, null);
	}

	/**
	 * NaN and infinite p-values count as 1. Values are sorted ascending, keeping their input
	 * index. Walking from the largest rank k down, q = min(1, M/k*p) is clamped to the previous q
	 * so q-values never rise as rank falls, then stored at the original index. Example with M=3
	 * and sorted p 0.01, 0.03, 0.04: k=3 gives 0.04, k=2 gives 0.045 clamped to 0.04, k=1 gives
	 * 0.03.
	 */
	public static <A> Vector<Double> getAdjustedPvalues(int ntests, Iterator<A> pvalIt, ObjectGetter.MapGetter<A, Double> pgetter, Double base) { 
		Vector<Pair<Integer, Double>> pvals = new Vector<Pair<Integer,Double>>();
		int idx = 0;
		while(pvalIt.hasNext()) {
			Double next = pgetter.get(pvalIt.next());
			if(Double.isNaN(next) || Double.isInfinite(next)) next = 1d;
			pvals.add(Pair.create(idx++, next));
		}
		NumUtils.sort(pvals, p -> p.getSecond());

		double M = ntests;
		int k = pvals.size();
		Vector<Double> retpvals = ObjectGetter.mapIndex(pvals.size(), i -> 1d);
		double lastqval = 1d;
		for(int i=pvals.size()-1;i>=0;i--) {
			k = i+1;
			double pval = pvals.get(i).getSecond();
			double qval = lastqval;
			qval = Math.min(1d, M/k*pval);
			qval = (qval < lastqval) ? qval : lastqval; 
			retpvals.set(pvals.get(i).getFirst(), qval);
			lastqval = qval;
		}
		return retpvals;		
	}
		

	/**
	 * get the p-value threshold for FDR corrected tests
	 */
	public static <A> double getCorrected(double fdr, double pcut, int ntests, Iterator<A> pvals, ObjectGetter.MapGetter<A, Double> f, Double logbase) {
		// With a log base, the cutoff and each critical value are log-transformed, so the p-values
		// from f must already be on that log scale.
		final double cutoffpvalue = (logbase == null) ? pcut : NumUtils.logN(pcut, logbase);
		Vector<Double> lpvals = ObjectGetter.filter(ObjectGetter.map(pvals, f), d2 -> d2 < cutoffpvalue);
		Collections.sort(lpvals);

		double m = ntests;
		double q = fdr;
		
		// Scans from the largest rank down and returns the BH critical value q/m*rank of the first
		// value not above it. Example: fdr 0.05, m=4, kept values 0.001, 0.02, 0.03; at rank 3 the
		// critical value is 0.0375 and 0.03 passes, so 0.0375 is returned.
		for(int i=lpvals.size()-1;i>=0;i--) {
			double crit = q/m*(i+1);
			double v = lpvals.get(i);
			if(logbase == null && v == 0d) {
				return crit; 
			}
			if(logbase != null) {
				crit = NumUtils.logN(crit, logbase);
			}
			if(v > crit) {
				continue;
			}
			// we found a significant value 
			return crit;
		}
		// When no value passes, 0 is returned on the linear scale and negative infinity on the log
		// scale.
		if(logbase == null) return 0d; 
		return Double.NEGATIVE_INFINITY;
	}

	public static <A> double getCorrected(double fdr, double pcut, int ntests, Iterator<A> pvals, ObjectGetter.MapGetter<A, Double> f) {
		return getCorrected(fdr, pcut, ntests, pvals, f, null);
	}
	
	public static <A extends Number> double getCorrected(double fdr, double pcut, int ntests, Vector<A> pvals) {
		return getCorrected(fdr, pcut, ntests, pvals.iterator(), p -> p.doubleValue());
	}
	
	/**
	 * Reads p-values from the first tab-separated column of the input file and prints the
	 * threshold and how many values are at or below it. It then prints each p-value scaled by
	 * cutoff/threshold and by 1/threshold, and both factors become infinite when the threshold is
	 * 0.
	 */
	public static void main(String[] args) {
		SimpleOptionParser sop = new SimpleOptionParser("fdr", "i", "cutoff");
		sop.setFile("i");
		sop.setDouble("fdr", "cutoff");
		sop.setDefault("fdr", "0.01");
		sop.setDefault("cutoff", "0.05");
		if(OptionParser.parseParams(args, true, false, true, true, sop)) {
			Vector<Double> pvals = FileUtils.readDoubleCol(sop.getFile("i"), "\t", 0);
			double fdr = sop.getDouble("fdr");
			double cutoff = sop.getDouble("cutoff");
			double corr = getCorrected(fdr, cutoff, pvals.size(), pvals);
			double fc = (corr == 0d) ? Double.POSITIVE_INFINITY : cutoff/corr;
			double fc2 = (corr == 0d) ? Double.POSITIVE_INFINITY : 1/corr;
			System.out.printf("fdr: %g cut: %g corr: %g passed: %d\n", fdr, cutoff, corr, 
					ObjectGetter.filteredSize(pvals, p -> p <= corr));
			for(int i=0;i<pvals.size();i++) {
				System.out.printf("%d: %g corr: %g corr2: %g\n", i+1, pvals.get(i), fc*pvals.get(i), fc2*pvals.get(i));				
				
			}
		}
	}
}
