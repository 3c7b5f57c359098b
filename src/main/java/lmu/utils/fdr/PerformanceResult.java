/*
 * Scores ranked predictions against a truth function and fills in AUROC, AUPRC, the
 * precision-recall curve, precision at recall 0.80 and 0.95, and precision and recall of the
 * binary call. All metrics are computed once in the constructor. The drawing methods then plot the
 * stored curves through a PlotCreator, and writeHeader/writeRecord emit a tab-separated table row.
 */
package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;

/**
 * contains statistics (aurpc etc) about performance of a calls from experiments
 *
 */
public class PerformanceResult {
	public double AUROC;
	public double AUPRC;
	public Vector<UPair<Double>> roc;
	/**
	 * Pre-created because RocInfo.calcAUPR fills this vector with (recall, precision) points
	 * during construction.
	 */
	public Vector<UPair<Double>> rec2prec = new Vector<UPair<Double>>();
	public double PREC;
	public double RECALL;
	
	public static final double RECALCHECKPOINT = 0.80;
	/**
	 * Stays 0 when no curve point reaches the checkpoint recall.
	 */
	public double PRECAT80RECALL = 0;
	public static final double RECALCHECKPOINT2 = 0.95;
	public double PRECAT95RECALL = 0;
	
	public String title;
	/**
	 * Number of input items, reported by toString.
	 */
	int ndata = 0;

	public static void writeHeader(PrintWriter writer, String head) {
		writer.printf("label\tprec\trec\tauroc\tauprc%s\n", head);
	}
	
	/**
	 * Prints percentages with three decimals in the column order of writeHeader; head and tail are
	 * appended verbatim, so the caller supplies their separators.
	 */
	public void writeRecord(PrintWriter writer, String tail) {
		writer.printf("%s\t%2.3f\t%2.3f\t%2.3f\t%2.3f%s\n", title, 100*PREC, 100*RECALL, 100*AUROC, 100*AUPRC, tail);
	}
	
