/*
 * Computes ROC curves with their areas, and areas under precision-recall curves, for scored
 * predictions labelled true or false. ROC results come from a Java walk over the ranked list or,
 * when r_based is set, from an R session running ROCR; values go to and from R through one reused
 * temporary file. The R-based AUPRC uses PerfMeas over the same file. Results stay in instance
 * fields that the getters, getImage and drawROC read, so calc_roc must run before them. calcAUPR
 * and the nested AUPRCalc are two more AUPRC calculators, and main compares them with R or
 * summarises AUPRC over many files.
 */
package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;

public class RocInfo {
	/**
	 * Selects the R session path in calc_roc; getImage draws its own plot only when this is false.
	 */
	boolean r_based = false;
	/**
	 * Started lazily by init_session and released by destroy; null means no R process is running.
	 */
	Rsession session = null;
	BufferedImage img;
	/**
	 * Curve points as (FPR, TPR) pairs from the last calc_roc; null until then.
	 */
	Vector<UPair<Double>> data = null;
	/**
	 * Curve built by calc_roc_own; calc_roc copies it into data on the Java path.
	 */
	Vector<UPair<Double>> odata = null;
	
	/**
	 * Created once by init_session and reused to pass tables to R and values back; it is deleted
	 * after each use and written again by the next writer.
	 */
	File tmpfile = null;
	double auroc;
	double o_auroc;
	/**
	 * Score thresholds matching each point of data; only the R path fills it.
	 */
	Vector<Double> cutoffs = null;
	double auprc = 0;
	
	/**
	 * Axis labels used by setLabels; it is public and static, so a change affects every caller.
	 */
	public static UPair<String> LABELS = UPair.createU("FPR", "TPR");
	
	
	public RocInfo() {
		this(false);
	}
	
	public RocInfo (boolean r_based) {
		this.r_based = r_based;
		
	}
	
	
	/**
	 * label is a format string filled with ooo; the line plots data, so calc_roc must have run
	 * first.
	 */
	public Line drawROC(PlotCreator pc, String label, Object ... ooo) {
		return pc.line(String.format(label, ooo), data, d->d.getFirst(), d->d.getSecond());
	}
	
	
	public static void setLabels(PlotCreator pc, String title) {
		pc.setLabels(LABELS.getFirst(), LABELS.getSecond(), title);
	}
	
	/**
	 * Returns early once a session exists, so the temp file and the R libraries are set up only
	 * once per instance. default_timeout is static and applies to every Rsession created later,
	 * and the empty handler discards R warnings.
	 */
	synchronized void init_session() {
		if (session != null) return;
		
		
		tmpfile = FileUtils.createTmpFile(null, "roc", ".R");
		Rsession.default_timeout = 40000000;
		session = new Rsession();
		session.setWarnHandler(s->{
		});
		session.invokeCommand("library(ROCR);");
		session.invokeCommand("library(PerfMeas)");
	}
	
	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter(" ");
	/**
	 * R's write puts several numbers on each line, separated by spaces, so every field of every
	 * line is converted and appended in order.
	 */
	static Vector<Double> readValues(File f) {
		Vector<Double> d = new Vector<Double>();
		ObjectGetter.apply(FileUtils.getLineIterator(f), s->{
			d.addAll(ObjectGetter.map(SP.split(s), ss->SimpleTypeConverter.toDouble(ss)));
		});
		return d;
	}
	
	public Double getAUROC() {
		return this.auroc;
	}
	
	public Vector<UPair<Double>> getData() {
		return this.data;
	}
	
	public Vector<Double> getCutoffs() {
		return this.cutoffs;
	}
	
	
	/**
	 * On the Java path the plot is drawn once from data and cached. On the R path an image exists
	 * only if calc_roc ran with img true; otherwise null is returned.
	 */
	public BufferedImage getImage() {
		if (img == null && !r_based) {
			PlotCreator pc = new PlotCreator();
			pc.line("", data, p->p.getFirst(), p->p.getSecond());
			pc.setTitle("auroc: %2.3f", getAUROC());
			pc.setLabels("FPR", "TPR", null);
			img = pc.getImage(true);
		}
		return img;
	}
	
