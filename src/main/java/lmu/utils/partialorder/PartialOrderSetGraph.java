/*
 * Holds mappings between regions of source objects and turns them into match information for each
 * pair of objects. addMapping records the links in region_mappings. BasicRegionMatchInfoGetter
 * reads those links, the objects list and the nodes of the subclass's graph iterator when it is
 * built. It keeps one sorted list of region pairs for each pair of objects. getMatchedRegions
 * merges each list into chains, and getUnMatchedRegions returns the gaps between those chains.
 */
package lmu.utils.partialorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

/**
 * Partial Order Set
 */
public abstract class PartialOrderSetGraph<E>{
    
    /**
     * Maps a region to the set of regions it is linked to. addMapping fills it, and the
     * BasicRegionMatchInfoGetter constructor reads it once.
     */
    protected HashMap< ARegion<E> , HashSet<ARegion<E>> > region_mappings;
    /**
     * Source objects whose pairs get a list in BasicRegionMatchInfoGetter. The list must be filled
     * before a getter is built, because the getter looks up each mapped pair's list without a null
     * check.
     */
    protected List<E> objects;
    
    public PartialOrderSetGraph(){
        region_mappings = new HashMap<>();
        objects = new ArrayList<>();
    }
     
    /**
     * Creates the target set the first time a key is seen. A link is stored under obj1 only, but
     * the getter files it under the pair of both owners.
     */
    void addMapping(ARegion<E> obj1, ARegion<E> obj2){
        HashSet<ARegion<E>> mapped = region_mappings.get(obj1);
        if(mapped==null)region_mappings.put(obj1, mapped = new HashSet<>());
        mapped.add(obj2);
    }

    /**
     * checks if obj_A at point pos_A is "matching" (to a given extent) with obj_B at pos_B
     * 
     * @param obj_A
     * @param obj_B
     * @param pos_A
     * @param pos_B
     * @return 
     */
    public abstract boolean match(E obj_A, int pos_A, E obj_B, int pos_B);
    
    /**
     * decides whether obj_A[a1:b1] is a subset of obj_B[a2:b2]
     * @param obj_A
     * @param A
     * @param obj_B
     * @param B
     * @return true iff obj_A[A] and obj_B[B] is a match
     */
    public abstract boolean match(E obj_A, Region1D A, E obj_B, Region1D B);
    
    public abstract void addRegionSource(E source, int length);
    
    /**
     * all region slice sources
     * @return 
     */
    public abstract Collection<E> getRegionSources();
    
    public abstract int getNumRegionSources();
    
    /**
     * @see RegionMatchInfoGetter
     */    
    public abstract RegionMatchInfoGetter<E> getRegionMatchInfo(boolean include_subset_mappings);
    
    /**
     * a collection of collection of segments 
     * @return 
     */
    public abstract Iterator<HashSet<Pair<E,Integer>>> getGraphIterator();
    
