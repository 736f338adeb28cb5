// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A check box.
 */
public class BooleanFieldEditor
    extends FieldEditor
{
    private Button _box;

    public BooleanFieldEditor (String name, String labelText,
        Composite parent)
    {
        super (name, labelText, parent);
    }

    protected void doFillIntoGrid (Composite parent, String label)
    {
        _box = new Button (parent, SWT.CHECK);
        _box.setText (label);
        GridData data = new GridData ();
        data.horizontalSpan = 2;
        _box.setLayoutData (data);
    }

    public void load ()
    {
        // With no store set this throws, whereas JFace's load and store do nothing when no store
        // is set.
        _box.setSelection (getPreferenceStore ().getBoolean
            (getPreferenceName ()));
    }

    public void store ()
    {
        getPreferenceStore ().setValue (getPreferenceName (),
            String.valueOf (_box.getSelection ()));
    }
}
