/*
 * Converts a value to a cast target type. Null and values already of the type pass unchanged, and
 * numbers and characters are converted. Anything else throws ClassCastException, which
 * InMemoryExpression.test turns into false. The constructor sends the type through castTo, so
 * primitive types become wrappers.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A cast to a number or character type, which converts numbers as Java
 * does; any other value must already be of the type.
 */
class CastValue
    extends InMemoryValue
{
    private final InMemoryValue _val;
    /**
     * Not final because castTo assigns it.
     */
    private Class _type;

    public CastValue (InMemoryValue val, Class type)
    {
        _val = val;
        castTo (type);
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Object val = _val.evaluate (candidate, orig, pm, params);
        if (val == null || _type.isInstance (val))
            return val;
        if (!(val instanceof Number || val instanceof Character))
            throw new ClassCastException (val.getClass ().getName ());

        Number num = MathOpValue.toNumber (val);
        // A char target keeps the low 16 bits of the int value, so 65 gives 'A' and 65601 (65536 +
        // 65) also gives 'A'.
        if (_type == Character.class)
            return new Character ((char) num.intValue ());
        // Other targets are converted from a BigDecimal form of the number.
        return Sum.convert (Sum.toBigDecimal (num), _type);
    }

    public boolean isVariable ()
    {
        return false;
    }

    /**
     * Primitive types stand for their wrappers.
     */
    public void castTo (Class type)
    {
        // The mapping is needed because isInstance on a primitive class is false for every object,
        // so int.class would never match an Integer value.
        if (type == int.class)
            type = Integer.class;
        else if (type == long.class)
            type = Long.class;
        else if (type == short.class)
            type = Short.class;
        else if (type == byte.class)
            type = Byte.class;
        else if (type == double.class)
            type = Double.class;
        else if (type == float.class)
            type = Float.class;
        else if (type == char.class)
            type = Character.class;
        else if (type == boolean.class)
            type = Boolean.class;
        _type = type;
    }
}
