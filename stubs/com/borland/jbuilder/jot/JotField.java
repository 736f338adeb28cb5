// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.jot;

/**
 * A field declared in source.
 */
public class JotField
    implements JotVariable
{
    private final String _name;
    private final JotType _type;
    private final int _mods;

    public JotField (String name, JotType type, int modifiers)
    {
        _name = name;
        _type = type;
        _mods = modifiers;
    }

    public String getName ()
    {
        return _name;
    }

    public JotType getType ()
    {
        return _type;
    }

    /**
     * The modifiers, as in {@link java.lang.reflect.Modifier}.
     */
    public int getModifiers ()
    {
        return _mods;
    }
}
