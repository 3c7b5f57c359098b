/*
 * Keeps doubles in sorted order by inserting each one at the index VectorUtils.binarySearch
 * returns; removal locates elements with the same search.
 */
package lmu.utils;

import java.util.Vector;

public class SortedVector{

    Vector<Double> values=new Vector<Double>();

    public SortedVector(){}


    public void add(Double d) {
       Pair<Boolean,Integer> pos=VectorUtils.binarySearch(values, d);
        values.insertElementAt(d, pos.getSecond());
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.clear();
    }

    /**
     * Returns the backing vector itself, so edits to it change this object and must keep the
     * order.
     */
    public Vector<Double> getValues() {
        return values;
    }

    public double at(int idx){
        return values.get(idx);
    }

    public void remove(double d) {
        Pair<Boolean,Integer> pos=VectorUtils.binarySearch(values, d);
        // Removes one element only when the search reports a match; otherwise nothing changes.
        if(!pos.getFirst()) return;
        values.removeElementAt(pos.getSecond());

    }

}
