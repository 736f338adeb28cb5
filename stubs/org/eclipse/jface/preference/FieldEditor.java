// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import org.eclipse.swt.widgets.Composite;

/**
 * Edits one preference: its controls fill a row of a two-column grid.
 */
public abstract class FieldEditor
{
    private final String _name;
    private IPreferenceStore _store;

    protected FieldEditor (String name, String labelText, Composite parent)
    {
        _name = name;
        doFillIntoGrid (parent, labelText);
    }

    protected abstract void doFillIntoGrid (Composite parent, String label);

    public String getPreferenceName ()
    {
        return _name;
    }

    public IPreferenceStore getPreferenceStore ()
    {
        return _store;
    }

    public void setPreferenceStore (IPreferenceStore store)
    {
        _store = store;
    }

    /**
     * Show the stored value.
     */
    public abstract void load ();

    /**
     * Store the value shown.
     */
    public abstract void store ();
}
