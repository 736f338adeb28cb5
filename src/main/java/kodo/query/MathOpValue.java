/*
 * Evaluates both operands and combines them by _op. With ADD and a String on either side it
 * concatenates, and a null operand prints as "null". Otherwise both become Numbers: a Double or
 * Float on either side gives Double arithmetic, and anything else is worked exactly as BigDecimal
 * through Sum.toBigDecimal.
 */
package kodo.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * An arithmetic operation. Floating operands give a Double; others are
 * worked exactly as BigDecimal, with whole-number division between whole
 * numbers. <code>+</code> with a string operand concatenates.
 */
class MathOpValue
    extends MathValue
{
    public static final int ADD = 0;
    public static final int SUBTRACT = 1;
    public static final int MULTIPLY = 2;
    public static final int DIVIDE = 3;
    public static final int MOD = 4;

    private final int _op;

    public MathOpValue (InMemoryValue val1, InMemoryValue val2, int op)
    {
        super (val1, val2);
        _op = op;
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Object o1 = getValue1 ().evaluate (candidate, orig, pm, params);
        Object o2 = getValue2 ().evaluate (candidate, orig, pm, params);
        // Example: "a" plus a null operand gives "anull".
        if (_op == ADD && (o1 instanceof String || o2 instanceof String))
            return String.valueOf (o1) + String.valueOf (o2);

        Number n1 = toNumber (o1);
        Number n2 = toNumber (o2);
        // Example: Integer 7 divided by Float 2.0 gives Double 3.5.
        if (isFloating (n1) || isFloating (n2))
        {
            double d1 = n1.doubleValue ();
            double d2 = n2.doubleValue ();
            switch (_op)
            {
                case ADD:
                    return new Double (d1 + d2);
                case SUBTRACT:
                    return new Double (d1 - d2);
                case MULTIPLY:
                    return new Double (d1 * d2);
                case DIVIDE:
                    return new Double (d1 / d2);
                default:
                    // The default branch covers MOD and any other op code.
                    return new Double (d1 % d2);
            }
        }

        BigDecimal b1 = Sum.toBigDecimal (n1);
        BigDecimal b2 = Sum.toBigDecimal (n2);
        switch (_op)
        {
            case ADD:
                return b1.add (b2);
            case SUBTRACT:
                return b1.subtract (b2);
            case MULTIPLY:
                return b1.multiply (b2);
            case DIVIDE:
                // Example: Integer 7 divided by Integer 2 gives 3; BigDecimal 7.0 (scale 1)
                // divided by 2 gives 3.5 at DECIMAL128 precision. A zero divisor throws
                // ArithmeticException in both branches.
                if (isWhole (n1) && isWhole (n2))
                    return b1.divideToIntegralValue (b2);
                return b1.divide (b2, MathContext.DECIMAL128);
            default:
                return b1.remainder (b2);
        }
    }

    /**
     * The value as a number: characters count by their code; null throws
     * NullPointerException and other types ClassCastException.
     */
    static Number toNumber (Object val)
    {
        if (val instanceof Character)
            return new Integer (((Character) val).charValue ());
        if (val == null)
            throw new NullPointerException ();
        return (Number) val;
    }

    static boolean isFloating (Number num)
    {
        return num instanceof Double || num instanceof Float;
    }

    private static boolean isWhole (Number num)
    {
        if (num instanceof BigDecimal)
            return ((BigDecimal) num).scale () <= 0;
        // Every non-floating type, such as Integer, Long or BigInteger, counts as whole.
        return num instanceof BigInteger || !isFloating (num);
    }
}
