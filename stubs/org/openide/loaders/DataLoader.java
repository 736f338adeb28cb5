// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.util.SharedClassObject;
import org.openide.util.actions.SystemAction;

/**
 * Recognises files and makes their data objects.
 */
public abstract class DataLoader
    extends SharedClassObject
{
    private final Class _representation;

    protected DataLoader (Class representation)
    {
        _representation = representation;
    }

    public final String getDisplayName ()
    {
        return defaultDisplayName ();
    }

    protected String defaultDisplayName ()
    {
        return _representation.getName ();
    }

    /**
     * The actions of the nodes of this loader's objects; null is a separator.
     */
    public final SystemAction[] getActions ()
    {
        return defaultActions ();
    }

    protected SystemAction[] defaultActions ()
    {
        return new SystemAction[0];
    }

    /**
     * The data object of the file if this loader recognises it, or null.
     */
    public final DataObject findDataObject (FileObject fo)
        throws IOException
    {
        return handleFindDataObject (fo);
    }

    protected abstract DataObject handleFindDataObject (FileObject fo)
        throws IOException;
}
