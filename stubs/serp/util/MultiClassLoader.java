// Stand-in for serp.util.MultiClassLoader (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A class loader that asks the loaders added to it, in the order they were
 * added, for classes and resources that the bootstrap loader lacks.
 */
public class MultiClassLoader
    extends ClassLoader
{
    private final List _loaders = new ArrayList ();

    public MultiClassLoader ()
    {
        super (null);
    }

    /**
     * Add a loader to ask; null and loaders already added are ignored.
     */
    public void addClassLoader (ClassLoader loader)
    {
        if (loader != null && loader != this && !_loaders.contains (loader))
            _loaders.add (loader);
    }

    protected Class findClass (String name)
        throws ClassNotFoundException
    {
        for (Iterator itr = _loaders.iterator (); itr.hasNext ();)
        {
            try
            {
                return Class.forName (name, false, (ClassLoader) itr.next ());
            }
            catch (ClassNotFoundException cnfe)
            {
                // try the next loader
            }
        }
        throw new ClassNotFoundException (name);
    }

    protected URL findResource (String name)
    {
        for (Iterator itr = _loaders.iterator (); itr.hasNext ();)
        {
            URL url = ((ClassLoader) itr.next ()).getResource (name);
            if (url != null)
                return url;
        }
        return null;
    }

    protected Enumeration findResources (String name)
        throws IOException
    {
        Set urls = new LinkedHashSet ();
        for (Iterator itr = _loaders.iterator (); itr.hasNext ();)
            urls.addAll (Collections.list (((ClassLoader) itr.next ()).
                getResources (name)));
        return Collections.enumeration (urls);
    }
}
