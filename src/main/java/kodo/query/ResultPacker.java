/*
 * Turns one row into the shape asked for by _cls. pack reads each column once into an array, then
 * picks a shape: the bare value or an Object[] by default, one column converted directly, a Map
 * keyed by alias, or a bean filled by alias. Bean setters are resolved on the first bean row and
 * cached in _setters by alias index, so each packer is tied to one alias list and one class.
 * Failures surface as UserException.
 */
package kodo.query;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Packs one row of result values into the query's result class: the value
 * itself, an Object[], a Map keyed by alias, or a bean filled by alias.
 */
public class ResultPacker
{
    private static final Localizer _loc = Localizer.forPackage
        (ResultPacker.class);

    private final String[] _aliases;
    private final Class _cls;
    /**
     * Null until the first bean row; entry i serves _aliases[i].
     */
    private Member[] _setters = null;

    /**
     * Pack rows of the given aliased values into <code>resultClass</code>
     * (null for the default: the value, or Object[] for several).
     */
    public ResultPacker (String[] aliases, Class resultClass)
    {
        _aliases = aliases;
        _cls = resultClass;
    }

    /**
     * Pack the next row; each column of the row is read once.
     */
    public Object pack (Result row)
    {
        Object[] vals = new Object[_aliases.length];
        for (int i = 0; i < vals.length; i++)
            vals[i] = row.get (i);

        if (_cls == null || _cls == Object[].class)
            return (_cls == null && vals.length == 1) ? vals[0] : vals;
        // Example: one column holding Long 5 with class Integer counts as simple, so it is
        // converted to Integer 5 instead of filling a bean.
        if (vals.length == 1 && (vals[0] == null
            || _cls.isInstance (vals[0]) || isSimple (_cls)))
            return convert (vals[0], _cls);
        if (Map.class.isAssignableFrom (_cls))
        {
            // A Map interface yields a HashMap; a concrete map class needs a no-arg constructor.
            Map map = (Map) newInstance (_cls.isInterface ()
                ? HashMap.class : _cls);
            for (int i = 0; i < vals.length; i++)
                map.put (_aliases[i], vals[i]);
            return map;
        }

        Object bean = newInstance (_cls);
        if (_setters == null)
            _setters = findSetters ();
        for (int i = 0; i < vals.length; i++)
        {
            try
            {
                if (_setters[i] instanceof Field)
                {
                    Field f = (Field) _setters[i];
                    f.set (bean, convert (vals[i], f.getType ()));
                }
                else if (((Method) _setters[i]).getParameterTypes ().length
                    == 2)
                    ((Method) _setters[i]).invoke (bean,
                        new Object[]{ _aliases[i], vals[i] });
                else
                    ((Method) _setters[i]).invoke (bean, new Object[]{
                        convert (vals[i], ((Method) _setters[i]).
                        getParameterTypes ()[0]) });
            }
            catch (UserException ue)
            {
                // Rethrown as is, so a conversion failure keeps its own message instead of being
                // wrapped.
                throw ue;
            }
            catch (Exception e)
            {
                // Reflection failures, such as an exception thrown by the setter, are wrapped with
                // the alias and class name.
                throw new UserException (_loc.get ("result-set-failed",
                    _aliases[i], _cls.getName ()), e);
            }
        }
        return bean;
    }

    /**
     * For each alias, the setter, the public field or the
     * <code>put (Object, Object)</code> method that takes it.
     */
    private Member[] findSetters ()
    {
        Member[] setters = new Member[_aliases.length];
        Method[] meths = _cls.getMethods ();
        Method put = null;
        // If several two-argument put methods exist, the last one found in getMethods order is
        // kept.
        for (int i = 0; i < meths.length; i++)
            if (meths[i].getName ().equals ("put")
                && meths[i].getParameterTypes ().length == 2)
                put = meths[i];

        for (int i = 0; i < _aliases.length; i++)
        {
            // Example: alias "price" gives "setPrice"; the match ignores case, so a one-argument
            // "setprice" also qualifies.
            String name = "set" + Character.toUpperCase (_aliases[i].charAt
                (0)) + _aliases[i].substring (1);
            for (int j = 0; j < meths.length && setters[i] == null; j++)
                if (meths[j].getName ().equalsIgnoreCase (name)
                    && meths[j].getParameterTypes ().length == 1)
                    setters[i] = meths[j];
            if (setters[i] == null)
            {
                try
                {
                    // getField finds only public fields, inherited ones included; static fields
                    // are skipped.
                    Field f = _cls.getField (_aliases[i]);
                    if (!Modifier.isStatic (f.getModifiers ()))
                        setters[i] = f;
                }
                catch (NoSuchFieldException nsfe)
                {
                }
            }
            if (setters[i] == null)
                setters[i] = put;
            if (setters[i] == null)
                throw new UserException (_loc.get ("no-result-setter",
                    _aliases[i], _cls.getName ()));
        }
        return setters;
    }

    private static Object newInstance (Class cls)
    {
        try
        {
            // Needs an accessible no-arg constructor; any failure becomes a UserException naming
            // the class.
            return cls.newInstance ();
        }
        catch (Exception e)
        {
            throw new UserException (_loc.get ("bad-result-class",
                cls.getName ()), e);
        }
    }

    /**
     * Whether the type is a primitive, wrapper, String or number type.
     */
    private static boolean isSimple (Class type)
    {
        return type.isPrimitive () || type == String.class
            || type == Boolean.class || type == Character.class
            || Number.class.isAssignableFrom (type);
    }

    /**
     * Convert a value to the given type: numbers are widened or narrowed,
     * anything becomes a String on request.
     */
    private static Object convert (Object val, Class type)
    {
        // Null and values already of the type come back unchanged.
        if (val == null || type.isInstance (val))
            return val;
        if (type == String.class)
            return val.toString ();
        if (val instanceof Number)
        {
            Number n = (Number) val;
            // Narrowing truncates: Double 3.9 to Integer gives 3.
            if (type == Integer.class || type == int.class)
                return new Integer (n.intValue ());
            if (type == Long.class || type == long.class)
                return new Long (n.longValue ());
            if (type == Double.class || type == double.class)
                return new Double (n.doubleValue ());
            if (type == Float.class || type == float.class)
                return new Float (n.floatValue ());
            if (type == Short.class || type == short.class)
                return new Short (n.shortValue ());
            if (type == Byte.class || type == byte.class)
                return new Byte (n.byteValue ());
            if (type == BigDecimal.class)
                return new BigDecimal (n.toString ());
            if (type == BigInteger.class)
                return new BigDecimal (n.toString ()).toBigInteger ();
        }
        // isInstance never matches a primitive type, so Boolean to boolean and Character to char
        // are accepted here.
        if ((type == boolean.class && val instanceof Boolean)
            || (type == char.class && val instanceof Character))
            return val;
        // Any other pair, such as a String for an Integer, fails.
        throw new UserException (_loc.get ("bad-result-type", val,
            type.getName ()));
    }

    /**
     * One row of result values.
     */
    public interface Result
    {
        /**
         * The value of the column at the given index.
         */
        public Object get (int idx);
    }
}
