/*
 * Keeps a series of differential-regulation analyses of one experiment as four parallel vectors,
 * indexed alike: labels, x-values, table configs and condition-name pairs. addDiffReg appends to
 * all four so they stay aligned. getDiffReg rebuilds a DiffRegAnalysis for one index from the
 * shared metadata plus that index's entries. The single-analysis constructor seeds the vectors
 * with one entry each.
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * series of DifferentialRegulation Experiments for a set of conditions
 *
 */
public class DiffRegSeries {
	public int dbid;
	public String name;
	public String description;
	public String experiment_name;
	public String experiment_description;
	public int taxid;
	public String organism;

	public Vector<String> labels = new Vector<String>();
	public Vector<Double> xvalues = new Vector<>();
	public Vector<DiffRegDataTableConfig> diffregs = new Vector<DiffRegDataTableConfig>();
	public Vector<Pair<String,String>> condition_pairs = new Vector<Pair<String,String>>();
	
	public int getNumData() {
		return diffregs.size();
	}
	
	/**
	 * The passed vectors are stored directly and must have equal lengths, because every getter
	 * indexes all of them with the same i.
	 */
	public DiffRegSeries(String experiment_name, String experiment_description, String name, String description, String organism, int taxid, Vector<DiffRegDataTableConfig> diffregs, Vector<Pair<String, String>> condition_pairs, Vector<String> labels, Vector<Double> xvalues) {
		this.experiment_name = experiment_name;
		this.experiment_description = experiment_description;
		this.organism = organism;
		this.name = name;
		this.description = description;
		this.taxid = taxid;
		this.diffregs = diffregs;
		this.condition_pairs = condition_pairs;
		this.labels = labels;
		this.xvalues = xvalues;
	}

	/**
	 * A DiffRegAnalysis is stored in the config vector, and its cond1/cond2 become the first
	 * condition pair.
	 */
	public DiffRegSeries(String name, String description, DiffRegAnalysis dr, Double xvalue, String label) {
		this(dr.experiment_name, dr.experiment_description, name, description, dr.organism, dr.taxid, ObjectGetter.<DiffRegDataTableConfig>toVector(dr), ObjectGetter.toVector(Pair.create(dr.cond1, dr.cond2)), ObjectGetter.toVector(label), ObjectGetter.<Double>toVector(xvalue));
	}
	
	public DiffRegSeries addDiffReg(DiffRegAnalysis diffreg, Double xvalue, String label) {
		labels.add(label);
		xvalues.add(xvalue);
		diffregs.add(diffreg);
		condition_pairs.add(Pair.create(diffreg.cond1, diffreg.cond2));
		return this;
	}
	
	/**
	 * The first condition name is passed for both of the first two condition arguments and the
	 * second name for the next two, together with the stored config and label.
	 */
	public DiffRegAnalysis getDiffReg(int i) {
		Pair<String,String> p = condition_pairs.get(i);
		DiffRegDataTableConfig drdt = diffregs.get(i);
		return new DiffRegAnalysis(experiment_name, experiment_description, organism, taxid, p.getFirst(), p.getFirst(), p.getSecond(), p.getSecond(), drdt, labels.get(i));
	}

	/**
	 * Compares x-values with exact equality, so the last matching index wins, e.g. xvalues [0.5,
	 * 1.0, 1.0] with cutoff 1.0 selects index 2; returns null when nothing matches.
	 */
	public DiffRegAnalysis getDiffRegForXval(double cutoff) {
		int idx = -1;
		for(int i=0;i<xvalues.size();i++) {
			if(xvalues.get(i)==cutoff) idx = i; 
		}
		if(idx==-1) {
			return null;
		}
		return getDiffReg(idx);
	}

	public Vector<Double> getXvalues() {
		return xvalues;
	}

	public void setId(int dbid) {
		this.dbid = dbid;
	}
	
	@Override
	public String toString() {
		return String.format("%s::series %s", experiment_name, description);
	}
}
