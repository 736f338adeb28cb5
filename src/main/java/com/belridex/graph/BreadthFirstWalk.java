package com.belridex.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Walks every node of a graph breadth first, telling its visitors of each
 * node seen, node visited and edge followed. Each node not yet reached
 * starts a new walk, in the graph's node order.
 */
public class BreadthFirstWalk
{
    private final Graph _graph;
    private final List _visitors = new ArrayList ();

    public BreadthFirstWalk (Graph graph)
    {
        _graph = graph;
    }

    public void addGraphVisitor (GraphVisitor visitor)
    {
        _visitors.add (visitor);
    }

    public void walk ()
    {
        // A new seen set on each call, so a second walk reports every node again.
        Set seen = new HashSet ();
        LinkedList queue = new LinkedList ();
        for (Iterator roots = _graph.getNodes ().iterator (); roots.hasNext ();)
        {
            // A root already reached from an earlier root is turned away by see, so the queue
            // stays empty and it starts no new walk.
            see (roots.next (), seen, queue);
            while (!queue.isEmpty ())
            {
                // nodeVisited comes when a node leaves the queue, after its nodeSeen when it
                // joined.
                Object node = queue.removeFirst ();
                for (Iterator i = _visitors.iterator (); i.hasNext ();)
                    ((GraphVisitor) i.next ()).nodeVisited (node);
                for (Iterator e = _graph.getEdgesFrom (node).iterator ();
                    e.hasNext ();)
                {
                    Edge edge = (Edge) e.next ();
                    for (Iterator i = _visitors.iterator (); i.hasNext ();)
                        ((GraphVisitor) i.next ()).edgeVisited (edge);
                    // Edges to nodes already seen are still reported, but those nodes are not
                    // queued again. A loop returns the node itself, which is already seen.
                    see (edge.getOther (node), seen, queue);
                }
            }
        }
    }

    /**
     * Queue the node and tell the visitors, unless it was seen before.
     */
    private void see (Object node, Set seen, LinkedList queue)
    {
        // Set.add returns false for a node already present, so each node is queued and reported
        // seen at most once per walk.
        if (!seen.add (node))
            return;
        queue.add (node);
        for (Iterator i = _visitors.iterator (); i.hasNext ();)
            ((GraphVisitor) i.next ()).nodeSeen (node);
    }
}
