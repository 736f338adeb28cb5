// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

import org.openide.loaders.DataObject;

/**
 * A parsed source file.
 */
public final class SourceElement
    extends Element
{
    private final ClassElement[] _classes;

    public SourceElement (DataObject owner, ClassElement[] classes)
    {
        super (owner);
        _classes = classes;
    }

    public ClassElement[] getClasses ()
    {
        return _classes;
    }
}
