// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import org.eclipse.swt.widgets.Composite;

/**
 * A text field for a whole number; text that is not one is not stored.
 */
public class IntegerFieldEditor
    extends StringFieldEditor
{
    public IntegerFieldEditor (String name, String labelText,
        Composite parent)
    {
        super (name, labelText, parent);
    }

    public void store ()
    {
        try
        {
            // Drops bad text silently; Eclipse shows an error instead.
            Integer.parseInt (getStringValue ().trim ());
            getPreferenceStore ().setValue (getPreferenceName (),
                getStringValue ().trim ());
        }
        catch (NumberFormatException nfe)
        {
        }
    }
}
