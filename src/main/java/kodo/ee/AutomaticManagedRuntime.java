/*
 * The lookup runs once. Later calls return the stored manager without looking it up again.
 */
package kodo.ee;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import serp.util.Localizer;

/**
 * A ManagedRuntime that finds the TransactionManager by itself: it tries
 * the JNDI names that application servers bind it under, then the static
 * methods of known transaction managers, and keeps the first one found.
 */
public class AutomaticManagedRuntime
    implements ManagedRuntime
{
    private static final Localizer _loc = Localizer.forPackage
        (AutomaticManagedRuntime.class);

    private static final String[] JNDI_NAMES = new String[] {
        "java:/TransactionManager",
        "java:comp/TransactionManager",
        "java:appserver/TransactionManager",
        "java:comp/pm/TransactionManager",
        "javax.transaction.TransactionManager",
    };

    private static final String[] METHODS = new String[] {
        "com.arjuna.ats.jta.TransactionManager.transactionManager",
    };

    /**
     * Stays null until a lookup succeeds. The method is synchronized, so concurrent callers share
     * one lookup.
     */
    private TransactionManager _tm = null;

    public AutomaticManagedRuntime ()
    {
    }

    public synchronized TransactionManager getTransactionManager ()
        throws Exception
    {
        if (_tm != null)
            return _tm;

        // The context is closed in the finally block even if a lookup throws. A failure on one
        // name only moves the search on to the next name.
        Context ctx = new InitialContext ();
        try
        {
            for (int i = 0; _tm == null && i < JNDI_NAMES.length; i++)
            {
                try
                {
                    _tm = (TransactionManager) ctx.lookup (JNDI_NAMES[i]);
                }
                catch (Exception e)
                {
                }
            }
        }
        finally
        {
            ctx.close ();
        }
        // The methods are tried only when no JNDI name worked. Any Throwable from a call is
        // ignored.
        for (int i = 0; _tm == null && i < METHODS.length; i++)
        {
            try
            {
                _tm = InvocationManagedRuntime.invoke (METHODS[i]);
            }
            catch (Throwable t)
            {
            }
        }
        // The exception is thrown only after every name and every method has failed, and the next
        // call tries all of them again.
        if (_tm == null)
            throw new IllegalStateException (_loc.get ("no-tm"));
        return _tm;
    }
}