	/**
	 * Items are sorted by score, with the call flag (negated when gt is false) as a secondary key
	 * and !gt as the direction. rank_setter, if given, gets each sorted item with its 1-based
	 * rank. Scores are negated when gt is false, so that larger converted scores always mean
	 * stronger predictions for the curve calculations.
	 */
	public<A,B extends Number> PerformanceResult(String title, Vector<A> data, Function<A,B> sortinfo, Function<A,Boolean> TP, boolean gt, Function<A,Boolean> call, BiConsumer<A,Integer> rank_setter) {
		ndata  = data.size();
		this.title = title;
		// sort the data
		Vector<A> sorted = ObjectGetter.toSortedVector(data, 
				_a -> Pair.create(sortinfo.apply(_a).doubleValue(), (gt) 
						? call.apply(_a) 
						: !call.apply(_a)), 
				!gt);
		if(rank_setter != null) {
			ObjectGetter.applyIndex(data.size(), _i -> rank_setter.accept(sorted.get(_i), _i + 1));
		}
		
		final double sor = (gt) ? 1d : -1d;  
		Vector<Pair<Boolean,Double>> convdata = ObjectGetter.map(sorted, _d -> Pair.create(TP.apply(_d), sor * sortinfo.apply(_d).doubleValue()));
		AUPRC = RocInfo.calcAUPR(convdata, false, rec2prec);
		// get the checkpoint of interest near!!!!! 80%.
		Vector<UPair<Double>> r2p = ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, _p -> _p.getFirst() >= RECALCHECKPOINT));
		r2p = NumUtils.sort(r2p, _p -> Math.abs(_p.getFirst() - RECALCHECKPOINT), false); // nearest to checkpoint
		if(r2p.size() > 0) this.PRECAT80RECALL = r2p.get(0).getSecond();

		// get the checkpoint of interest near!!!!! 95%.
		Vector<UPair<Double>> r2p2 = ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, _p -> _p.getFirst() >= RECALCHECKPOINT2));
		r2p2 = NumUtils.sort(r2p2, _p -> Math.abs(_p.getFirst() - RECALCHECKPOINT2), false); // nearest to checkpoint
		if(r2p2.size() > 0) this.PRECAT95RECALL = r2p2.get(0).getSecond();
		
		// calc auroc
		RocInfo ri = new RocInfo();
		// RocInfo gets (score, label) pairs, hence the swap of the (label, score) pairs.
		ri.calc_roc(ObjectGetter.map(convdata, _p -> Pair.swap(_p)), false);
		this.roc = ri.getData();
		this.AUROC = ri.getAUROC();
		
		int tpsum = ObjectGetter.filteredSize(convdata, _c -> _c.getFirst());
		
		// PREC is the share of true positives among items whose call is true, and RECALL is
		// true-positive calls over all true positives; each is -1 when its denominator is 0.
		// Example: 4 positives and 5 calls, 3 of them correct, give PREC 0.6 and RECALL 0.75.
		Vector<Boolean> tpcallgt = ObjectGetter.filter_and_map(data, _d -> call.apply(_d), _d -> TP.apply(_d));
		int tpcall = ObjectGetter.filteredSize(tpcallgt, _b -> _b); 
		this.PREC = (tpcallgt.size() == 0) ? -1 : (tpcall+0d)/tpcallgt.size();
		this.RECALL = (tpsum == 0) ? -1 : (tpcall+0.0)/tpsum;
	}
	
	public Line drawAUROC(PlotCreator plotp) {
		return drawAUROC(plotp, title);
	}

	public Line drawAUROC(PlotCreator plotp, String title) {
		return drawLine(plotp, title, true);
	}

	public Line drawAUPR(PlotCreator plotp) {
		return drawAUPR(plotp, title);
	}

	public Line drawAUPR(PlotCreator plotp, String title) {
		return drawLine(plotp, title, false);
	}

	/**
	 * Plots the ROC points or the recall-precision points with the first pair element on x and the
	 * second on y, titled with the area as a percentage.
	 */
	Line drawLine(PlotCreator plotp, String title, boolean auroc) {
		double val = (auroc) ? AUROC: AUPRC;
		String plotname = String.format("%s %s: %2.3f", title, (auroc) ? "AUROC" : "AUPRC", 100*val);
		Vector<UPair<Double>> data = (auroc) ? roc : rec2prec;
		return plotp.line(plotname, IteratorUtils.rangev(data.size()), i -> data.get(i).getFirst(), i -> data.get(i).getSecond());
	}

	public static BufferedImage drawAUROC(PlotCreator inpp, Vector<PerformanceResult> perfs) {
		return draw(inpp, true, perfs);
	}

	public static BufferedImage drawAUROC(PlotCreator inpp, PerformanceResult... perfs) {
		return draw(inpp, true, perfs);
	}

	public static BufferedImage drawAUPR(PlotCreator inpp, PerformanceResult... perfs) {
		return draw(inpp, false, perfs);
	}

	public static BufferedImage drawAUPR(PlotCreator inpp, Vector<PerformanceResult> perfs) {
		return draw(inpp, false, perfs);
	}

	static BufferedImage draw(PlotCreator inpp, boolean auroc, PerformanceResult... perfs) {
		return draw(inpp, auroc, ObjectGetter.toVector(perfs));
	}
	
	/**
	 * A PlotCreator is created when none is passed and destroyed after the image is taken; a
	 * caller-supplied one is left open. Axis labels are set after all lines are drawn.
	 */
	static BufferedImage draw(PlotCreator inpp, boolean auroc, Vector<PerformanceResult> perfs) {
		boolean destroy = inpp == null;
		PlotCreator plotp = (inpp != null) ? inpp : new PlotCreator();
		for(PerformanceResult perf : perfs) {
			perf.drawLine(plotp, perf.title, auroc);
		}
		if(auroc) {
			plotp.setLabels("FPR", "TPR", "bottomleft");
		} else {
			plotp.setLabels("RECALL", "PREC", "bottomleft");
		}
		
		BufferedImage bim = plotp.getImage();
		if(destroy) plotp.destroy();
		return bim;
	}

	@Override
	public String toString() {
		// Only the 80% recall checkpoint is reported here; the 95% value is not printed.
		return String.format("%s %d E PREC: %2.3f RECALL: %2.3f AUROC: %2.3f AUPR: %2.3f PREC at %2.2f%% recall: %2.2f", 
				title, ndata,
				100*PREC,
				100*RECALL,
				100*AUROC,
				100*AUPRC,
				100*RECALCHECKPOINT,
				100*this.PRECAT80RECALL);
	}
}
