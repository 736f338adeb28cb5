// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

import java.util.HashMap;
import java.util.Map;

import org.openide.loaders.DataObject;

/**
 * A class of the parsed sources, found by name.
 */
public final class ClassElement
    extends MemberElement
{
    private static final Map _classes = new HashMap ();

    private final Identifier _super;
    private final FieldElement[] _fields;

    /**
     * A class of a source of the owner, known to forName from now on.
     */
    public ClassElement (DataObject owner, Identifier name, int mods,
        Identifier superclass, FieldElement[] fields)
    {
        super (owner, name, mods);
        _super = superclass;
        _fields = fields;
        synchronized (_classes)
        {
            _classes.put (name.getFullName (), this);
        }
    }

    /**
     * The class of the sources with the full name, or null.
     */
    public static ClassElement forName (String name)
    {
        synchronized (_classes)
        {
            return (ClassElement) _classes.get (name);
        }
    }

    public Identifier getSuperclass ()
    {
        return _super;
    }

    public FieldElement[] getFields ()
    {
        return _fields;
    }
}
