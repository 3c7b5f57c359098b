/*
 * Evaluates a weighted mixture of normal densities at x, returning its logarithm or plain value;
 * an Accumulator picks a log-sum-exp shift, by default the largest exponent.
 */
package lmu.utils.stats;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public class GaussianMixture {


    static public double weightedLogSumNormal(double x, Vector<Double> weights, Vector<Double> mean, Vector<Double> var, boolean log) {
        return weightedLogSumNormal(x, weights, mean, var, log, values -> NumUtils.max(values));
    }

    static public double weightedLogSumNormal(double x, Vector<Double> weights, Vector<Double> mean, Vector<Double> var,
                                              boolean log, Accumulator accum) {

        
        Vector<Double> exp = ObjectGetter.mapIndex(mean.size(),i-> -Math.pow(x-mean.get(i),2)/(2*var.get(i)));
        // The shift is subtracted before Math.exp and added back after the log, so exponentials
        // cannot all underflow; in main (x=20, means 2,3,4, variances 1) exponents are -162,
        // -144.5, -128 and the max shift makes the largest term exp(0)=1.
        double factor = accum.accumulate(exp);

        ObjectGetter.applyIndex(exp.size(),i->exp.set(i,Math.exp(exp.get(i)-factor)));

        double main = NumUtils.sum(ObjectGetter.mapIndex(exp.size(),i->weights.get(i)/Math.sqrt(2*Math.PI*var.get(i))*exp.get(i)));
        main = Math.log(main);
        main = factor+main;
        return log?main:Math.exp(main);
    }


    static public void main(String[] args) {

        Vector<Double> weights = ObjectGetter.toVector(new Double[]{.5,.25,.25});
        Vector<Double> means = ObjectGetter.toVector(new Double[]{2.,3.,4.});
        Vector<Double> vars = ObjectGetter.toVector(new Double[]{1.,1.,1.});

        System.out.println(weightedLogSumNormal(20.,weights,means,vars,true));
    }

    public interface Accumulator {
        public double accumulate(Vector<Double> logValues);
    }
}
