// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

/**
 * The type of a field.
 */
public final class Type
{
    private final String _full;
    private final String _vm;

    /**
     * A type as written in full (int, java.lang.String[]), with its VM class
     * name (java.lang.String, [Ljava.lang.String;), null if primitive.
     */
    public Type (String full, String vmClassName)
    {
        _full = full;
        _vm = vmClassName;
    }

    public boolean isPrimitive ()
    {
        return _vm == null;
    }

    public String getFullString ()
    {
        return _full;
    }

    public String getVMClassName ()
    {
        if (_vm == null)
            throw new UnsupportedOperationException (_full);
        return _vm;
    }
}
