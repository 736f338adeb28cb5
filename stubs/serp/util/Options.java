// Stand-in for serp.util.Options (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Options from a command line, kept as properties.
 */
public class Options
    extends TypedProperties
{
    /**
     * Take the options out of the given arguments and return the rest.
     * <code>-key value</code> sets <code>key</code>; an option followed by
     * another option or by nothing is set to "true". So <code>--help</code>
     * sets the key <code>-help</code>. A negative number is a value.
     */
    public String[] setFromCmdLine (String[] args)
    {
        List rest = new ArrayList ();
        for (int i = 0; i < args.length; i++)
        {
            if (!isOption (args[i]))
            {
                rest.add (args[i]);
                continue;
            }
            String key = args[i].substring (1);
            if (i + 1 < args.length && !isOption (args[i + 1]))
                setProperty (key, args[++i]);
            else
                setProperty (key, "true");
        }
        return (String[]) rest.toArray (new String[rest.size ()]);
    }

    private static boolean isOption (String arg)
    {
        return arg.length () > 1 && arg.charAt (0) == '-'
            && !Character.isDigit (arg.charAt (1));
    }

    /**
     * The value of the key, else of its short form, else the default.
     */
    public String getProperty (String key, String shortKey, String def)
    {
        String val = getProperty (key);
        if (val == null)
            val = getProperty (shortKey);
        return (val == null) ? def : val;
    }

    /**
     * Remove both the key and its short form, returning the value of the
     * key, else of the short form, else the default.
     */
    public String removeProperty (String key, String shortKey, String def)
    {
        String val = removeProperty (key);
        String alt = removeProperty (shortKey);
        if (val == null)
            val = alt;
        return (val == null) ? def : val;
    }

    public boolean removeBooleanProperty (String key, String shortKey,
        boolean def)
    {
        String val = removeProperty (key, shortKey, null);
        return (val == null) ? def : "true".equalsIgnoreCase (val.trim ());
    }

    public int removeIntProperty (String key, String shortKey, int def)
    {
        String val = removeProperty (key, shortKey, null);
        return (val == null) ? def : Integer.parseInt (val.trim ());
    }

    /**
     * Set the options into the given bean: each key names the one-argument
     * setter it calls, ignoring case, with the value converted to the
     * setter's type (String, primitive or any type with a String
     * constructor). Keys with no setter are left alone. A map gets all the
     * options put into it.
     *
     * @throws NestableRuntimeException naming the key, with the failure as
     * its cause, if a value cannot be converted or the setter throws
     */
    public void setInto (Object bean)
    {
        if (bean instanceof Map)
        {
            ((Map) bean).putAll (this);
            return;
        }

        Method[] meths = bean.getClass ().getMethods ();
        for (Enumeration e = propertyNames (); e.hasMoreElements ();)
        {
            String key = (String) e.nextElement ();
            for (int i = 0; i < meths.length; i++)
            {
                if (meths[i].getParameterTypes ().length != 1
                    || !meths[i].getName ().equalsIgnoreCase ("set" + key))
                    continue;
                String val = getProperty (key);
                try
                {
                    meths[i].invoke (bean, new Object[] { convert (val,
                        meths[i].getParameterTypes ()[0]) });
                }
                catch (InvocationTargetException ite)
                {
                    throw new NestableRuntimeException (key + "=" + val,
                        ite.getTargetException ());
                }
                catch (Exception ex)
                {
                    throw new NestableRuntimeException (key + "=" + val, ex);
                }
                break;
            }
        }
    }

    private static Object convert (String val, Class type)
        throws Exception
    {
        if (type.isAssignableFrom (String.class))
            return val;
        // the wrapper of a primitive is the class of its array's element
        if (type.isPrimitive ())
            type = Array.get (Array.newInstance (type, 1), 0).getClass ();
        if (type == Character.class)
            return Character.valueOf (val.charAt (0));
        return type.getConstructor (new Class[] { String.class }).
            newInstance (new Object[] { val.trim () });
    }
}
