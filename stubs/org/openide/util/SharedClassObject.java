// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An object of which the IDE keeps one shared instance per class.
 */
public abstract class SharedClassObject
    implements Externalizable
{
    private static final Map _instances = new HashMap ();
    private final PropertyChangeSupport _support =
        new PropertyChangeSupport (this);
    private final Object _lock = new Object ();

    /**
     * The shared instance of the class, made if asked and missing.
     */
    public static SharedClassObject findObject (Class cls, boolean create)
    {
        synchronized (_instances)
        {
            SharedClassObject obj = (SharedClassObject) _instances.get (cls);
            if (obj != null || !create)
                return obj;
            try
            {
                obj = (SharedClassObject) cls.getDeclaredConstructor ().
                    newInstance ();
            }
            catch (Exception e)
            {
                throw new IllegalStateException (e.toString ());
            }
            // This stub never calls initialize on the new instance, unlike NetBeans, which calls
            // it once on creation.
            _instances.put (cls, obj);
            return obj;
        }
    }

    /**
     * The shared instances made so far that are of the given type.
     */
    public static Object[] findAll (Class type)
    {
        synchronized (_instances)
        {
            java.util.List all = new java.util.ArrayList ();
            for (Iterator itr = _instances.values ().iterator ();
                itr.hasNext ();)
            {
                Object obj = itr.next ();
                if (type.isInstance (obj))
                    all.add (obj);
            }
            return all.toArray ();
        }
    }

    protected void initialize ()
    {
    }

    protected Object getLock ()
    {
        return _lock;
    }

    public void addPropertyChangeListener (PropertyChangeListener l)
    {
        _support.addPropertyChangeListener (l);
    }

    protected void firePropertyChange (String name, Object oldVal,
        Object newVal)
    {
        _support.firePropertyChange (name, oldVal, newVal);
    }

    public void writeExternal (ObjectOutput out)
        throws IOException
    {
    }

    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }
}
