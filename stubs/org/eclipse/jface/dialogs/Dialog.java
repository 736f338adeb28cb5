// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.dialogs), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.dialogs;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog: a dialog area over an OK and a Cancel button.
 */
public class Dialog
    extends Window
{
    protected Dialog (Shell parent)
    {
        super (parent);
        setShellStyle (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    protected Control createContents (Composite parent)
    {
        Composite composite = new Composite (parent, SWT.NONE);
        composite.setLayout (new GridLayout ());
        createDialogArea (composite);
        Composite bar = new Composite (composite, SWT.NONE);
        bar.setLayout (new GridLayout (2, true));
        bar.setLayoutData (new GridData (GridData.HORIZONTAL_ALIGN_END));
        button (bar, IDialogConstants.OK_ID, "OK");
        button (bar, IDialogConstants.CANCEL_ID, "Cancel");
        return composite;
    }

    private void button (Composite bar, final int id, String label)
    {
        Button button = new Button (bar, SWT.PUSH);
        button.setText (label);
        button.addSelectionListener (new SelectionAdapter ()
        {
            public void widgetSelected (SelectionEvent e)
            {
                buttonPressed (id);
            }
        });
    }

    protected Control createDialogArea (Composite parent)
    {
        Composite composite = new Composite (parent, SWT.NONE);
        composite.setLayout (new GridLayout ());
        composite.setLayoutData (new GridData (GridData.FILL_BOTH));
        return composite;
    }

    protected void buttonPressed (int id)
    {
        // Unlike JFace, which calls okPressed or cancelPressed, this stub sets the return code and
        // closes itself, and treats any id other than OK as Cancel.
        setReturnCode ((id == IDialogConstants.OK_ID) ? OK : CANCEL);
        close ();
    }
}
