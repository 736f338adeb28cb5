package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

import java.util.Random;

/**
 * Makes random graphs of <code>Integer</code> nodes, as demo data for
 * {@link GraphComponent}.
 */
public class RandomGraph
{
    private static final Random _random = new Random ();

    /**
     * Return a connected graph of 5 to 14 nodes: each node after the first
     * joins an earlier one, and a few more edges join random pairs.
     */
    public static Graph random ()
    {
        // nextInt (10) gives 0 to 9, so the size is 5 to 14.
        int size = 5 + _random.nextInt (10);
        Graph graph = new Graph ();
        for (int i = 0; i < size; i++)
            graph.addNode (new Integer (i));
        // nextInt (i) picks a node below i, which is already placed, so every node links back to
        // node 0.
        for (int i = 1; i < size; i++)
            graph.addEdge (new Edge (new Integer (i),
                new Integer (_random.nextInt (i)), _random.nextBoolean ()));
        // size / 3 extra edges, e.g. 4 for 14 nodes; a pair may be the same node twice.
        for (int i = size / 3; i > 0; i--)
            graph.addEdge (new Edge (new Integer (_random.nextInt (size)),
                new Integer (_random.nextInt (size)), true));
        return graph;
    }
}
