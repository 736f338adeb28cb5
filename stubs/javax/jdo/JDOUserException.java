// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * A user error that can be corrected and retried.
 */
public class JDOUserException
    extends JDOCanRetryException
{
    public JDOUserException ()
    {
        super ((String) null);
    }

    public JDOUserException (String msg)
    {
        super (msg);
    }

    public JDOUserException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOUserException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOUserException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOUserException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
