/*
 * Converts between log2 fold changes and cumulative probabilities of beta or normal distributions,
 * either alone or averaged as equal-weight mixtures, and fits beta signal levels to target
 * probabilities. Each FCInfoGetter answers both directions. A JoinedDistrib averages its
 * components' CDFs and inverts that average through a CachingFCCalc, which bisects on the fold
 * change and keeps every probed point. The static solvers run bisection loops over a fold change
 * or a signal level, using BetaDistribution CDFs at 0.5 or at getBval of a fold change. The beta
 * variants place a log2 fold change f on the unit interval as 2^f/(1+2^f).
 */
package lmu.utils;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.plotting.PlotCreator;

import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class BetaUtils {

    /**
     * Two-way mapping: getProbAtFC gives the CDF at a log2 fold change, and getFCAtProb is its
     * inverse, giving the log2 fold change at a quantile.
     */
    public interface FCInfoGetter extends ProbGetter{
        double getFCAtProb(double prob);
    }

    public interface ProbGetter{
        // get the probability at a given log2(fc)-value
        double getProbAtFC(double fc);
    }
    /**
     * TemplateFactory implements this by making one component per parameter pair.
     */
    public interface JoinDistribFactory{
        JoinedDistrib getDistrib(Vector<UPair<Double>> params);
    }

    final static double MAXLFC = 100.0;


    /*
        requires to provide the FC values where the
        bounds p_precision are reached.
     */
    public static class CachingFCCalc{
        ProbGetter getter;
        /**
         * Seeds the cache with probability 0 at the lower threshold and probability 1 at the upper
         * one, so later probabilities fall between two cached entries; the cache is kept sorted by
         * probability.
         */
        public CachingFCCalc(ProbGetter getter, UPair<Double> tresholds){
            this.getter = getter;
            this.tresholds = tresholds;
            precalc.add(UPair.createU(0.0, tresholds.getFirst()));
            precalc.add(UPair.createU(1.0, tresholds.getSecond()));
        }
        UPair<Double> tresholds = null;
        Vector<UPair<Double>> precalc = new Vector<>(); // p,x
        /**
         * Inverts the getter inside the cached bracket around prob. The getter must rise with the
         * fold change, because a probe above prob lowers the upper bound. Probabilities within
         * P_PREC_RES of 0 or 1 return the thresholds directly.
         */
        public double getFCAtProb(double prob, boolean verbose){
            assert(prob>=0 && prob<=1.0);
            if(prob<=P_PREC_RES)
                return tresholds.getFirst();
            if(prob>=(1.0-P_PREC_RES))
                return tresholds.getSecond();

            // An exact match on a cached probability returns its stored fold change without
            // calling the getter.
            Pair<Boolean, Integer> res = VectorUtils.binarySearch(precalc, prob, (entry,p)->Double.compare(entry.getFirst(), p));
            if(res.getFirst()){
                return precalc.get(res.getSecond()).getSecond();
            }
            if(true) verbose = false;
            if(verbose) System.out.printf("look for %g in %s result: %s\n", prob, ObjectGetter.mapIndex(precalc.size(), idx->idx+ " :: "+precalc.get(idx)), res);
            // not found, we have to search !
            // check if it is in between left and right
            UPair<Double> pre = precalc.get(Math.max(0, res.getSecond()-1));
            UPair<Double> post = precalc.get(Math.min(precalc.size()-1, res.getSecond()));
            // if we run into a discretization issue, take the closer one
            {
                // A neighbour whose probability is within P_PREC_RES of prob is accepted as it is,
                // which avoids the bisection.
                double diff = Math.abs(pre.getFirst()-prob);
                if(diff<P_PREC_RES) return pre.getSecond();
            }
            {
                double diff = Math.abs(post.getFirst()-prob);
                if(diff<P_PREC_RES) return post.getSecond();
            }
            double low=pre.getSecond();
            double high=post.getSecond();
            int iter=0;
            Vector<UPair<Double>> nvals = new Vector<>();
            // Bisects the fold change and records each probe as (probability, fold change). For
            // example, with only the seed entries (0,-4) and (1,4) and prob 0.3, the first probe
            // is at 0; if its probability is above 0.3, the next probe is at -2.
            while(true){
                double current = 0.5*(low+high);
                double pval = getter.getProbAtFC(current);
                iter++;
                if(verbose) System.out.printf("\titer: %d low: %2.4f high: %2.4f  query fc: %2.3f pval: %g\n", iter, low, high, current, pval);
                nvals.add(UPair.createU(pval, current));
                // Stops once the fold change interval is narrower than P_PREC_RES, or once the
                // probe's probability is within P_PREC_RES of prob; the same 0.01 serves as both
                // tolerances.
                if(high-low<P_PREC_RES
                    ||(Math.abs(pval-prob)<P_PREC_RES)
                    ||(Math.abs(high-low)<P_PREC_RES)
                        ){
                    // Returns the last probe. All probes join the cache, which is then re-sorted
                    // by probability so later binary searches still find their bracket.
                    double rv = nvals.get(nvals.size()-1).getSecond();
                    // add to the cache
                    precalc.addAll(nvals);
                    NumUtils.sort(precalc, (entry)->entry.getFirst());
                    return rv;
                }

                if(pval>prob){ // must decrease the fc
                    high = current;
                }else{
                    low = current;
                }
            }
        }
    }
    /**
     * Equal-weight mixture: the CDF is the mean of the components' CDFs. The inverse goes through
     * a cache bracketed by the smallest 1% quantile and the largest 99% quantile among the
     * components.
     */
    public static class JoinedDistrib implements FCInfoGetter{
        Vector<FCInfoGetter> fcgetters;
        public int getNumJoinedDistribs(){
            return fcgetters.size();
        }
        public JoinedDistrib(Vector<FCInfoGetter> getters){
            this.fcgetters = getters;
            // calculate the fold change range covered by the joined distributions
            double minfc = NumUtils.min(getters, g->g.getFCAtProb(0.01));
            double maxfc = NumUtils.max(getters, g->g.getFCAtProb(0.99));
            // The CachingFCCalc constructor only stores this getter, so handing over the object
            // before cache is assigned does not query it.
            cache = new CachingFCCalc(this, UPair.createU(minfc, maxfc));
        }
        public double getProbAtFC(double log2fc){
            return NumUtils.mean(fcgetters, g->g.getProbAtFC(log2fc));
        }
        CachingFCCalc cache;
        public double getFCAtProb(double prob){
            return cache.getFCAtProb(prob, false);
        }
    }
    /**
     * Adapts one commons-math distribution to log2 fold changes: a fold change is converted to the
     * distribution's own scale before the CDF, and a quantile is converted back. A new
     * distribution is built from fc_mean and fc_stderr on every call, and subclasses decide what
     * those two numbers mean.
     */
    public static abstract class Distrib2FCGetter implements FCInfoGetter{
        double fc_mean;
        double fc_stderr;
        CachingFCCalc cache;
        Distrib2FCGetter(double fc_mean, double fc_stderr){
            this.fc_mean = fc_mean;
            this.fc_stderr = fc_stderr;
        }
        abstract AbstractRealDistribution getDistrib(double mean, double se);
        abstract double convertLogFC2StatValue(double log2fc);
        abstract double convertStat2LogFC(double stat);
        public double getProbAtFC(double log2fc){
            double val = convertLogFC2StatValue(log2fc);
            return getDistrib(fc_mean, fc_stderr).cumulativeProbability(val);
        }
        public double getFCAtProb(double prob){
            AbstractRealDistribution d = getDistrib(fc_mean, fc_stderr);
            return convertStat2LogFC(d.inverseCumulativeProbability(prob));
        }
    }

    /**
     * Here fc_mean holds the log2 fold change and fc_stderr holds the signal. Beta(signal*2^fc,
     * signal) has mean 2^fc/(1+2^fc), which equals convertLogFC2StatValue(fc); for fc 1 and signal
     * 10, Beta(20, 10) is centred on 2/3.
     */
    public static class BGetter extends Distrib2FCGetter{
        public BGetter(double m, double e){
            super(m, e);
        }

        @Override
        AbstractRealDistribution getDistrib(double fc, double signal){
            return new BetaDistribution(signal*Math.pow(2,fc), signal);
        }

        @Override
        public double convertLogFC2StatValue(double log2fc) {
            double bval = Math.pow(2, log2fc);
            return bval/(1+bval);
        }
        public double convertStat2LogFC(double stat){
            // Undoes the map above: for stat 2/3, 1/stat-1 is 0.5 and the result is 1. The stat
            // must lie strictly between 0 and 1.
            return -NumUtils.logN(1.0/stat-1, 2);
        }

    }
    /**
     * Normal distribution on the log2 fold change itself, so both conversions are the identity.
     */
    public static class GaussGetter extends Distrib2FCGetter{
        public GaussGetter(double mean, double sd){
            super(mean, sd);
        }
        AbstractRealDistribution getDistrib(double mean, double sd) {
            return new NormalDistribution(mean, sd);
        }

        @Override
        double convertLogFC2StatValue(double log2fc) {
            return log2fc;
        }

        @Override
        double convertStat2LogFC(double stat) {
            return stat;
        }
    }

    /**
     * Turns each (first, second) parameter pair into a component through the given function and
     * joins the results into one JoinedDistrib.
     */
    public static class TemplateFactory implements JoinDistribFactory{
        Function<UPair<Double>, FCInfoGetter> param2getter;
        public TemplateFactory(Function<UPair<Double>, FCInfoGetter> param2getter){
            this.param2getter = param2getter;
        }
        public JoinedDistrib getDistrib(Vector<UPair<Double>> params){
            return new JoinedDistrib(ObjectGetter.map(params, p->param2getter.apply(p)));
        }
    }
    public static class BetaDistribFactory extends TemplateFactory{
        BetaDistribFactory(){
            super(p->new BGetter(p.getFirst(), p.getSecond()));
        }
    }
    public static class GaussDistribFactory extends TemplateFactory{
        public GaussDistribFactory(){
            super(p->new GaussGetter(p.getFirst(), p.getSecond()));
        }
    }
    /**
     * Mixture of normal components, one per (mean, sd) pair.
     */
    public static class JoinGauss extends JoinedDistrib{
        public JoinGauss(Vector<UPair<Double>> params){
            super(ObjectGetter.map(params, p->new GaussGetter(p.getFirst(), p.getSecond())));
        }
        AbstractRealDistribution getDistrib(UPair<Double> param){
            return new NormalDistribution(param.getFirst(), param.getSecond());
        }
        public double convertLogFC2StatValue(double log2fc) {
            return log2fc;
        }
        public double convertStat2LogFC(double stat){
            return stat;
        }
    }

    /**
     * Beta mixture that also keeps the raw (log2 fc, signal) pairs, so getB can rebuild any
     * component's BetaDistribution.
     */
    public static class JoinedBeta extends JoinedDistrib{
        @Override
        public int getNumJoinedDistribs(){
            return params.size();
        }
        Vector<UPair<Double>> params;
        Vector<UPair<Double>> precalc = new Vector<>();
        public JoinedBeta(Vector<UPair<Double>> params){
            super(ObjectGetter.map(params, p->new BGetter(p.getFirst(), p.getSecond())));
            this.params = params;
        }
        public BetaDistribution getB(int idx){
            return BetaUtils.getB(params.get(idx));
        }

        /**
         * Maps a log2 fold change onto (0,1): 0 gives 0.5, 1 gives 2/3 and -1 gives 1/3, so f and
         * -f lie symmetrically around 0.5.
         */
        public static double getBval(double log2fc){
            double bval = Math.pow(2, log2fc);
            bval = bval/(1+bval);
            return bval;
        }
        // cumulative probability of the beta distribution at the given log2 fold change
        public static double getProbAtFC(double log2fc, BetaDistribution bd){
            double bval = getBval(log2fc);
            return bd.cumulativeProbability(bval);
        }

    }


    public JoinedBeta getJoinedBeta(Vector<UPair<Double>> params){
        return new JoinedBeta(params);
    }

    /**
     * The same parametrisation as BGetter: alpha is second*2^first and beta is second. For
     * example, (1, 10) gives Beta(20, 10).
     */
    public static BetaDistribution getB(UPair<Double> p){
        return new BetaDistribution(p.getSecond()*Math.pow(2,p.getFirst()), p.getSecond());
    }

    /**
     * Tolerance shared by every CachingFCCalc, applied both to probabilities and to fold change
     * widths. It is static and not final, so changing it affects all caches.
     */
    static double P_PREC_RES = 0.01;

    /**
     * Default allowed distance between the fitted and the target p-value in getBetaSignalLevel.
     */
    static final double DEFAULT_BPVAL_PREC = Math.pow(10,-7);


    public static double getBetaSignalLevel(double logfc, double pval){
        return getBetaSignalLevel(logfc, pval, false);
    }

    /**
     * Finds the log2 fold change f at which Beta(currentsig, currentsig) holds cred of its mass
     * between getBval(-f) and getBval(f). Doubling the mass between 0.5 and getBval(f) gives that
     * amount, because both the distribution and getBval are symmetric around 0.5. cred should lie
     * between 0 and 1.
     */
    public static double signal2UnchangedFc(double currentsig, double cred){
        try{
            // thats the binary search
            BetaDistribution bd =new  BetaDistribution(currentsig, currentsig);
            double fc= 1.0;
            Double upper=null;
            double lower=0.0;
            double at0 = JoinedBeta.getProbAtFC(0.0, bd);
            while(true){
                double pval = JoinedBeta.getProbAtFC(fc, bd)-at0;
                pval *= 2;
                // Accepts the fold change once the mass is within 0.0001 of cred.
                if(Math.abs(pval-cred)<0.0001){
                    return fc;
                }
                if(pval>cred){ // up sig
                    upper = fc;
                }else{ // down sig
                    lower = fc;
                }

                // Until a probe overshoots, fc doubles (1, 2, 4, ...); after that, each probe is
                // the midpoint of lower and upper.
                if(upper ==null){
                    fc *= 2.0;
                }else{
                    fc = 0.5*(lower+upper);
                }

            }
        }catch(Exception e){
            // Any failure is rethrown with the signal and cred in the message.
            throw new FRuntimeException("error: %s at s2uf sig: %g cred: %g", e, e.getMessage(), currentsig, cred);
        }
    }

    public static double getBetaSignalLevel(double logfc, double pval, boolean verbose){
        return getBetaSignalLevel(logfc, pval, DEFAULT_BPVAL_PREC, verbose);
    }


    /**
     * Inverse of signal2UnchangedFc: finds the signal s for which Beta(s, s) holds cred of its
     * mass within plus or minus target_logfc. A larger s narrows the distribution and raises that
     * mass, so a mass above cred lowers the upper bound.
     */
    public static double getUnchangedBetaSignalLevel(double cred, double target_logfc){
        double currentsig = 5;
        double fcmatch_prec = 0.0001;

        double minsig=0.0;
        double maxsig= Math.pow(10, 8);
        int iter=0;
        while(true){

            iter++;
            BetaDistribution bd =new  BetaDistribution(currentsig, currentsig);
            double pval = 2.0*(JoinedBeta.getProbAtFC(target_logfc, bd)- JoinedBeta.getProbAtFC(0.0, bd));
            if(Math.abs(pval-cred)<=fcmatch_prec){
                break;
            }
            if(pval>cred){ // upsig
                // up
                maxsig = currentsig;
            }else{ // down
                minsig = currentsig;
            }
            // The first probe is 5. If it overshoots, the next probe is 2.5; otherwise it is about
            // 5e7, the midpoint towards the upper bound 1e8.
            currentsig = 0.5*(minsig+maxsig);
        }
        return currentsig;




    }


    // bisection on the signal level until the beta p-value matches the target
    public static double getBetaSignalLevel(double logfc, double pval, double pval_precision, boolean verbose){
        double minsig=0.0;
        double maxsig= Math.pow(10, 3);
        double prob = Math.pow(2, logfc);
        double currentsig=5;
        double MINSIG = Math.pow(10, -10);

        // Starts above any probability, so the no-change stop cannot fire on the first pass.
        double lastp = 10;
        int iter=0;
        int nup=0, ndn=0;
        while(true){
            // Beta(s, s*2^logfc) has mean 1/(1+2^logfc), so for logfc 1 it is centred on 1/3. Its
            // CDF at 0.5 is the probability of falling below the unchanged point.
            BetaDistribution bd = new BetaDistribution(currentsig, currentsig*prob);
            double bpval = bd.cumulativeProbability(0.5);
            iter++;
            if(Math.abs(bpval-pval)<pval_precision)
                return currentsig;
            // Besides a match within pval_precision, the loop also stops once the signal is below
            // 1e-10 and the p-value has moved less than pval_precision since the previous probe.
            if((currentsig<MINSIG)&&(Math.abs(lastp-bpval)<pval_precision )){
                // no change
                return currentsig;
            }
            lastp = bpval;
            double s = currentsig;

            // cdf(0.5) rises with the signal for a positive logfc and falls for a negative one
            if(bpval>pval ^ logfc<0){
                maxsig = s; // decrease sig
                nup++;
            }else{
                minsig = s;
                ndn++;
            }
            // Bisection within [0, 1000], starting from 5 rather than from the midpoint.
            currentsig = 0.5*(minsig+maxsig);
        }
    }

    /**
     * Same mapping as JoinedBeta.getBval.
     */
    public static double getBval(double log2fc){
        double bval = Math.pow(2, log2fc);
        return bval/(1+bval);
    }
    /**
     * Demo. It plots how Beta(s, s) spreads over log2 fold changes for several signals. It then
     * samples the fold-change error of an unchanged value against the signal and shows both images
     * together.
     */
    public static void main(String[] args){

        PlotCreator pc = new PlotCreator();


        double step=0.05;
        int maxexp = 15;
        int minexp = 4;
        // Signals run from 2^4 to 2^14. Each point is the mass in the window from fc-step to fc,
        // mapped through getBval.
        for(int exp=minexp;exp<maxexp;exp++){
            double signal = Math.pow(2.0, exp);
            BetaDistribution bd = new BetaDistribution(signal, signal);
            Vector<UPair<Double>> line = new Vector<>();
            for(double fc=-1.0;fc<=1.0;fc+=step){
                double p = bd.cumulativeProbability(getBval(fc))-bd.cumulativeProbability(getBval(fc-step));
                line.add(UPair.createU(fc,p));
            }
            pc.line("signal: 2^"+exp, line, pt->pt.getFirst(), pt->pt.getSecond());
        }
        pc.setLabels("log2(FC)", String.format("probability (%2.2f FC window)", step), "topright");
        BufferedImage bim = pc.getImage();


        NormalDistribution nd = new NormalDistribution(7, 1.0);
        Vector<UPair<Double>> s2err = new Vector<>();
        // One million draws: a log2 signal from N(7, 1), dropped if below 1, then a Beta(2^signal,
        // 2^signal) sample converted back to a log2 fold change. The true value is 0, so the
        // result is the error.
        for(int i=0;i<1000000;i++){
            // first take a signal
           double signal = nd.sample();
           if(signal<1) continue;
           double es = Math.pow(2.0,signal);
           BetaDistribution bd = new BetaDistribution(es, es);
           s2err.add(UPair.createU(signal, -NumUtils.logN(1.0/bd.sample() - 1.0, 2)));
        }

        Vector<BufferedImage> betascatters = new Vector<>();
        // Sorted by absolute error; each pass then plots the leading 100, 90, 60 or 50 percent of
        // that order.
        NumUtils.sort(s2err, entry->Math.abs(entry.getSecond()), false);
        for(double perc : ObjectGetter.toVector(new Double[]{1.0, 0.9, 0.6, 0.5})){
            int totake = (int)(perc*s2err.size());
            pc.dens_scatter("", VectorUtils.slice(s2err, 0, totake), pt->pt.getFirst(), pt->pt.getSecond());
            pc.setLabels("log2(signal)", "log2(FC) error", null);
            betascatters.add(pc.getImage());
        }

        ImageUtils.showImage("hmm", ImageUtils.vconcat(bim, ImageUtils.concat(betascatters)));





        pc.destroy();


    }

};
