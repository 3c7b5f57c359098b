package lmu.utils.partialorder;

import java.util.Iterator;

/**
 * A node of a directed graph with its data, its number of incoming edges and its successors.
 */
public interface DigraphNode<A> {
	int getInDegree();

	Iterator<DigraphNode<A>> getOutNodes();

	A getData();
}
