/*
 * Abstract in-memory value holding the two operand values of a binary math expression; it never
 * counts as a variable and ignores cast requests.
 */
package kodo.query;

/**
 * This is an in-memory value that represents a mathematical expression.
 */
abstract class MathValue
    extends InMemoryValue {

    private final InMemoryValue _val1;
    private final InMemoryValue _val2;

    public MathValue(InMemoryValue val1, InMemoryValue val2) {
        _val1 = val1;
        _val2 = val2;
    }

    public boolean isVariable() {
        return false;
    }

    public InMemoryValue getValue1() {
        return _val1;
    }

    public InMemoryValue getValue2() {
        return _val2;
    }

    public void castTo(Class cls) {}
}
