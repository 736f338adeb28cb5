// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * A user error that the transaction cannot recover from.
 */
public class JDOFatalUserException
    extends JDOFatalException
{
    public JDOFatalUserException (String msg)
    {
        super (msg);
    }

    public JDOFatalUserException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOFatalUserException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOFatalUserException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOFatalUserException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
