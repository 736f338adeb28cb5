// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled text field.
 */
public class StringFieldEditor
    extends FieldEditor
{
    private Text _text;

    public StringFieldEditor (String name, String labelText,
        Composite parent)
    {
        super (name, labelText, parent);
    }

    /**
     * Takes the label text, unlike JFace, whose doFillIntoGrid takes the grid's column count.
     */
    protected void doFillIntoGrid (Composite parent, String label)
    {
        new Label (parent, SWT.NONE).setText (label);
        _text = new Text (parent, SWT.BORDER | SWT.SINGLE);
        _text.setLayoutData (new GridData (GridData.FILL_HORIZONTAL));
    }

    public String getStringValue ()
    {
        return _text.getText ();
    }

    public void load ()
    {
        _text.setText (getPreferenceStore ().getString (getPreferenceName ()));
    }

    public void store ()
    {
        getPreferenceStore ().setValue (getPreferenceName (),
            getStringValue ());
    }
}
