package kodo.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;

import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate function: the sum of its numeric argument values, or null when
 * there are none. Integral values sum to a Long, floating ones to a Double;
 * big numbers keep their type.
 */
public class Sum
    implements AggregateListener
{
    /**
     * The tag ("sum").
     */
    public static final String TAG = "sum";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArgument ()
    {
        return true;
    }

    /**
     * The arguments must be non-null Numbers; any other element fails on the cast in sum.
     */
    public Object evaluate (Collection args, Collection candidates,
        KodoPersistenceManager pm)
    {
        // This check also keeps the next call from reading the first element of an empty
        // collection.
        if (args.isEmpty ())
            return null;
        // The first argument's class sets the result type. Integer, Short, Byte and Long all widen
        // to Long, so two Integers of 2147483647 sum to the Long 4294967294 instead of wrapping.
        Class type = args.iterator ().next ().getClass ();
        if (type == Float.class)
            type = Double.class;
        else if (type != Double.class && type != BigDecimal.class
            && type != BigInteger.class)
            type = Long.class;
        return convert (sum (args), type);
    }

    /**
     * The exact sum of the given numbers.
     */
    static BigDecimal sum (Collection args)
    {
        // The sum is kept exact, and rounding happens only once, in convert.
        BigDecimal sum = BigDecimal.valueOf (0);
        for (Iterator itr = args.iterator (); itr.hasNext ();)
            sum = sum.add (toBigDecimal ((Number) itr.next ()));
        return sum;
    }

    /**
     * The given number as a BigDecimal.
     */
    static BigDecimal toBigDecimal (Number num)
    {
        if (num instanceof BigDecimal)
            return (BigDecimal) num;
        if (num instanceof BigInteger)
            return new BigDecimal ((BigInteger) num);
        // Going through toString keeps the printed value, so 0.1 adds as exactly 0.1 rather than
        // as its binary expansion.
        if (num instanceof Double || num instanceof Float)
            return new BigDecimal (num.toString ());
        return BigDecimal.valueOf (num.longValue ());
    }

    /**
     * Convert the given value to the given number type.
     */
    static Object convert (BigDecimal val, Class type)
    {
        // The narrowing conversions drop any fraction and keep only the low-order bits on
        // overflow.
        if (type == Double.class)
            return new Double (val.doubleValue ());
        if (type == Float.class)
            return new Float (val.floatValue ());
        if (type == Long.class)
            return new Long (val.longValue ());
        if (type == Integer.class)
            return new Integer (val.intValue ());
        if (type == Short.class)
            return new Short (val.shortValue ());
        if (type == Byte.class)
            return new Byte (val.byteValue ());
        if (type == BigInteger.class)
            return val.toBigInteger ();
        return val;
    }
}