	/**
	 * Sorts the caller's vector in place by score and walks it as a ranking, so tied scores count
	 * by their position. Empty input takes the no-positives branch and returns 0. tpr counts the
	 * positives seen so far, and (i+1-tpr) divided by the negative count is the FPR at index i. A
	 * point and an area strip are added only where the label changes. Example T,F,T,F: the strips
	 * are 0.5*0.5, then 0, then 0.5*1.0, for a total of 0.75. That equals the 3 of 4
	 * positive-negative pairs ranked correctly.
	 */
	public double calc_roc_own(Vector<Pair<Double, Boolean>> data) {
		NumUtils.sort(data, p->p.getFirst(),true);
		int true_ncount = ObjectGetter.filteredSize(data, d->d.getSecond());
		odata = new Vector<UPair<Double>>();
		odata.add(UPair.createU(0.,0.));
		// Only one label: the curve runs along the bottom (area 0) or up the left side (area 1).
		if (true_ncount == 0) { odata.add(UPair.createU(1.,0.)); return o_auroc = 0; }
		if(true_ncount == data.size()) { odata.add(UPair.createU(0.,1.)); odata.add(UPair.createU(1.,1.)); return o_auroc = 1; }
		
		int totaltrue = true_ncount;
		double total_auroc = 0;
		
		
		
		// The first element seeds the count because the loop compares each element with the one
		// before it, starting at index 1.
		int tpr=data.get(0).getSecond()?1:0;
		double last_tpr = 0;
		double last_fpr = 0;
		double step_size = 1/(double)(totaltrue);
		double step_size2 = 1/(double)(data.size()-totaltrue);
		for (int i=1; i<data.size(); i++) {
			if (data.get(i).getSecond()) tpr++;
			
			double xs = (i+1-tpr)*step_size2;
			double xstep = xs-last_fpr;
			
			// a change of the label closes one step of the curve
			if (data.get(i-1).getSecond()!=data.get(i).getSecond()) {
				// After a run of negatives the curve moves right at the old height; after a run of
				// positives it rises at the old FPR, and the strip is taken at the new height.
				if (!data.get(i-1).getSecond()) {
					odata.add(UPair.createU(xs, last_tpr));
					total_auroc+= last_tpr*xstep;
				} else {
					odata.add(UPair.createU(last_fpr, tpr*step_size));
					total_auroc+= xstep*tpr*step_size;
				} 
				odata.add(UPair.createU(xs, tpr*step_size));
			
				last_fpr = xs;
				last_tpr = (tpr*step_size);
			}
		}
		// The last strip runs at the last height from the last change to FPR 1, which covers a
		// trailing run of negatives.
		total_auroc+=last_tpr*(1-last_fpr);
		odata.add(UPair.createU(1., 1.));
		o_auroc = total_auroc;
		return total_auroc;
	}
	
	/**
	 * Starts the session if needed, writes score and 0/1 label rows to the shared temp file, and
	 * deletes the file once R has read it.
	 */
	public double calc_auprc(Vector<Pair<Double, Boolean>> dp) {
		init_session();
		PrintWriter pw = FileUtils.getWriter(tmpfile);
		
		ObjectGetter.apply(dp, d->pw.printf("%f\t%d\n", d.getFirst(), d.getSecond()?1:0));
		pw.close();
		auprc = calc_auprc(tmpfile);
		tmpfile.delete();
		return auprc;
	}
	
