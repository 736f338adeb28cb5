/*
 * Adds a second source and target object to a graph edge; the three-argument constructor leaves
 * both null, which ClassRenderer reads as no field anchor, so it falls back to the box's
 * top-centre point.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;

/**
 * An edge that includes additional field information about the
 * source and target nodes.
 *
 */
public class DoubleEdge extends Edge {

    private Object _secondFrom;
    private Object _secondTo;

    public DoubleEdge(Object from, Object to, boolean directed) {
        super(from, to, directed);
    }

    public DoubleEdge(Object from, Object to, Object secondFrom,
        Object secondTo, boolean directed) {
        super(from, to, directed);
        _secondFrom = secondFrom;
        _secondTo = secondTo;
    }

    public Object getSecondFrom() {
        return _secondFrom;
    }

    public Object getSecondTo() {
        return _secondTo;
    }
}
