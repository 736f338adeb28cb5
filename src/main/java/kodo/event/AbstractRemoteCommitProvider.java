package kodo.event;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import kodo.conf.JDOConfiguration;
import kodo.util.Id;
import kodo.util.ImplHelper;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Base of the remote commit providers: keeps the event manager that
 * incoming events are fired through, and the log and class loader of the
 * configuration.
 */
public abstract class AbstractRemoteCommitProvider
    implements RemoteCommitProvider, Configurable
{
    private static final Localizer _loc = Localizer.forPackage
        (AbstractRemoteCommitProvider.class);

    // the classes of a message besides values, persistent types and ids
    private static final Collection _allowed = Arrays.asList (new Class[] {
        Object.class, String.class, Boolean.class, Character.class,
        ArrayList.class, Collections.EMPTY_LIST.getClass (),
        Collections.unmodifiableCollection (Collections.EMPTY_LIST).
        getClass (), Id.class, RemoteCommitEvent.class });

    protected RemoteCommitEventManager eventManager = null;
    protected Log log = null;
    private ClassLoader _loader = null;

    public void setRemoteCommitEventManager (RemoteCommitEventManager mgr)
    {
        eventManager = mgr;
    }

    public void startConfiguration ()
    {
    }

    /**
     * Take the log and, from the class resolver, the loader that incoming
     * object ids are read with.
     */
    public void setConfiguration (Configuration conf)
    {
        log = conf.getLog ("kodo.Runtime");
        _loader = ((JDOConfiguration) conf).getClassResolverInstance ().
            getClassLoader (getClass (), null);
    }

    public void endConfiguration ()
    {
    }

    /**
     * A stream that reads classes through the configuration's loader, and
     * only those that the providers send.
     */
    protected ObjectInputStream newObjectInputStream (InputStream in)
        throws IOException
    {
        return new ObjectInputStream (in)
        {
            // the class last allowed
            private Class _last = null;

            protected Class resolveClass (ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                try
                {
                    if (_loader != null)
                        return allow (Class.forName (desc.getName (), false,
                            _loader));
                }
                catch (ClassNotFoundException cnfe)
                {
                    // fall back to the default lookup
                }
                return allow (super.resolveClass (desc));
            }

            /**
             * Refuse a class that no provider sends; a superclass of the
             * class last allowed passes, as its descriptor comes with it.
             */
            private Class allow (Class cls)
                throws InvalidClassException
            {
                if (!isAllowed (cls) && (_last == null
                    || !cls.isAssignableFrom (_last)))
                    throw new InvalidClassException (cls.getName (),
                        _loc.get ("remote-class"));
                _last = cls;
                return cls;
            }
        };
    }

    /**
     * Whether a message may hold the class: arrays, strings, booleans,
     * characters, the numbers and dates of java, the lists of a
     * {@link RemoteCommitEvent}, datastore ids and the persistent classes
     * they name, and the object id classes of application identity.
     */
    private static boolean isAllowed (Class cls)
    {
        while (cls.isArray ())
            cls = cls.getComponentType ();
        String name = cls.getName ();
        return cls.isPrimitive () || _allowed.contains (cls)
            || (Number.class.isAssignableFrom (cls)
            && (name.startsWith ("java.lang.")
            || name.startsWith ("java.math.")))
            || (Date.class.isAssignableFrom (cls) && name.startsWith ("java."))
            || PersistenceCapable.class.isAssignableFrom (cls)
            || isObjectIdClass (cls, true);
    }

    /**
     * Whether the class is the object id class of a registered persistent
     * type. If not, the persistent classes whose names begin its name are
     * registered first, as the metadata repository does for an id, and it
     * is asked again.
     */
    private static boolean isObjectIdClass (Class cls, boolean register)
    {
        JDOImplHelper helper = ImplHelper.getJDOHelper ();
        Object oid;
        for (Iterator itr = helper.getRegisteredClasses ().iterator ();
            itr.hasNext ();)
        {
            oid = helper.newObjectIdInstance ((Class) itr.next ());
            if (oid != null && oid.getClass () == cls)
                return true;
        }
        if (!register)
            return false;

        String name = cls.getName ();
        Class pc;
        for (int i = name.length (); i > 1 && name.charAt (i - 1) != '.'; i--)
        {
            try
            {
                pc = Class.forName (name.substring (0, i), false,
                    cls.getClassLoader ());
                if (PersistenceCapable.class.isAssignableFrom (pc))
                    Class.forName (pc.getName (), true, pc.getClassLoader ());
            }
            catch (ClassNotFoundException cnfe)
            {
                // no class of this name
            }
        }
        return isObjectIdClass (cls, false);
    }
}
