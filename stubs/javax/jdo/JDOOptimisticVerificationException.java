// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * An optimistic transaction found instances changed in the datastore.
 */
public class JDOOptimisticVerificationException
    extends JDOFatalDataStoreException
{
    public JDOOptimisticVerificationException (String msg)
    {
        super (msg);
    }

    public JDOOptimisticVerificationException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOOptimisticVerificationException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOOptimisticVerificationException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOOptimisticVerificationException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
