// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Root of the JDO exceptions; carries the nested throwables and the object that failed.
 */
public class JDOException
    extends RuntimeException
{
    private final Throwable[] _nested;
    private final Object _failed;

    public JDOException ()
    {
        this (null, (Throwable[]) null, null);
    }

    public JDOException (String msg)
    {
        this (msg, (Throwable[]) null, null);
    }

    public JDOException (String msg, Object failed)
    {
        this (msg, (Throwable[]) null, failed);
    }

    public JDOException (String msg, Throwable nested)
    {
        this (msg, new Throwable[]{ nested }, null);
    }

    public JDOException (String msg, Throwable[] nested)
    {
        this (msg, nested, null);
    }

    public JDOException (String msg, Throwable[] nested, Object failed)
    {
        super (msg);
        _nested = nested;
        _failed = failed;
        // the first nested throwable is the standard cause
        if (nested != null && nested.length > 0 && nested[0] != null)
            initCause (nested[0]);
    }

    /**
     * The nested throwables, or null if there are none.
     */
    public Throwable[] getNestedExceptions ()
    {
        return _nested;
    }

    /**
     * The object that failed, or null.
     */
    public Object getFailedObject ()
    {
        return _failed;
    }

    /**
     * Prints this trace with its cause, then the traces of the other nested throwables.
     */
    public void printStackTrace (PrintStream out)
    {
        PrintWriter writer = new PrintWriter (out);
        printStackTrace (writer);
        writer.flush ();
    }

    public void printStackTrace (PrintWriter out)
    {
        super.printStackTrace (out);
        for (int i = 1; _nested != null && i < _nested.length; i++)
        {
            if (_nested[i] == null)
                continue;
            out.println ("Nested throwable " + (i + 1) + ":");
            _nested[i].printStackTrace (out);
        }
    }
}
