// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * A datastore failure that may be retried.
 */
public class JDODataStoreException
    extends JDOCanRetryException
{
    public JDODataStoreException (String msg)
    {
        super (msg);
    }

    public JDODataStoreException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDODataStoreException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDODataStoreException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDODataStoreException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
