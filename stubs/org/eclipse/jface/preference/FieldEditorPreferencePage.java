// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A preference page of field editors in a grid, each showing its stored
 * value; OK stores them all.
 */
public abstract class FieldEditorPreferencePage
{
    public static final int GRID = 1;

    private final List _fields = new ArrayList ();
    private IPreferenceStore _store;
    private String _description;
    private Composite _parent;

    protected FieldEditorPreferencePage (int style)
    {
    }

    public void setPreferenceStore (IPreferenceStore store)
    {
        _store = store;
    }

    public IPreferenceStore getPreferenceStore ()
    {
        return _store;
    }

    public void setDescription (String description)
    {
        _description = description;
    }

    protected Composite getFieldEditorParent ()
    {
        return _parent;
    }

    protected void addField (FieldEditor editor)
    {
        _fields.add (editor);
        // Loads at once, unlike Eclipse, which sets the store and loads every field only after
        // createFieldEditors.
        editor.setPreferenceStore (_store);
        editor.load ();
    }

    protected abstract void createFieldEditors ();

    /**
     * The host's call: build the page in the parent.
     */
    public void createControl (Composite parent)
    {
        _parent = new Composite (parent, SWT.NONE);
        _parent.setLayout (new GridLayout (2, false));
        if (_description != null)
            new Label (_parent, SWT.WRAP).setText (_description);
        new Label (_parent, SWT.NONE);
        createFieldEditors ();
    }

    public Control getControl ()
    {
        return _parent;
    }

    /**
     * The host's call on OK: store every field.
     */
    public boolean performOk ()
    {
        for (int i = 0; i < _fields.size (); i++)
            ((FieldEditor) _fields.get (i)).store ();
        return true;
    }
}
