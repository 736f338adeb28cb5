// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * An optional feature that the implementation does not support.
 */
public class JDOUnsupportedOptionException
    extends JDOUserException
{
    public JDOUnsupportedOptionException (String msg)
    {
        super (msg);
    }

    public JDOUnsupportedOptionException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOUnsupportedOptionException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOUnsupportedOptionException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOUnsupportedOptionException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
