/*
 * Extends DoubleEdge with a fixed label string that is set at construction and read through
 * getConstant; both constructors pass the endpoints and direction straight to DoubleEdge, and the
 * shorter one leaves the second source and target null.
 */
package kodo.jdbc.ide.meta.visual;

/**
 * Edge for connecting components with labels to indicate a constant
 * value.
 *
 */
public class ConstantEdge extends DoubleEdge {

    private final String _constant;

    public ConstantEdge(Object from, Object to, boolean directed,
        String constant) {
        super(from, to, directed);
        _constant = constant;
    }

    public ConstantEdge(Object from, Object to, Object secondFrom,
        Object secondTo, boolean directed, String constant) {
        super(from, to, secondFrom, secondTo, directed);
        _constant = constant;
    }

    public String getConstant() {
        return _constant;
    }
}
