/*
 * Groups consecutive elements of an iterator into blocks. A block grows until the checker, given
 * the block so far and the next element, says that element starts a new block. One block is always
 * read ahead.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

public class BlockIterator<A> implements Iterator<Vector<A>> {
    PeakableIterator<A> pit=null;
    Vector<A> nextRecord=null;
    BlockEndChecker<A> checker;
    public interface BlockEndChecker<A>{
        boolean check(Vector<A> curr, A next);
    }
    public BlockIterator(Iterator<A> iterator, BlockEndChecker<A> checker){
        this.checker = checker;
        pit = new PeakableIterator<>(iterator);
        readNext();

    }
    /**
     * Each block holds at least one element. At the end, the buffer becomes null, and next then
     * returns null.
     */
    void readNext(){
        nextRecord=null;
        if(!pit.hasNext())
            return;
        nextRecord = new Vector<>();
        if(pit.hasNext()){
            nextRecord.add(pit.next());
        }
        while(pit.hasNext() && !checker.check(nextRecord, pit.peak())){
            nextRecord.add(pit.next());
        }
    }


    static class GeneRecord{
        String gid;
        GeneRecord(String segmStr){

        }
        public String getId(){
            return gid;
        }

    }

    @Override
    public Vector<A> next() {
        Vector<A> curr = nextRecord;
        readNext();
        return curr;
    }

    @Override
    public boolean hasNext() {
        return nextRecord!=null;
    }
}
