// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * A failure after which the transaction cannot go on.
 */
public class JDOFatalException
    extends JDOException
{
    public JDOFatalException (String msg)
    {
        super (msg);
    }

    public JDOFatalException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOFatalException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOFatalException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOFatalException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
