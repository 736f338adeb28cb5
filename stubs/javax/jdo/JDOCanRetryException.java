// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * A failure after which the operation may be retried.
 */
public class JDOCanRetryException
    extends JDOException
{
    public JDOCanRetryException (String msg)
    {
        super (msg);
    }

    public JDOCanRetryException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOCanRetryException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOCanRetryException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOCanRetryException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
