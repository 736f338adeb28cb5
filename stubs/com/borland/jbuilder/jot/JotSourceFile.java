// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.jot;

/**
 * A parsed source file.
 */
public class JotSourceFile
{
    private final String _package;
    private final JotClass[] _classes;

    public JotSourceFile (String pkg, JotClass[] classes)
    {
        _package = pkg;
        _classes = classes;
    }

    public String getPackage ()
    {
        return _package;
    }

    public JotClass[] getClasses ()
    {
        return _classes;
    }
}
