package kodo.ee;

import java.lang.reflect.Method;

import javax.transaction.TransactionManager;

import serp.util.Localizer;

/**
 * A ManagedRuntime that gets the TransactionManager from a static
 * method of the host, named in full as <code>class.method</code>.
 */
public class InvocationManagedRuntime
    implements ManagedRuntime
{
    private static final Localizer _loc = Localizer.forPackage
        (InvocationManagedRuntime.class);

    private String _method = null;

    public InvocationManagedRuntime ()
    {
    }

    /**
     * The static method to call, e.g.
     * <code>com.example.TxHelper.getTransactionManager</code>.
     */
    public void setTransactionManagerMethod (String method)
    {
        _method = method;
    }

    public String getTransactionManagerMethod ()
    {
        return _method;
    }

    public TransactionManager getTransactionManager ()
        throws Exception
    {
        // The method must be set before the first call.
        if (_method == null)
            throw new IllegalStateException (_loc.get ("no-tm-method"));
        return invoke (_method);
    }

    /**
     * Call the named static no-argument method and return its result.
     */
    static TransactionManager invoke (String method)
        throws Exception
    {
        // Splits at the last dot, e.g. "com.example.TxHelper.getTransactionManager" gives class
        // "com.example.TxHelper" and method "getTransactionManager". dot <= 0 rejects a name with
        // no dot or a leading one.
        int dot = method.lastIndexOf ('.');
        if (dot <= 0)
            throw new IllegalArgumentException (_loc.get ("bad-tm-method",
                method));
        // The thread's context loader is tried first so the host's classes are visible. This
        // class's loader is used when the thread has none. The class is initialised.
        ClassLoader loader = Thread.currentThread ().getContextClassLoader ();
        Class cls = Class.forName (method.substring (0, dot), true,
            (loader == null) ? InvocationManagedRuntime.class.getClassLoader ()
            : loader);
        // Only a public no-arg method is found. A null target works only for a static method. A
        // result of another type fails with ClassCastException.
        Method m = cls.getMethod (method.substring (dot + 1), new Class[0]);
        return (TransactionManager) m.invoke (null, new Object[0]);
    }
}
