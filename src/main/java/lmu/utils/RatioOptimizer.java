/*
 * Fits one positive value per sample so that the log2 differences of sample pairs match the given
 * log-ratios, by weighted least squares with the commons-math Levenberg-Marquardt optimizer.
 * value(), calculateTarget(), calculateWeights() and jacobian() all walk the points in insertion
 * order, so row k of each refers to the same point. optimize() starts every sample at 1 and
 * returns the optimum or, when the evaluation limit is hit, the last point whose Jacobian was
 * computed.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optimization.PointVectorValuePair;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

// optimize for log_ratios
// - one intensity value for each sample
//
// log_2(x_l) - log_2(x_r) = S_0
//
// log2(x_k+1) = f(x_k+1) =f(x_k + delta) = f(x_k) + f'(x_k) delta + o(delta)
public class RatioOptimizer implements DifferentiableMultivariateVectorFunction {

	public static int MAX_ITER = 1000; 
	
	/**
	 * log2(e), so LOG2E/x equals 1/(x ln 2), the derivative of log2(x).
	 */
	private static double LOG2E = NumUtils.logN(Math.E, 2);
	
	public static class  FCInfo {
		
		double weight;
		double ratio;
		
		int sample1;
		int sample2;
		
		public FCInfo(double weight, double ratio, int sample1, int sample2) {
			this.weight = weight;
			this.ratio = ratio;
			this.sample1 = sample1;
			this.sample2 = sample2;
		}
		
		public int getSample1() {
			return sample1;
		}
		
		public int getSample2() {
			return sample2;
		}
		
		public String toString() {
			return String.format("s1: %d, s2: %d, log_ratio: %g, weight: %g", sample1, sample2, ratio, weight);
		}

	}
	
	// points provided
	private Vector<FCInfo> points = new Vector<>();

	// set number of samples
	int num_samples;
	
	// number of ratio points added
	int num_ratios;
	
	double[] current_solution;
	/**
	 * True for each sample used by at least one point; a sample never used has an all-zero
	 * Jacobian column.
	 */
	boolean[] optimizable;
	
	boolean finished_optimization = false;
	
	int updates = 0;
	
	public int getUpdates() {
		return updates;
	}
	
	public int getNumSamples() {
		return num_samples;
	}
	
	public RatioOptimizer(int num_samples) {
		this.num_samples = num_samples;
		num_ratios = 0;
		
		optimizable = new boolean[ num_samples ];
		Arrays.fill(optimizable, false);
	}
	
	public boolean isOptimizeable(int s) {
		return optimizable[s];
	}
	
	public boolean finishedOptimization() {
		return finished_optimization;
	}
	
	// add a point
	// sample1, sample2, log_ratio, weight
	public void addPoint(int s1, int s2, double log_ratio, double weight) {
		points.add(new FCInfo(weight, log_ratio, s1, s2));
		// Kept equal to points.size(), which sizes the value, target, weight and Jacobian arrays.
		num_ratios++;
		optimizable[s1] = true;
		optimizable[s2] = true;
	}
	
	// calculate the jacobian
	private double[][] jacobian(double[] intensities) {
		
		// f_k(x_i, x_j) = log_2(x_i) - log_2(x_j)
		// delta f_k(x_i, x_j) = (1/(x_i * ln(2))*delta x - 
		//                        (1/(x_j * ln(2))*delta x + approx 0
		double[][] J = new double[ num_ratios ] [ num_samples ];
		
		// clear
		ObjectGetter.apply(J, (v)-> { Arrays.fill(v, 0.0); }); 
		
		// one row per goal function (ratio point)
		int row = 0;
		for (FCInfo curr: points) {
			
			// dl/dx_l = 1/(x_l  ln(2))
			// dl/dx_r = - 1 / (x_r ln(2))
			//
			J[row][curr.sample1] += LOG2E/intensities[curr.sample1];
			// Accumulating rather than assigning gives a point whose sample1 equals sample2 a zero
			// entry, matching its constant value of 0. Every value must stay positive, since it is
			// divided by here and logged in value().
			J[row][curr.sample2] -= LOG2E/intensities[curr.sample2];
			
			row++;
		}
		
		return J;
	}
	
	// value
	@Override
	public double[] value(double[] point) {
		double[] v = new double[num_ratios];
		int p=0;
		
		for (FCInfo fsi: points) {
			// Depends only on ratios of the values, so scaling every sample by one constant leaves
			// all residuals unchanged; the fit fixes the values only up to such a common factor.
			v[p] = NumUtils.logN(point[fsi.sample1], 2) - NumUtils.logN(point[fsi.sample2], 2);
			p++;
		}
		return v;
	}

	public double[] calculateTarget() {
		double[] target = new double[num_ratios];
		
		int p=0;
		for (FCInfo fsi: points) {
			target[p] = fsi.ratio;
			p++;
		}
		
		return target;
	}
	
	public double[] calculateWeights() {
		double[] weights = new double[num_ratios];
		
		int p=0;
		for (FCInfo fsi: points) {
			weights[p] = fsi.weight;
			p++;
		}
		
		return weights;
	}
	
	private void updateSolution(double[] solution) {
		current_solution  = solution;
		updates++;
	}
	
	public Vector<FCInfo> getData() {
		return points;
	}
	
	// records the evaluated point as the current solution
	@Override
	public MultivariateMatrixFunction jacobian() {
		return (point) -> {
			// Stores the point as the fallback optimize() returns when the evaluation limit is
			// exceeded; current_solution stays null until the first Jacobian call.
			updateSolution(point);
			return jacobian(point);
		};
	}
	
	// optimize with the default iteration limit
	public Vector<Double> optimize() {
		return optimize(MAX_ITER);
	}
	
	// lma
	public Vector<Double> optimize(int maxIter) {
		
		// create optimizer
		LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
		double[] weights = calculateWeights();
		double[] init = new double[num_samples];
		Arrays.fill(init, 1);
		
		// optimize
		PointVectorValuePair optimum = null;
		double[] res = null;
		try {
			optimum = optimizer.optimize(maxIter, this, calculateTarget(), weights, init);
			res = optimum.getPoint();
			// Set only on a normal return and never reset by later calls.
			finished_optimization = true;
		} catch (TooManyEvaluationsException ex) {
			res = current_solution;
		} catch (Throwable t) {
			throw new FRuntimeException("optimization failed: %s", t, t.getMessage());
		}

		return ObjectGetter.toVector(res);
	}
	
	// test code
	public static void main(String[] args)  {
		RatioOptimizer opt = new RatioOptimizer(3);
		opt.addPoint(0, 1, -4.2, 1);
		opt.addPoint(0, 1, -4.1, 1);
		opt.addPoint(0, 1, -4.0, 1);
		
		opt.addPoint(1, 2, +3.8, 1);
		opt.addPoint(1, 2, +3.5, 1);
		opt.addPoint(1, 2, +3.1, 1);
		
		// With equal weights, the least-squares fit sets each pair's log-ratio to the mean of its
		// targets, so the printed differences should be near -4.1 and 3.47.
		Vector<Double> best = opt.optimize();
		
		System.out.println(best);
		
		System.out.println(opt.finished_optimization);
		
		System.out.println(NumUtils.logN(best.get(0), 2)-NumUtils.logN(best.get(1), 2));
		System.out.println(NumUtils.logN(best.get(1), 2)-NumUtils.logN(best.get(2), 2));
		
	}

}
