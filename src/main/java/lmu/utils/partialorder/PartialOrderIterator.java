/*
 * Yields the data of graph nodes in topological order using Kahn's method. The constructor records
 * each node's in-degree and queues the nodes that have none. Each next() takes the head of the
 * queue, lowers the stored in-degree of its out-nodes, and queues any out-node that reaches zero.
 * Nodes on a cycle never reach zero, so they are never returned.
 */
package lmu.utils.partialorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Partial Order
 */
public class PartialOrderIterator<A> implements Iterator<A>{
    
    LinkedList<DigraphNode<A>> zeroList;
    Map<DigraphNode<A>, Integer> inDegrees; 
    
    public PartialOrderIterator(Iterator<DigraphNode<A>> iterator){
        zeroList = new LinkedList<>();
        inDegrees = new HashMap<>();
        while(iterator.hasNext()){
            DigraphNode<A> n = iterator.next();
            int in_degree = n.getInDegree();
            inDegrees.put(n, in_degree);
            if(in_degree!=0) continue;
            zeroList.add(n);
        }
        
    }
        
    @Override
    public boolean hasNext() {
        return !zeroList.isEmpty();
    }

    @Override
    public A next() {
        DigraphNode<A> n = zeroList.removeFirst();
        Iterator<DigraphNode<A>> outNodes = n.getOutNodes();
        while(outNodes.hasNext()){
            DigraphNode<A> out_node = outNodes.next();
            int deg = inDegrees.get(out_node)-1;
            inDegrees.put(out_node, deg);
            // A node is queued only when its last incoming edge has been consumed, so it follows
            // all of its predecessors.
            if(deg!=0)continue;
            zeroList.add(out_node);
        }
        return n.getData();
    }
}