    /**
     * i.e. all points in range [0..getLastMatchPoint(e)] have at least one 
     * mapped segment
     * @param e
     * @return 
     */
    protected abstract int getLastMatchedPoint(E e);

    
    /**
     * Built once from the current mappings and graph. Regions added afterwards are not reflected.
     */
    public class BasicRegionMatchInfoGetter 
    implements RegionMatchInfoGetter<E>{
        /**
         * For each pair of objects, the region pairs that match, sorted at the end of the
         * constructor.
         */
        HashMap<UPair<E>, Vector<UPair<ARegion<E>>>> ids2mapped_regions;
        /**
         * Graph nodes in the order the iterator produced them. getOrder returns a node's index
         * here, or -1 if the node was never seen.
         */
        Vector<HashSet<Pair<E,Integer>>> onodes = new Vector<>();

        @Override
        public int getOrder(HashSet<Pair<E, Integer>> node){
            return onodes.indexOf(node);
        }
        
        public BasicRegionMatchInfoGetter(){
            ids2mapped_regions = new HashMap<>();
            
            // init
            for(int i = 0;i<objects.size();i++){
                // Visits both (i, j) and (j, i) and stores a fresh empty list each time under the
                // key createU builds.
                for(int j = 0;j<objects.size();j++){
                    if(i==j) continue;
                    UPair<E> pair = UPair.createU(objects.get(i), objects.get(j));
                    ids2mapped_regions.put(pair, new Vector<>());
                }
            }
            
            // Files every stored link under the pair of objects that own its two regions.
            for(Map.Entry<ARegion<E>, HashSet< ARegion<E> >> region_pair : 
                    region_mappings.entrySet()){
                ARegion<E> region_A = region_pair.getKey();
                for(ARegion<E> region_B : region_pair.getValue()){
                    ids2mapped_regions.get(UPair.createU(
                            region_A.get0(), region_B.get0()))
                        .add(UPair.createU(region_A, region_B));
                }
            }
            
            // Each node is a set of (object, position) entries. Each pair of distinct entries adds
            // a region pair once per direction, and the node is also recorded in onodes for
            // getOrder.
            Iterator<HashSet<Pair<E, Integer>>> giterator = getGraphIterator();
            while(giterator.hasNext()){
                HashSet<Pair<E, Integer>> ss = giterator.next();
                
                onodes.add(ss);
                Vector<Pair<E, Integer>> current = ObjectGetter.toVector(ss);
                for(int i = 0;i<current.size();i++){

                    Pair<E, Integer> pair1 = current.get(i);

                    for(int j = 0;j<current.size();j++){

                        if(i==j) continue;
                        
                        Pair<E, Integer> pair2 = current.get(j);
                        ids2mapped_regions.get(UPair.createU(
                                pair1.getFirst(), 
                                pair2.getFirst()))
                            .add(UPair.createU(
                                new ARegion<>(pair1), 
                                new ARegion<>(pair2)
                            ));
                    }
                }
            }

            // sort by start of first region, then by descending end of second region
            for(Vector<UPair<ARegion<E>>> p : ids2mapped_regions.values()){
                if(p.size()==0)continue;
                // Subtraction compares the positions. For example, starts 3 and 5 put the 3 first;
                // with equal starts, second ends 10 and 7 put the 10 first.
                Collections.sort(p, (e1,e2)->{
                    int cmp = e1.getFirst().get1()
                            -e2.getFirst().get1();
                    if(cmp!=0) return cmp;
                    return e2.getSecond().get2()
                          -e1.getSecond().get2();
                });
            }
        }
        

        /**
         * Returns every stored region pair as Region1D boxes, unmerged and in sorted order.
         */
        public Vector<UPair<Region1D>> getMatchedBoxes(E r1, E r2){
            return ObjectGetter.map(
                    ids2mapped_regions.get(UPair.createU(r1, r2)), 
                    e -> UPair.<Region1D>createU(
                            e.getFirst().toRegion(), 
                            e.getSecond().toRegion()
                    )
            );
        }



        /**
         * The gaps between merged chains, on both sides at once. Example: one chain [2..4]/[5..8]
         * with LM1=10 and LM2=12 gives the gaps [0..1]/[0..4] and then [5..9]/[9..11].
         */
        @Override
        public Vector<UPair<Region1D>> getUnMatchedRegions(E o_1, E o_2) {
            int last1 = 0;
            int last2 = 0;
            
            int LM1 = getLastMatchedPoint(o_1);
            int LM2 = getLastMatchedPoint(o_2);

            Vector<UPair<Region1D>> vec = new Vector<>();
            
            Vector<UPair<Region1D>> matched = getMatchedRegions(o_1, o_2);
            // A zero-width end marker at the last matched points, so the gap after the final chain
            // is also emitted.
            matched.add(UPair.createU(
                    new Region1D<>(LM1, LM1), 
                    new Region1D<>(LM2, LM2)
            ));

            for(UPair<Region1D> p : matched){
                int a = p.getFirst().getX1()-1;
                int b = p.getSecond().getX1()-1;
                
                // A gap is kept only when it is non-empty on both sides.
                if(a-last1>=0&&b-last2>=0)
                vec.add(UPair.createU(
                        new Region1D<>(last1, a), 
                        new Region1D<>(last2, b)
                ));
                
                last1 = p.getFirst().getX2()+1;
                last2 = p.getSecond().getX2()+1;
            }
            return vec;  
        }
        
        
        /**
         * Walks the sorted list and merges entries into chains. A new chain starts only when both
         * regions begin after the current chain's ends. Otherwise the entry only pushes those ends
         * out. Example: [0..5]/[0..5] and then [3..8]/[4..9] merge to [0..8]/[0..9].
         */
        @Override
        public Vector<UPair<Region1D>> getMatchedRegions(E o_1, E o_2) {
            Vector<UPair<Region1D>> vec = new Vector<>();
            UPair<Region1D> pos = null;
            Vector<UPair<ARegion<E>>> c = ids2mapped_regions.get(UPair.createU(o_1, o_2));
            // A pair with no stored list yields no matches.
            if(c==null) return vec;
            for(UPair<ARegion<E>> e : c){
                if(pos==null){
                    pos = UPair.createU(
                            e.getFirst().toRegion(), 
                            e.getSecond().toRegion());
                    vec.add(pos);
                    continue;
                }

                if(e.getFirst().get1()>pos.getFirst().getX2()&&
                   e.getSecond().get1()>pos.getSecond().getX2()){
                    pos = UPair.createU(
                            e.getFirst().toRegion(), 
                            e.getSecond().toRegion()
                    );
                    vec.add(pos);
                    continue;
                }
                // pos is the object already in vec, so widening it changes the returned chain in
                // place.
                pos.getFirst().setX2(Math.max(e.getFirst().get2(),pos.getFirst().getX2()));
                pos.getSecond().setX2(Math.max(e.getSecond().get2(),pos.getSecond().getX2()));
            }
            return vec;
        }
    }

}
