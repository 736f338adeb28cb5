// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

/**
 * A possibly qualified name.
 */
public final class Identifier
{
    private final String _full;

    private Identifier (String full)
    {
        _full = full;
    }

    public static Identifier create (String full)
    {
        return new Identifier (full);
    }

    /**
     * The name without its package.
     */
    public String getName ()
    {
        return _full.substring (_full.lastIndexOf ('.') + 1);
    }

    public String getFullName ()
    {
        return _full;
    }

    public String toString ()
    {
        return _full;
    }
}
