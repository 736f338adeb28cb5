package kodo.query;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate function: the mean of its numeric argument values, in the type
 * of those values, or null when there are none.
 */
public class Average
    implements AggregateListener
{
    /**
     * The tag ("avg").
     */
    public static final String TAG = "avg";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArgument ()
    {
        return true;
    }

    public Object evaluate (Collection args, Collection candidates,
        KodoPersistenceManager pm)
    {
        // No values gives null rather than a division by zero.
        if (args.isEmpty ())
            return null;
        // The mean is computed in BigDecimal with 34-digit precision. It is then converted to the
        // class of the first argument value, so mixed types take that one's type.
        return Sum.convert (Sum.sum (args).divide (BigDecimal.valueOf
            (args.size ()), MathContext.DECIMAL128), args.iterator ().next ().
            getClass ());
    }
}
