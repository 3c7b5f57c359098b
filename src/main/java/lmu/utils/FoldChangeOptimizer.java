package lmu.utils;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optimization.PointVectorValuePair;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

/**
 * Finds one factor per sample so that the log2 ratios of scaled signals match the target log2 fold
 * changes, in the weighted least-squares sense, using Levenberg-Marquardt.
 */
public class FoldChangeOptimizer implements DifferentiableMultivariateVectorFunction {

	public static int MAX_ITER = 1000;
	
	private static class Ratio {
		int sample1;
		int sample2;
		double signal1;
		double signal2;
		double weight;
		public Ratio(int sample_i, int sample_j, double signal_i, double signal_j, double weight) {
			sample1 = sample_i;
			sample2 = sample_j;
			signal1 = signal_i;
			signal2 = signal_j;
			this.weight=weight;
		}
	}
	
	private Vector<Ratio> data = new Vector<Ratio>(); // store information about measurements, make vectors for functions below
	private int numSamples;
	private int numRatios = 0;	
	private double[] currentSolution;
	private double[][] targets; // matrix for the target ratios -> numSamples x numSamples
	private boolean finishedOptimization = false; // set to true if we managed to optimize completely

	public FoldChangeOptimizer(int numSamples) {
		this.numSamples = numSamples;
		targets = new double[numSamples][numSamples];
	}
	
	public boolean finishedOptimization() {
		return finishedOptimization;
	}
		
	/**
	 * Sample indices must be below numSamples. Each call adds one residual, and a pair may be
	 * added more than once.
	 */
	public void addSignals(int sample_i, int sample_j, double signal_i, double signal_j, double weight) {
		data.add(new Ratio(sample_i, sample_j, signal_i, signal_j, weight));
		numRatios++;
	}

	public void setTarget(int sample_i, int sample_j, double log2FC) {
		// Targets are antisymmetric, so the reverse pair gets the negated value. A later call for
		// the same pair overwrites, and unset pairs stay 0 (equal signals).
		targets [sample_i][sample_j] = log2FC;
		targets [sample_j][sample_i] = -log2FC;
	}

	private static double LOG2E = NumUtils.logN(+Math.E, 2);
	
	/**
	 * Jacobian of the ratio functions with respect to the sample factors.
	 */
	private double[][] jacobian(double[] solution) {
		double[][] jacobian = new double[numRatios][numSamples];
		ObjectGetter.apply(jacobian, (row)->Arrays.fill(row, 0.0));
		// all except for the two contained in the ratio yield 0
		ObjectGetter.applyIndex(numRatios, (ratio) -> {
			Ratio r = data.get(ratio);
			jacobian[ratio][r.sample1] += LOG2E / solution[r.sample1]; 
			jacobian[ratio][r.sample2] -= LOG2E / solution[r.sample2]; 
		});
		return jacobian;
	}
	
	public double[] getTargets() {
		// Holds one target per added ratio, in the same order as value(), because the optimizer
		// pairs residuals and targets by index.
		double[] targets = new double[numRatios];
		ObjectGetter.applyIndex(numRatios, (index)->{
			Ratio r = data.get(index);
			targets[index] = this.targets[r.sample1][r.sample2];
		});
		return targets;
	}
	
	public double[] getWeights() {
		double [] weights = new double[numRatios];
		ObjectGetter.applyIndex(numRatios, (index)-> weights[index] = data.get(index).weight);
		return weights;
	}
	
	/**
	 * Sets a new solution. This method is called whenever the library requests the jacobian.
	 * We store the current solution for the objective.
	 * <br><br> This way we can gather the latest solution in case of the too many evaluations exception.
	 */
	private void updateSolution(double[] solution) {
		currentSolution = solution;
	}
	
	@Override
	public MultivariateMatrixFunction jacobian() {
		return(solution)-> {
			updateSolution(solution);
			return jacobian(solution);
		};
	}
	
	/**
	 * Evaluates the vector function defined by the data.
	 */
	@Override
	public double[] value(double[] solution) { // this is the function we want to optimize
		double[] values = new double[numRatios];
		ObjectGetter.applyIndex(numRatios, (index) -> {
			Ratio r = data.get(index);
			// Residual per ratio is log2(f1*s1) - log2(f2*s2). With factors 1 and 1 and signals 1
			// and 2, this gives 0 - 1 = -1 against a target of 0.
			values[index] = NumUtils.logN(solution[r.sample1]*r.signal1, 2) - NumUtils.logN(solution[r.sample2]*r.signal2, 2);
		});
		return values;
	}
	
	public Vector<Double> optimize() {
		return optimize(MAX_ITER);
	}
	
	/**
	 * Optimize the factors so that the targets are reached as good as possible
	 * in least squares sense. <br><br>
	 * May return "good enough" sample factors.
	 * To know if we were successful, or if we exceeded the number of iterations and still
	 * got a solution, check finishedOptimization()
	 * @return List of sample factors (after optimization), ordered by sample index
	 */
	public Vector<Double> optimize(int maxiter) {
		LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
		double[] weights = getWeights();
		double[] initSolution = new double[numSamples];
		// Starting from all factors 1 means starting with the signals unscaled.
		Arrays.fill(initSolution, 1.0);
		PointVectorValuePair optimum = null;
		double[] solution = null;	
		try {
			// In this commons-math API the first argument caps function evaluations, not
			// iterations.
			optimum = optimizer.optimize(maxiter, this, getTargets(), weights, initSolution);
			solution = optimum.getPoint();
			finishedOptimization = true;
		} catch (TooManyEvaluationsException e) {
			// Falls back to the last point passed to the jacobian; finishedOptimization stays
			// false.
			solution = currentSolution;
		}
		return ObjectGetter.toVector(solution);
	}
	
	public static void main(String[] args) {
		FoldChangeOptimizer opt = new FoldChangeOptimizer(2);
		// Two samples with signals 1 and 2 and target 0: an exact fit needs f0 = 2 * f1.
		opt.addSignals(0, 1, 1, 2, 1);
		opt.setTarget(0, 1, 0);
		
		Vector<Double> solution = opt.optimize();
		System.out.println(solution);
		System.out.println(opt.finishedOptimization());
		for (double d : opt.getTargets())
			System.out.println(d);
	}
	
	
	
}
