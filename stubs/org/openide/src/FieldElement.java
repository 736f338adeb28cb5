// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

/**
 * A field of a class element.
 */
public final class FieldElement
    extends MemberElement
{
    private final Type _type;

    public FieldElement (Identifier name, int mods, Type type)
    {
        super (null, name, mods);
        _type = type;
    }

    public Type getType ()
    {
        return _type;
    }
}
