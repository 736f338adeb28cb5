// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import org.eclipse.swt.widgets.Composite;

/**
 * A text field for a file path.
 */
public class FileFieldEditor
    extends StringFieldEditor
{
    /**
     * Has no Browse button, unlike Eclipse's.
     */
    public FileFieldEditor (String name, String labelText, Composite parent)
    {
        super (name, labelText, parent);
    }
}
