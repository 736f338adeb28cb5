// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

/**
 * An object that was asked for does not exist in the datastore.
 */
public class JDOObjectNotFoundException
    extends JDODataStoreException
{
    public JDOObjectNotFoundException (String msg)
    {
        super (msg);
    }

    public JDOObjectNotFoundException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public JDOObjectNotFoundException (String msg, Throwable nested)
    {
        super (msg, nested);
    }

    public JDOObjectNotFoundException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    public JDOObjectNotFoundException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }
}
