package com.belridex.graph;

/**
 * An edge between two nodes of a {@link Graph}, directed or not. Its type
 * is set by analyses: 1 tree, 2 back, 3 forward or cross.
 */
public class Edge
{
    private final Object _from;
    private final Object _to;
    private final boolean _directed;
    /**
     * 0 until an analysis sets a type.
     */
    private int _type = 0;

    public Edge (Object from, Object to, boolean directed)
    {
        _from = from;
        _to = to;
        _directed = directed;
    }

    public Object getFrom ()
    {
        return _from;
    }

    public Object getTo ()
    {
        return _to;
    }

    public boolean isDirected ()
    {
        return _directed;
    }

    /**
     * Return the end of this edge that is not <code>node</code>; for a
     * loop, the node itself.
     */
    public Object getOther (Object node)
    {
        // Identity is tested first, then equals. Any node that is not the from end, even one on
        // neither end, gets the from end back.
        return (node == _from || (node != null && node.equals (_from)))
            ? _to : _from;
    }

    public int getType ()
    {
        return _type;
    }

    public void setType (int type)
    {
        _type = type;
    }
}
