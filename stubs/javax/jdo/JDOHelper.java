// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

/**
 * Static access to the JDO state of any object, and the bootstrap of a factory from properties.
 */
public class JDOHelper
{
    /** The property naming the factory class. */
    private static final String PMF_CLASS =
        "javax.jdo.PersistenceManagerFactoryClass";

    /** The manager of the instance, or null if it is transient or not persistence-capable. */
    public static PersistenceManager getPersistenceManager (Object pc)
    {
        return (pc instanceof PersistenceCapable)
            ? ((PersistenceCapable) pc).jdoGetPersistenceManager () : null;
    }

    /** The identity of the instance, or null if it is transient or not persistence-capable. */
    public static Object getObjectId (Object pc)
    {
        return (pc instanceof PersistenceCapable)
            ? ((PersistenceCapable) pc).jdoGetObjectId () : null;
    }

    /** Whether the instance was made persistent in the current transaction. */
    public static boolean isNew (Object pc)
    {
        return pc instanceof PersistenceCapable
            && ((PersistenceCapable) pc).jdoIsNew ();
    }

    /** Whether the instance was deleted in the current transaction. */
    public static boolean isDeleted (Object pc)
    {
        return pc instanceof PersistenceCapable
            && ((PersistenceCapable) pc).jdoIsDeleted ();
    }

    /** The factory named by the properties, found through the context class loader. */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Properties props)
    {
        return getPersistenceManagerFactory (props,
            Thread.currentThread ().getContextClassLoader ());
    }

    /**
     * The factory from the static getPersistenceManagerFactory(Properties) of the class named by
     * javax.jdo.PersistenceManagerFactoryClass.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Properties props, ClassLoader loader)
    {
        String name = props.getProperty (PMF_CLASS);
        if (name == null)
            throw new JDOFatalUserException ("The property " + PMF_CLASS
                + " is not set.");
        try
        {
            Class cls = Class.forName (name, true, loader);
            Method method = cls.getMethod ("getPersistenceManagerFactory",
                new Class[]{ Properties.class });
            return (PersistenceManagerFactory) method.invoke (null,
                new Object[]{ props });
        }
        catch (InvocationTargetException ite)
        {
            // the factory's own JDO errors keep their type
            Throwable t = ite.getTargetException ();
            if (t instanceof JDOException)
                throw (JDOException) t;
            throw new JDOFatalUserException ("The factory " + name
                + " failed: " + t, t);
        }
        catch (Exception e)
        {
            throw new JDOFatalUserException ("No factory from " + name
                + ": " + e, e);
        }
    }
}