	/**
	 * Uses session directly, so init_session must have run; main calls it before passing a file.
	 * Each line of f holds a score and a 0/1 label, read without a header. The number is taken
	 * from the last line of AUPRC's printed output.
	 */
	public double calc_auprc(File f) {
		session.invokeCommand(String.format("t<-read.table(\"%s\")", f.getAbsolutePath()));
		session.invokeCommand("d<-t$V1");
		session.invokeCommand("l<-t$V2");
		session.invokeCommand("a<-list(precision.at.all.recall.levels(d, l))");
		String res = session.invokeCommand("AUPRC(a)");
		String[] tl = res.split("\n");
		String l = tl[tl.length-1];
		
		auprc = Double.parseDouble(l);
		return auprc;
	}
	
	
	/**
	 * The Java path fills auroc and data from calc_roc_own, ignores img and leaves cutoffs
	 * unchanged. The R path has R write the x values, y values and cutoffs to the same temp file
	 * in turn. Each is read back before the next write, so these steps must stay in this order.
	 */
	public void calc_roc(Vector<Pair<Double, Boolean>> data, boolean img) {
		if (!r_based) {
			calc_roc_own(data);
			this.auroc = o_auroc;
			this.data = odata;
			return;
		}
		
		init_session();
		PrintWriter pw = FileUtils.getWriter(tmpfile);
		pw.printf("predictions\tlabels\n");
		ObjectGetter.apply(data, d->pw.printf("%f\t%d\n", d.getFirst(), d.getSecond()?1:0));
		pw.close();
		
		session.invokeCommand(String.format("p<-read.table(\"%s\", header=T)", tmpfile.getAbsolutePath()));
		session.invokeCommand("pred<-prediction(p$predictions, p$labels)");
		session.invokeCommand("roc.perf = performance(pred, measure=\"tpr\", x.measure=\"fpr\")");
		session.invokeCommand("t<-slot(roc.perf, \"x.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		Vector<Double> x_vals = readValues(tmpfile);

		session.invokeCommand("t<-slot(roc.perf, \"y.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		Vector<Double> y_vals = readValues(tmpfile);
		
		// A ROCR performance with only a y measure has the cutoffs as its x values, so they line
		// up with the curve points.
		session.invokeCommand("t<-slot(performance(pred, measure=\"tpr\"), \"x.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		cutoffs = readValues(tmpfile);
		
		tmpfile.delete();
		
		// All three vectors must have equal length to be zipped into points.
		if (x_vals.size() != y_vals.size() || x_vals.size() != cutoffs.size()) throw new FRuntimeException("error at R-roc x and y differs got %d vs %d", x_vals.size(), y_vals.size());
		this.data = ObjectGetter.mapIndex(x_vals.size(), i->UPair.createU((x_vals.get(i)), y_vals.get(i)));
		
		
		if (img) {
			File tmpfile2 = FileUtils.createTmpFile(null, "roc", ".png");
			// roc.perf is still defined in the session from the steps above, so plotting needs no
			// recomputation.
			session.invokeCommand(String.format("png(\"%s\"); plot(roc.perf); abline(a=0, b=1); dev.off();", tmpfile2.getAbsolutePath()));
			this.img = ImageUtils.readImage(tmpfile2);
			tmpfile2.delete();
		}
		
		String auroc=session.invokeCommand("print(sprintf(\"%f\", slot(performance(pred, measure=\"auc\"), \"y.values\")[[1]]))");
		// R prints a string as [1] "value" followed by a line break, so the first five and the
		// last two characters are cut to leave the number.
		this.auroc = Double.parseDouble(auroc.substring(5,auroc.length()-2));
	}
	
	/**
	 * Returns at once when no session exists; a later init_session starts a new session and temp
	 * file.
	 */
	public void destroy() {
		if (session == null) return;
		session.destroy();
		session = null;
	}
	
	public static double getAUPRC(Vector<Pair<Boolean, Double>> in) {
		return getAUPRC(in,false);
	}
	/**
	 * Hands the (label, value) pairs to an AUPRCalc, which keys each row by log2 of its value; v
	 * turns on printing per row and per threshold.
	 */
	public static double getAUPRC(Vector<Pair<Boolean, Double>> in, boolean v) {
		AUPRCalc pa = new AUPRCalc();
		pa.setData(in, v);
		return pa.calc(v);
	}	
	
	/**
	 * Scores each element as 1 minus its p-value, so small p-values rank high, and computes the
	 * AUROC on the Java path. The AUPRC comes from calcAUPR on (label, p-value) pairs in allPairs
	 * iteration order, so that order is its ranking and shouldSort has no effect on it.
	 * shouldStore prints counts and the first 20 entries.
	 */
	public static <A> UPair<Double> getAUValuesFromPvalues(Collection<A> allPairs,Function<A, Double> pvalue,Function<A, Boolean> tp, boolean shouldSort, boolean shouldStore) {
		RocInfo ri = new RocInfo();
		
		Function<A, Pair<Double, Boolean>> f = p->Pair.create(1-pvalue.apply(p), tp.apply(p));
				
		Vector<Pair<Double, Boolean>> data = ObjectGetter.map(allPairs, f);		
		if (shouldSort) NumUtils.sort(data, p->p.getFirst(), true);
			
		if (shouldStore) {
			System.out.printf("got %d trues from %d\n", ObjectGetter.filteredSize(data,d->d.getSecond()), data.size());
			System.out.printf("first 20 pvals with labels: %s\n", VectorUtils.slice(ObjectGetter.map(allPairs, p->Pair.create(pvalue.apply(p), tp.apply(p))), 0, 20));
			System.out.printf("first 20: %s\n", VectorUtils.slice(data,0, 20));
			System.out.printf("first 20 trues: %s\n", VectorUtils.slice(ObjectGetter.filter(data, d->d.getSecond()),0, 20));
		}
		
		ri.calc_roc(data, false);
		double auroc = ri.getAUROC();

		double auprc = calcAUPR(ObjectGetter.map(allPairs, d->Pair.create(tp.apply(d), pvalue.apply(d))),shouldStore);
		
		
		return UPair.createU(auroc, auprc);
	}
	
	public static double calcAUPR(Vector<Pair<Boolean, Double>> dataX, boolean verbose) {
		return calcAUPR(dataX, verbose, null);
	}
	
	/**
	 * dataX is treated as a ranking, best first. With no positives, recall is NaN, which casts to
	 * bucket 0 and gives area 0. Example: T,F,T gives buckets 0.5 with highest precision 1.0 and
	 * 1.0 with 0.666666. The area is 1.0*0.5 + 0.666666*0.5 = 0.833333.
	 */
	public static double calcAUPR(Vector<Pair<Boolean, Double>> dataX, boolean verbose, Vector<UPair<Double>> data) {
		int ntcout = ObjectGetter.filteredSize(dataX, d->d.getFirst());
		double tcount = 0;
		int curr = 0;
		// recall and precision are scaled by f and bucketed as integers
		HashMap<Integer, HashSet<Integer>> ar2pr = new HashMap<Integer, HashSet<Integer>>();
		// Recall 0.5 becomes bucket 500000 and precision 2/3 becomes 666666, so points closer than
		// one millionth share a bucket.
		double f = 1000000;
		for (Pair<Boolean,Double> d: dataX) {
			tcount += d.getFirst()?1:0;
			double rec = tcount/ntcout;
			curr++;
			double pr = tcount/(curr);
			MapBuilder.update(ar2pr, (int)(f*rec), (int)(f*pr));
		}
		
		Vector<Integer> recall = ObjectGetter.toSortedVector(ar2pr.keySet(),true);
		double x =0;
		double auprc = 0;
		for (int rr: recall) {
			// The highest precision seen in each recall bucket counts.
			int pr = NumUtils.max(ar2pr.get(rr));
			double nrec = rr/f;
			if (data != null) { 
				data.add(UPair.createU(nrec, pr/f));
			}
			// Each bucket adds a rectangle from the previous recall to its own, at its highest
			// precision; the first starts at 0.
			auprc+=(pr/f)*((nrec)-x);
			x = rr/f;
		}
		return auprc;
	}
	
	/**
	 * Counts positive and negative entries per score key in two maps. calc then sweeps the keys in
	 * sorted order, and all entries with one key form a single threshold step. total[0] is the
	 * positive count that recall divides by. setData and parse add to it, so loading the same data
	 * twice counts its positives twice. addData leaves it alone, so setTP has to set it when only
	 * addData is used.
	 */
	public static class AUPRCalc {
		long factor=100000000;
		FileUtils.Converter c = new FileUtils.Converter();
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		HashMap<Double, Integer> tp_counts = new HashMap<Double, Integer>();
		HashMap<Double, Integer> fp_counts = new HashMap<Double, Integer>();
		/**
		 * Filled by calc with recall values per FDR bucket; FDR is a percentage scaled by 100 and
		 * truncated.
		 */
		HashMap<Integer, HashSet<Double>> fdr2rec = new HashMap<Integer, HashSet<Double>>();
		
		/**
		 * Points of (recall, highest precision) as fractions, rebuilt by each calc.
		 */
		Vector<UPair<Double>> rec2perc2 = new Vector<UPair<Double>>();
		
		int[] total = new int[1];
		public AUPRCalc() {
			
		}
		public void setTP(int tp) {
			this.total[0] = tp;
		}
		public int setData(Vector<Pair<Boolean, Double>> data) {
			return this.setData(data, false);
		}
		public int setData(Vector<Pair<Boolean, Double>> data, boolean verbose) {
			int[] tcounts = new int[1];
			for (Pair<Boolean, Double> d : data) {
				boolean tp = d.getFirst();
				HashMap<Double, Integer> counts =  tp?tp_counts:fp_counts;
				if (tp)  {
					tcounts[0]++;
					total[0]++;
				}
				if (verbose) System.out.printf("%s total. %d total tp: %d\n", d, total[0], tcounts[0]);
				// Keys are log2 of the value, which keeps the order of positive values.
				MapBuilder.update(counts, NumUtils.logN(d.getSecond(),2));
			}
			return tcounts[0];
		}
		public void addData(boolean tp, double naturalLogPval) {
			HashMap<Double, Integer> counts =  tp?tp_counts:fp_counts;
			MapBuilder.update(counts, naturalLogPval);
		}
		/**
		 * Each line holds a value and a label separated by a tab; integer label 1 marks a
		 * positive. Values are stored as read, without the log that setData takes. Returns the
		 * positives found in this file.
		 */
		public int parse(File f) {
			int[] tcounts = new int[1];
			ObjectGetter.apply(FileUtils.getLineIterator(f), s->{
				c.set(SP.split(s));
				// in the format value label
				boolean tp = (c.toInt(1)-1) == 0;
				HashMap<Double, Integer> counts =  tp?tp_counts:fp_counts;
				if (tp)  {
					tcounts[0]++;
					total[0]++;
				}
				MapBuilder.update(counts, c.toDbl(0));
			});
			return tcounts[0];
		}
		
		public double calc() {
			return calc(false);
		}
		/**
		 * Recall is a percentage of total[0] and precision a percentage of predictions so far,
		 * each scaled by 100 and truncated. Example: total 2 and keys holding T, then F, then T
		 * give (recall 50, precision 100), (50, 50) and (100, 66.67). Bucket 5000 keeps 10000 and
		 * bucket 10000 keeps 6666, so the area is 0.5 + 0.3333 = 0.8333.
		 */
		public double calc(boolean verbose) {
			double lBase = 2.0;
			Vector<Double> keys = ObjectGetter.toSortedVector(SetInfo.union(tp_counts.keySet(),fp_counts.keySet()) ,false);
			int ntp = 0;
			int nfp = 0;
			HashMap<UPair<Integer>, Integer> tpfppair = new HashMap<UPair<Integer>, Integer>();
			Vector<UPair<Double>> recal2preq = new Vector<UPair<Double>>();
			HashMap<Integer, HashSet<Integer>> recall2prec = new HashMap<Integer, HashSet<Integer>>();			
			HashMap<Integer, Integer> recall2count = new HashMap<Integer, Integer>();
			int xg_key = 0;
			for (Double _key:keys) {
				double key = _key;
				double rkey = Math.pow(lBase,key);
				int this_ntp = tp_counts.getOrDefault(key, 0);
				int this_nfp = fp_counts.getOrDefault(key, 0);
				ntp += this_ntp;
				nfp += this_nfp;
				int predCount = ntp+nfp;
				
				
				// xg_key accumulates every entry seen and so equals predCount; FDR is the false
				// share of predictions, in percent.
				double FDR = 100.*nfp/(xg_key+=this_ntp+this_nfp);
				int intFDR = (int)(FDR*100);
				
				double recall = 100.*ntp/total[0];
				if (verbose) System.out.printf("key: %g ntp: %d nfpt: %d pred so far: %d FDR: %2.2f recall: %2.3f\n", rkey, ntp, nfp, predCount, FDR, recall);
				MapBuilder.update(fdr2rec, intFDR, recall);
				double precision = 100.*ntp/predCount;
				MapBuilder.update(recall2prec, (int)(100*recall), (int)(100*precision));
				MapBuilder.update(recall2count, (int)(100*recall), this_ntp+this_nfp);
				MapBuilder.update(tpfppair, UPair.createU((int)(100*recall), (int)(100*precision)) , this_ntp+this_nfp);
				
				recal2preq.add(UPair.createU(recall, precision));
				if (verbose) System.out.printf("%g rec: %2.2f prec: %2.2f\n", rkey, recall, precision);
			}
			
			this.rec2perc2 = new Vector<UPair<Double>>();
			 
			Vector<Integer> recall = ObjectGetter.toSortedVector(recall2prec.keySet(),true);
			double x =0;
			double auprc = 0;
			for (int rr: recall) {
				int pr = NumUtils.max(recall2prec.get(rr));
				// Dividing by 10000 turns hundredths of a percent into a fraction, so the area
				// lies between 0 and 1.
				double nrec = rr/10000.;
				
				double ar_count = (nrec-x);
				
				auprc+=(pr/10000.)*ar_count;
				
				
				rec2perc2.add(UPair.createU(nrec, pr/10000.));
				
				x = nrec;				
			}
			
			return auprc;
		}
	}

	public static void main(String[] args) { 
		// printf uses the default locale, and the UK locale writes a dot as the decimal mark,
		// which read.table expects in the files given to R.
		Locale.setDefault(Locale.UK);

		// dream names a file listing paths and auprc names one table; with neither, a random
		// benchmark runs.
		SimpleOptionParser soa = new SimpleOptionParser("test", "auprc", "dream");
		soa.setFile("auprc");
		soa.setSwitches("test");
		soa.setOptional("dream", "auprc");
		soa.setFile("dream");

		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[] {soa})) return;
		
		
		RocInfo calcer = new RocInfo(true);		
		
		if (soa.isOptionSet("dream")) {
			HashMap<String, HashMap<String, Vector<Double>>> dream2pvals2auprc = new HashMap<String, HashMap<String, Vector<Double>>>();
			
			RocInfo asw = new RocInfo();
			// Files without positives are skipped. Results are grouped by file name up to its
			// first dot, then by the name of the parent directory.
			for (File f: FileUtils.readPaths(soa.getFile("dream"))) {
				AUPRCalc ac = new AUPRCalc();
				int tp = ac.parse(f);
				if (0 == tp) {
					System.out.printf("no tp on : %s\n", f.getName());
					continue;
				}
				// The same rows give the AUROC through calc_roc_own; a row is positive when its
				// second field is the string 1.
				double auroc = asw.calc_roc_own(ObjectGetter.map(FileUtils.getFieldSetIterator(f, "\t"), ss->Pair.create(Double.parseDouble(ss[0]), ss[1].equals("1"))));
				String pval = f.getParentFile().getName();

				double auprc = ac.calc();
				
				String dream = f.getName().split("\\.")[0];
				
				HashMap<String, Vector<Double>> ms = dream2pvals2auprc.get(dream);
				if (ms==null) dream2pvals2auprc.put(dream, ms = new HashMap<String, Vector<Double>>());
				System.out.printf("%s (%s) : %2.3f roc: %2.3f\n", f.getName(), pval, auprc, auroc);
				
				MapBuilder.updateV(ms, pval, auprc);
			}
			
			
			PlotCreator pc = new PlotCreator();
			Vector<BufferedImage> lls = new Vector<BufferedImage>();
			
			// Draws one cumulative histogram per parent directory and one image per name group,
			// and stacks the images vertically.
			for (String pv: dream2pvals2auprc.keySet()) {
				HashMap<String, Vector<Double>> pvals = dream2pvals2auprc.get(pv);
				for (String pval: pvals.keySet()) {
					Vector<Double> data = pvals.get(pval);
					pc.cumhist(String.format("%s (%d)", pval, data.size()), data, data.size(), true, true);
				}
				pc.setLabels("auprc","freq","bottomright");
				pc.setTitle(pv);
				lls.add(pc.getImage());

			}
			ImageUtils.showImage("test", ImageUtils.vconcat(lls));
			return;
		} else if (soa.isOptionSet("auprc")) {
			// Prints the Java AUPRCalc area next to R's area for the same file.
			AUPRCalc ac = new AUPRCalc();
			ac.parse(soa.getFile("auprc"));
			System.out.printf("auprc: %2.3f\n", ac.calc());
			
			RocInfo ri = new RocInfo(true);
			ri.init_session();
			System.out.printf("check: %2.5f\n", ri.calc_auprc(soa.getFile("auprc")));
			ri.destroy();
			return;
		}
			
			
		

		PlotCreator pc = new PlotCreator();
		
		long time_r = 0;
		long time_o = 0;
		
		// Sorted shifts move the positives further above the negatives from run to run.
		Vector<Double> shifts = ObjectGetter.mapIndex(100, i->Math.random());
		Collections.sort(shifts);

		
		for (int nsamples = 0; nsamples < shifts.size(); nsamples++) {
			double shift = shifts.get(nsamples);
			Vector<Pair<Double, Boolean>> data = new Vector<Pair<Double, Boolean>>();
			// Each run has 100 positives scored uniformly plus the shift and 50000 negatives
			// scored uniformly in [0,1).
			data.addAll(ObjectGetter.mapIndex(100, i->Pair.create(Math.random()+shift,true)));
			data.addAll(ObjectGetter.mapIndex(50000, i->Pair.create(Math.random(),false)));
			NumUtils.sort(data, d->d.getFirst(),true);
			long d1 = System.currentTimeMillis();
			// Pair.swap gives the (label, score) order these methods take. The time covers both
			// Java computations, and the calcAUPR value is the one printed.
			double ownauprc = getAUPRC(ObjectGetter.map(data, d->Pair.swap(d)),false);
			ownauprc = calcAUPR(ObjectGetter.map(data, d->Pair.swap(d)), true);
			time_o += (System.currentTimeMillis()-d1);
		
		
			d1 = System.currentTimeMillis();
			// calcer is R-based; its session starts on the first call, is reused by later runs and
			// is destroyed after the loop.
			calcer.calc_auprc(data);
			time_r += (System.currentTimeMillis()-d1);
			System.out.printf("check: R: %2.5f own: %2.5f diff: %2.5f\n",  calcer.auprc, ownauprc, (calcer.auprc-ownauprc));			
			System.out.printf("%d shift: %2.3f auprc: %2.3f\n", nsamples, shift, calcer.auprc);
		}
		
		calcer.destroy();
	}
}
