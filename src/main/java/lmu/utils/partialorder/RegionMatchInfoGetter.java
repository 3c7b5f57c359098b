/*
 * Queries on region matches between two source objects: a node's position in the iteration order,
 * and the matched and unmatched region pairs.
 */
package lmu.utils.partialorder;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

public interface RegionMatchInfoGetter<A>{

    /**
     * order of i in sequence
     */
    public int getOrder(HashSet<Pair<A,Integer>> i);

    public Vector<UPair<Region1D>> getUnMatchedRegions(A o_1, A o_2);

    public Vector<UPair<Region1D>> getMatchedRegions(A o_1, A o_2);
    
}
