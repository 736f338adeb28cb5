// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.jot;

/**
 * A class declared in source.
 */
public class JotClass
{
    private final String _name;
    private final JotType _super;
    private final JotField[] _fields;

    public JotClass (String name, JotType superclass, JotField[] fields)
    {
        _name = name;
        _super = superclass;
        _fields = fields;
    }

    /**
     * The fully qualified name.
     */
    public String getName ()
    {
        return _name;
    }

    public JotType getSuperclass ()
    {
        return _super;
    }

    public JotField[] getDeclaredFields ()
    {
        return _fields;
    }
}
