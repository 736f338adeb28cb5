package examples.ejb;

import javax.ejb.EJBException;

import kodo.ee.JDOEntityBean;

/**
 * A bean-managed entity over the enhanced examples.ejb.model.Item, which
 * the container's application loader finds; the bean reaches it by
 * reflection.
 */
public class ItemBean
    extends JDOEntityBean
{
    public Class getPersistentClass ()
    {
        try
        {
            // Loaded through the thread's context loader on every call, which run() points at the
            // enhanced model. A missing class becomes an EJBException.
            return Class.forName ("examples.ejb.model.Item", true,
                Thread.currentThread ().getContextClassLoader ());
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new EJBException (cnfe);
        }
    }

    /**
     * The factory bound to the bean's resource-env-ref in ejb-jar.xml.
     */
    protected String getConnectionFactoryName ()
    {
        return "java:comp/env/jdo/PMF";
    }

    public Object ejbCreate (String name, int count)
        throws Exception
    {
        // The base class creates the instance and its key first. The fields are then set on it by
        // reflection.
        Object key = ejbCreate ();
        call ("setName", String.class, name);
        call ("setCount", int.class, Integer.valueOf (count));
        return key;
    }

    public void ejbPostCreate (String name, int count)
    {
    }

    public String getName ()
    {
        return (String) call ("getName", null, null);
    }

    public int getCount ()
    {
        return ((Integer) call ("getCount", null, null)).intValue ();
    }

    public void setCount (int count)
    {
        call ("setCount", int.class, Integer.valueOf (count));
    }

    /**
     * Call a getter (no type) or a setter of the item.
     */
    private Object call (String method, Class type, Object arg)
    {
        try
        {
            // A null type means a no-argument getter. Setters are looked up by their exact
            // parameter type, so int.class is needed for setCount(int), and invoke unboxes the
            // Integer.
            if (type == null)
                return getPersistentClass ().getMethod (method).invoke
                    (getPersistenceCapableInstance ());
            return getPersistentClass ().getMethod (method, type).invoke
                (getPersistenceCapableInstance (), arg);
        }
        catch (Exception e)
        {
            // Any reflection failure is rethrown through ejbException.
            throw ejbException (e);
        }
    }
}
