// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

/**
 * A tab of the output window.
 */
public class InputOutput
{
    private final String _name;
    private final OutputWriter _out = new OutputWriter ();
    private final OutputWriter _err = new OutputWriter ();

    public InputOutput (String name)
    {
        _name = name;
    }

    public String getName ()
    {
        return _name;
    }

    public OutputWriter getOut ()
    {
        return _out;
    }

    public OutputWriter getErr ()
    {
        return _err;
    }

    public void setInputVisible (boolean visible)
    {
    }

    public void setFocusTaken (boolean focus)
    {
    }

    /**
     * Empty here; NetBeans shows this tab.
     */
    public void select ()
    {
    }
}
