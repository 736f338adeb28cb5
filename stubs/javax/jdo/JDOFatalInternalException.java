// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * An internal error of the implementation.
 */
public class JDOFatalInternalException
    extends JDOFatalException
{
    public JDOFatalInternalException (String msg)
    {
        super (msg);
    }

    public JDOFatalInternalException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOFatalInternalException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOFatalInternalException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOFatalInternalException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
