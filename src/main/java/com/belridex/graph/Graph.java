package com.belridex.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph of arbitrary node objects joined by {@link Edge}s. Nodes keep
 * the order in which they were added; parallel edges are kept.
 */
public class Graph
{
    /**
     * Maps each node to the list of edges leaving it; an undirected edge
     * leaves both of its ends.
     */
    private final Map _nodes = new LinkedHashMap ();
    /**
     * Every edge in the order it was added, parallel edges included. The per-node lists hold these
     * same Edge objects.
     */
    private final List _edges = new ArrayList ();

    /**
     * Add a node; adding a node already present does nothing.
     */
    public void addNode (Object node)
    {
        if (!_nodes.containsKey (node))
            _nodes.put (node, new ArrayList ());
    }

    /**
     * Add an edge, and its ends as nodes if they are not yet present.
     */
    public void addEdge (Edge edge)
    {
        _edges.add (edge);
        // The from end is added first, so a new edge's ends join the node order from before to.
        edgesOf (edge.getFrom ()).add (edge);
        // The to end becomes a node even for a directed edge, which is not listed under it.
        List to = edgesOf (edge.getTo ());
        // A loop is listed only once under its node, so a walk follows it once.
        if (!edge.isDirected () && !edge.getTo ().equals (edge.getFrom ()))
            to.add (edge);
    }

    private List edgesOf (Object node)
    {
        addNode (node);
        return (List) _nodes.get (node);
    }

    public Collection getNodes ()
    {
        // A read-only live view: nodes added later show through it.
        return Collections.unmodifiableSet (_nodes.keySet ());
    }

    public Collection getEdges ()
    {
        return Collections.unmodifiableList (_edges);
    }

    /**
     * Return the edges leaving <code>node</code>: its directed edges that
     * start there and its undirected edges from either end.
     */
    public Collection getEdgesFrom (Object node)
    {
        List edges = (List) _nodes.get (node);
        // A node never added has no edges; this is not an error.
        if (edges == null)
            return Collections.EMPTY_LIST;
        return Collections.unmodifiableList (edges);
    }
}
