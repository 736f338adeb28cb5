// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * A datastore failure that the transaction cannot recover from.
 */
public class JDOFatalDataStoreException
    extends JDOFatalException
{
    public JDOFatalDataStoreException (String msg)
    {
        super (msg);
    }

    public JDOFatalDataStoreException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOFatalDataStoreException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOFatalDataStoreException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOFatalDataStoreException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
