// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

import org.openide.loaders.DataObject;

/**
 * A top component showing a data object.
 */
public class CloneableTopComponent
    extends TopComponent
{
    public CloneableTopComponent ()
    {
    }

    public CloneableTopComponent (DataObject obj)
    {
        setName (obj.getPrimaryFile ().getNameExt ());
    }
}
