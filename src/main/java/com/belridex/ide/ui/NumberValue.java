package com.belridex.ide.ui;

/**
 * An int with a display label. It shows as its label and equals any
 * other NumberValue of the same int.
 */
public class NumberValue
    extends Number
{
    private final String _label;
    private final int _value;

    public NumberValue (String label, int value)
    {
        _label = label;
        _value = value;
    }

    public int intValue ()
    {
        return _value;
    }

    public long longValue ()
    {
        return _value;
    }

    public float floatValue ()
    {
        return _value;
    }

    public double doubleValue ()
    {
        return _value;
    }

    public String toString ()
    {
        return _label;
    }

    public boolean equals (Object o)
    {
        // The label is ignored, so a probe with a null label matches the item that holds the same
        // int.
        return o instanceof NumberValue && ((NumberValue) o)._value == _value;
    }

    public int hashCode ()
    {
        // Agrees with equals: equal ints give equal hashes.
        return _value;
    }
}
