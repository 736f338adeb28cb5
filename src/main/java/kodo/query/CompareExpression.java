package kodo.query;

import java.math.BigDecimal;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.runtime.KodoPersistenceManager;

/**
 * A comparison of two values: numbers compare by value whatever their
 * types, persistent objects by identity, and an ordering test with a null
 * side is false.
 */
public class CompareExpression
    extends InMemoryExpression
{
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LESS = 2;
    public static final int GREATER = 3;
    public static final int LESS_EQUAL = 4;
    public static final int GREATER_EQUAL = 5;

    private final InMemoryValue _val1;
    private final InMemoryValue _val2;
    private final int _op;

    public CompareExpression (InMemoryValue val1, InMemoryValue val2, int op)
    {
        _val1 = val1;
        _val2 = val2;
        _op = op;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Object o1 = _val1.evaluate (candidate, orig, pm, params);
        Object o2 = _val2.evaluate (candidate, orig, pm, params);
        if (_op == EQUAL)
            return equal (o1, o2);
        if (_op == NOT_EQUAL)
            return !equal (o1, o2);
        // An ordering test with a null side is false, and so is its opposite. For a null a, both a
        // < b and a >= b are false.
        if (o1 == null || o2 == null)
            return false;

        int cmp = compare (o1, o2);
        switch (_op)
        {
            case LESS:
                return cmp < 0;
            case GREATER:
                return cmp > 0;
            case LESS_EQUAL:
                return cmp <= 0;
            // GREATER_EQUAL, and any other operator code, ends up here.
            default:
                return cmp >= 0;
        }
    }

    /**
     * JDOQL equality of two values.
     */
    public static boolean equal (Object o1, Object o2)
    {
        // The same reference is equal, including two nulls.
        if (o1 == o2)
            return true;
        if (o1 == null || o2 == null)
            return false;
        // Numbers are equal by value across types, so Integer 1 equals Long 1.
        if (isNumeric (o1, o2))
            return compare (o1, o2) == 0;
        if (o1 instanceof PersistenceCapable
            && o2 instanceof PersistenceCapable)
        {
            // Two persistent objects are equal only when the first has an object id that equals
            // the second's. An instance without an id equals no other instance.
            Object oid = JDOHelper.getObjectId (o1);
            return oid != null && oid.equals (JDOHelper.getObjectId (o2));
        }
        return o1.equals (o2);
    }

    /**
     * JDOQL ordering of two non-null values; throws ClassCastException
     * when they cannot be ordered.
     */
    public static int compare (Object o1, Object o2)
    {
        if (!isNumeric (o1, o2))
            return ((Comparable) o1).compareTo (o2);

        Number n1 = MathOpValue.toNumber (o1);
        Number n2 = MathOpValue.toNumber (o2);
        // With a floating side the comparison is made in double. Otherwise it is exact in
        // BigDecimal, where 2 and 2.00 compare equal.
        if (MathOpValue.isFloating (n1) || MathOpValue.isFloating (n2))
            return Double.compare (n1.doubleValue (), n2.doubleValue ());
        BigDecimal b1 = Sum.toBigDecimal (n1);
        return b1.compareTo (Sum.toBigDecimal (n2));
    }

    /**
     * Whether the two values compare as numbers: one is a number and the
     * other a number or a character.
     */
    private static boolean isNumeric (Object o1, Object o2)
    {
        // Two Characters on their own are not numeric and compare as Characters.
        return (o1 instanceof Number || o2 instanceof Number)
            && (o1 instanceof Number || o1 instanceof Character)
            && (o2 instanceof Number || o2 instanceof Character);
    }
}
