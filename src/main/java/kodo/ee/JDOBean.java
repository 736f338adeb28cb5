package kodo.ee;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ejb.EJBException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import kodo.runtime.KodoPersistenceManagerFactory;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Base of method-based JDO CMP beans: finds the persistence manager
 * factory in JNDI and hands out its persistence manager.
 */
public abstract class JDOBean
{
    private static final Localizer _loc = Localizer.forPackage (JDOBean.class);

    /**
     * Transient, so they are not serialised with the bean. After deserialisation both are null,
     * and setConnectionFactory must run again before getPersistenceManager.
     */
    private transient PersistenceManagerFactory _pmf = null;
    private transient PersistenceManager _pm = null;

    /**
     * The JNDI name the factory is bound under; override to change it.
     */
    protected String getConnectionFactoryName ()
    {
        return "java:/PersistenceManagerFactory";
    }

    /**
     * Look up the persistence manager factory in JNDI.
     */
    public void setConnectionFactory ()
        throws NamingException
    {
        Context ctx = new InitialContext ();
        try
        {
            Object found = ctx.lookup (getConnectionFactoryName ());
            // A bound object of another type, or a null result, is rejected with EJBException.
            // Lookup failures themselves surface as NamingException.
            if (!(found instanceof PersistenceManagerFactory))
                throw new EJBException (_loc.get ("not-pmf",
                    getConnectionFactoryName (), found));
            _pmf = (PersistenceManagerFactory) found;
        }
        finally
        {
            // The context is closed even when the type check throws.
            ctx.close ();
        }
    }

    /**
     * Close the persistence manager and drop the factory.
     */
    public void unsetConnectionFactory ()
    {
        // The manager is closed only if it is still open. Both fields are cleared afterwards, so
        // getPersistenceManager throws until setConnectionFactory runs again.
        if (_pm != null && !_pm.isClosed ())
            _pm.close ();
        _pm = null;
        _pmf = null;
    }

    /**
     * Return the open persistence manager, taking a new one from the
     * factory when there is none.
     */
    public PersistenceManager getPersistenceManager ()
    {
        // A closed manager is replaced rather than returned, and a replacement needs the factory.
        if (_pm == null || _pm.isClosed ())
        {
            if (_pmf == null)
                throw new EJBException (_loc.get ("no-pmf"));
            _pm = _pmf.getPersistenceManager ();
        }
        return _pm;
    }

    /**
     * Return the object with the given id, or null when there is none.
     */
    public Object getById (Object oid)
    {
        try
        {
            // With validate true a missing object raises JDOObjectNotFoundException, which is
            // turned into null. Other exceptions propagate.
            return getPersistenceManager ().getObjectById (oid, true);
        }
        catch (JDOObjectNotFoundException onfe)
        {
            return null;
        }
    }

    /**
     * Trace the message on the factory's runtime log.
     */
    public void ejbLog (String msg)
    {
        // Does nothing when the factory is unset or is not a KodoPersistenceManagerFactory.
        if (!(_pmf instanceof KodoPersistenceManagerFactory))
            return;
        Log log = ((KodoPersistenceManagerFactory) _pmf).getConfiguration ().
            getLog ("kodo.Runtime");
        // Checked first so the subclass writer is not called while trace is off.
        if (!log.isTraceEnabled ())
            return;
        StringWriter buf = new StringWriter ();
        // The subclass writes into the buffer; trim drops the trailing line break before the text
        // is traced.
        ejbLog (msg, null, new PrintWriter (buf, true));
        log.trace (buf.toString ().trim ());
    }

    /**
     * Log the exception and wrap it for the container.
     */
    public EJBException ejbException (Exception e)
    {
        // Only the exception's string form is traced, not its stack.
        ejbLog (e.toString ());
        return new EJBException (e);
    }

    /**
     * Subclasses log through this; see JDOEntityBean.
     */
    public abstract void ejbLog (String msg, Throwable t, PrintWriter logWriter);
}
