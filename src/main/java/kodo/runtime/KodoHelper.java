package kodo.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jdo.spi.PersistenceCapable;

import kodo.util.FatalInternalException;

/**
 * Static helpers over the detached-state methods the enhancer adds to
 * detachable classes, reached by reflection.
 */
public final class KodoHelper
{
    private KodoHelper ()
    {
    }

    /**
     * The detached state, <code>{version, loaded fields}</code>, or null
     * when there is none or the class is not detachable.
     */
    public static Object getDetachedState (PersistenceCapable pc)
    {
        // A detachable class lacking the getter answers null, because invoke treats a missing
        // getter as "none".
        return invoke (pc, "jdoGetDetachedState", null, null);
    }

    public static void setDetachedState (PersistenceCapable pc,
        Object[] state)
    {
        // The array is passed as one argument to a method that takes an Object, not spread over
        // several parameters.
        invoke (pc, "jdoSetDetachedState", Object.class, state);
    }

    /**
     * The detached id string of a datastore-identity instance, or null.
     */
    public static String getDetachedObjectId (PersistenceCapable pc)
    {
        return (String) invoke (pc, "jdoGetDetachedObjectId", null, null);
    }

    public static void setDetachedObjectId (PersistenceCapable pc,
        String oid)
    {
        invoke (pc, "jdoSetDetachedObjectId", String.class, oid);
    }

    /**
     * Call the object's public no-argument close method, if it has one.
     */
    public static void close (Object o)
        throws Exception
    {
        if (o == null)
            return;
        Method close;
        try
        {
            // getMethod finds public methods only, so a non-public close is treated as absent and
            // skipped.
            close = o.getClass ().getMethod ("close", null);
        }
        catch (NoSuchMethodException nsme)
        {
            return;
        }
        try
        {
            close.invoke (o, null);
        }
        catch (InvocationTargetException ite)
        {
            // The wrapper is unwrapped so that the caller sees the close method's own exception.
            Throwable t = ite.getTargetException ();
            if (t instanceof Exception)
                throw (Exception) t;
            throw (Error) t;
        }
    }

    /**
     * Invoke the named getter (no parameter type) or setter; a getter that
     * the class lacks answers null.
     */
    private static Object invoke (PersistenceCapable pc, String name,
        Class param, Object arg)
    {
        // A null instance answers null, and no call is made.
        if (pc == null)
            return null;
        try
        {
            if (param == null)
                return pc.getClass ().getMethod (name, null).invoke (pc, null);
            return pc.getClass ().getMethod (name, new Class[]{ param }).
                invoke (pc, new Object[]{ arg });
        }
        catch (NoSuchMethodException nsme)
        {
            // A missing setter is fatal, unlike a missing getter.
            if (param == null)
                return null;
            throw new FatalInternalException (nsme.toString (), nsme);
        }
        catch (Exception e)
        {
            // Any other reflective failure, including an exception thrown by the method itself,
            // becomes a FatalInternalException.
            throw new FatalInternalException (e.toString (), e);
        }
    }
}
