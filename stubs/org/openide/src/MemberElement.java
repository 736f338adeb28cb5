// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

import org.openide.loaders.DataObject;

/**
 * A named member of the source model.
 */
public abstract class MemberElement
    extends Element
{
    private final Identifier _name;
    private final int _mods;

    MemberElement (DataObject owner, Identifier name, int mods)
    {
        super (owner);
        _name = name;
        _mods = mods;
    }

    public Identifier getName ()
    {
        return _name;
    }

    /**
     * The java.lang.reflect.Modifier bits.
     */
    public int getModifiers ()
    {
        return _mods;
    }
}
