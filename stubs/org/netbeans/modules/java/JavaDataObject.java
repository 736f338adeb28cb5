// Stand-in for the NetBeans 3.x Java module (org.netbeans.modules.java), which no served artifact carries: only what the plug-in calls.
package org.netbeans.modules.java;

import java.util.Collection;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.src.SourceElement;

/**
 * The data object of a Java source; the Java module parses and compiles it.
 */
public abstract class JavaDataObject
    extends MultiDataObject
{
    public JavaDataObject (FileObject pf, MultiFileLoader loader)
        throws DataObjectExistsException
    {
        super (pf, loader);
    }

    public abstract SourceElement getSource ();

    /**
     * The class files compiled from the source (file objects).
     */
    public abstract Collection getCompiledClasses ();
}
