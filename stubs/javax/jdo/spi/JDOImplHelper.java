// Stand-in for the JDO 1.0.1 SPI (javax.jdo.spi), which no served jar carries.
package javax.jdo.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalUserException;

/**
 * Registry of the enhanced classes: their field metadata and an instance to make new ones from.
 */
public class JDOImplHelper
{
    private static final JDOImplHelper _instance = new JDOImplHelper ();

    /** Registered class to its {@link Meta}. */
    private static final Map _classes = new HashMap ();
    private static final List _listeners = new ArrayList ();

    private JDOImplHelper ()
    {
    }

    /**
     * The helper; needs {@link JDOPermission#GET_METADATA} when a security manager is installed.
     */
    @SuppressWarnings ("removal")
    public static JDOImplHelper getInstance ()
        throws SecurityException
    {
        SecurityManager sec = System.getSecurityManager ();
        if (sec != null)
            sec.checkPermission (JDOPermission.GET_METADATA);
        return _instance;
    }

    /**
     * Called from the static initializer of an enhanced class; pc is null for an abstract class.
     */
    public static void registerClass (Class cls, String[] fieldNames,
        Class[] fieldTypes, byte[] fieldFlags, Class pcSuper,
        PersistenceCapable pc)
    {
        if (cls == null)
            throw new NullPointerException ("cls");
        synchronized (_classes)
        {
            // fieldFlags is dropped in this stub, so nothing can read it back; JDO keeps it for
            // getFieldFlags.
            _classes.put (cls, new Meta (fieldNames, fieldTypes, pcSuper, pc));
        }
        RegisterClassListener[] listeners;
        synchronized (_listeners)
        {
            listeners = (RegisterClassListener[]) _listeners.toArray
                (new RegisterClassListener[_listeners.size ()]);
        }
        RegisterClassEvent event = new RegisterClassEvent (_instance, cls);
        for (int i = 0; i < listeners.length; i++)
            listeners[i].registerClass (event);
    }

    /** Tell the listener of each class registered from now on. */
    public void addRegisterClassListener (RegisterClassListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.add (listener);
        }
    }

    /** A copy of the set of registered classes. */
    public Collection getRegisteredClasses ()
    {
        synchronized (_classes)
        {
            return new HashSet (_classes.keySet ());
        }
    }

    /** The names of the managed fields the class declares. */
    public String[] getFieldNames (Class cls)
    {
        return getMeta (cls).fieldNames;
    }

    /** The types of the managed fields the class declares. */
    public Class[] getFieldTypes (Class cls)
    {
        return getMeta (cls).fieldTypes;
    }

    /** The nearest persistence-capable superclass, or null. */
    public Class getPersistenceCapableSuperclass (Class cls)
    {
        return getMeta (cls).pcSuper;
    }

    /** A new instance of the class, managed by the state manager. */
    public PersistenceCapable newInstance (Class cls, StateManager sm)
    {
        return getPC (cls).jdoNewInstance (sm);
    }

    /** A new instance of the class, managed by the state manager, its keys taken from the id. */
    public PersistenceCapable newInstance (Class cls, StateManager sm,
        Object oid)
    {
        return getPC (cls).jdoNewInstance (sm, oid);
    }

    /** A new identity instance of the class, or null for an abstract class. */
    public Object newObjectIdInstance (Class cls)
    {
        PersistenceCapable pc = getMeta (cls).pc;
        return (pc == null) ? null : pc.jdoNewObjectIdInstance ();
    }

    /** A new identity instance of the class parsed from the string, or null for an abstract class. */
    public Object newObjectIdInstance (Class cls, String str)
    {
        PersistenceCapable pc = getMeta (cls).pc;
        return (pc == null) ? null : pc.jdoNewObjectIdInstance (str);
    }

    /** Copy the key fields from the supplier into the id. */
    public void copyKeyFieldsToObjectId (Class cls,
        PersistenceCapable.ObjectIdFieldSupplier fs, Object oid)
    {
        getPC (cls).jdoCopyKeyFieldsToObjectId (fs, oid);
    }

    /** Hand the key fields of the id to the consumer. */
    public void copyKeyFieldsFromObjectId (Class cls,
        PersistenceCapable.ObjectIdFieldConsumer fc, Object oid)
    {
        getPC (cls).jdoCopyKeyFieldsFromObjectId (fc, oid);
    }

    private static Meta getMeta (Class cls)
    {
        Meta meta;
        synchronized (_classes)
        {
            meta = (Meta) _classes.get (cls);
        }
        if (meta == null)
            throw new JDOFatalUserException ("Class is not registered as "
                + "persistence-capable: " + cls);
        return meta;
    }

    /**
     * The registered instance of the class; fails for an abstract class.
     */
    private static PersistenceCapable getPC (Class cls)
    {
        PersistenceCapable pc = getMeta (cls).pc;
        if (pc == null)
            throw new JDOFatalUserException ("Class is abstract and has no "
                + "registered instance: " + cls);
        return pc;
    }

    /**
     * What a class registered.
     */
    private static class Meta
    {
        final String[] fieldNames;
        final Class[] fieldTypes;
        final Class pcSuper;
        final PersistenceCapable pc;

        Meta (String[] fieldNames, Class[] fieldTypes, Class pcSuper,
            PersistenceCapable pc)
        {
            this.fieldNames = fieldNames;
            this.fieldTypes = fieldTypes;
            this.pcSuper = pcSuper;
            this.pc = pc;
        }
    }
}
