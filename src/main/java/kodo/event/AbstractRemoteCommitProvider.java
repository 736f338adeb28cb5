package kodo.event;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import kodo.conf.JDOConfiguration;

import org.apache.commons.logging.Log;

/**
 * Base of the remote commit providers: keeps the event manager that
 * incoming events are fired through, and the log and class loader of the
 * configuration.
 */
public abstract class AbstractRemoteCommitProvider
    implements RemoteCommitProvider, Configurable
{
    /**
     * Null until the manager is set; subclasses fire incoming events through it.
     */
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
        // conf must be a JDOConfiguration, or the cast throws ClassCastException.
        _loader = ((JDOConfiguration) conf).getClassResolverInstance ().
            getClassLoader (getClass (), null);
    }

    public void endConfiguration ()
    {
    }

    /**
     * A stream that reads classes through the configuration's loader.
     */
    protected ObjectInputStream newObjectInputStream (InputStream in)
        throws IOException
    {
        return new ObjectInputStream (in)
        {
            // Classes are looked up through the configuration's loader without being initialised.
            // When that loader is unset or lacks the class, the default resolution is used, which
            // may not see the same classes.
            protected Class resolveClass (ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                try
                {
                    if (_loader != null)
                        return Class.forName (desc.getName (), false, _loader);
                }
                catch (ClassNotFoundException cnfe)
                {
                    // fall back to the default lookup
                }
                return super.resolveClass (desc);
            }
        };
    }
}
