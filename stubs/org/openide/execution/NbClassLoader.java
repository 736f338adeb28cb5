// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.execution;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.windows.InputOutput;

/**
 * The user class path: a loader over the mounted file systems.
 */
public class NbClassLoader
    extends URLClassLoader
{
    public NbClassLoader ()
    {
        super (roots (), NbClassLoader.class.getClassLoader ());
    }

    /**
     * A loader whose programs would write to the tab.
     */
    public NbClassLoader (InputOutput io)
    {
        this ();
    }

    private static URL[] roots ()
    {
        FileSystem[] fss = Repository.getDefault ().getFileSystems ();
        URL[] urls = new URL[fss.length];
        try
        {
            for (int i = 0; i < fss.length; i++)
                urls[i] = FileUtil.toFile (fss[i].getRoot ()).toURI ().toURL ();
        }
        catch (MalformedURLException mue)
        {
            throw new IllegalStateException (mue.toString ());
        }
        return urls;
    }
}
