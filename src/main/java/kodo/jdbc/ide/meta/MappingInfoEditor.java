/*
 * Presents one mapping info as a titled panel with a combo of the type editors the factory reports
 * as available and, below it, the value component of the chosen type. getComponent builds
 * everything once and preselects the editor whose mapping type matches the info. Changing the
 * combo swaps in a fresh, empty component and marks the editor dirty. setValues copies the
 * component's values back into the info, or clears it when the none type yields no values.
 * setUserObject must run before getComponent to change which types are offered.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kodo.jdbc.meta.MappingInfo;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Edits one mapping info: a choice of the mapping types the factory offers
 * and the editing component of the chosen type.
 */
public class MappingInfoEditor
    implements Dirty, Validator
{
    private static final Localizer _loc = Localizer.forPackage
        (MappingInfoEditor.class);

    /**
     * Not final, because setValues creates an info when none was given.
     */
    private MappingInfo _info;
    private final TypeEditorFactory _factory;
    private final FieldMetaData _fmd;
    private final SLabel _label;
    private final DirtyAdapter _dirty = new DirtyAdapter (this);
    private Object _uo;

    private JPanel _panel;
    private JPanel _edit;
    private JComboBox _types;
    private TypeEditor[] _editors;
    /**
     * The value component now shown; it stays null when no editor types are available, which makes
     * doValidation and setValues do nothing.
     */
    private MappingValueComponent _comp;

    /**
     * @param info the info to edit, or null if not yet defined
     */
    public MappingInfoEditor (MappingInfo info, TypeEditorFactory factory,
        SLabel label)
    {
        this (info, factory, null, label);
    }

    public MappingInfoEditor (MappingInfo info, TypeEditorFactory factory,
        FieldMetaData fmd, SLabel label)
    {
        _info = info;
        _factory = factory;
        _fmd = fmd;
        _label = label;
    }

    /**
     * The metadata object (class, field or field type) handed to the
     * factory to choose the available types.
     */
    public void setUserObject (Object uo)
    {
        _uo = uo;
    }

    public JComponent getComponent ()
    {
        if (_panel != null)
            return _panel;

        // The user object takes precedence over the field metadata when asking the factory for
        // types, and a null answer is treated as no types.
        _editors = _factory.available ((_uo == null) ? _fmd : _uo, _info);
        if (_editors == null)
            _editors = new TypeEditor[0];

        _panel = new JPanel (new BorderLayout (5, 5));
        _panel.setBorder (BorderFactory.createTitledBorder (_label.getLabel ()));
        _panel.setToolTipText (IdeUtils.wrapToolTip (_label.getDesc ()));
        _edit = new JPanel (new BorderLayout ());
        _panel.add (_edit, BorderLayout.CENTER);
        // With no types the panel shows only a message and no combo is created.
        if (_editors.length == 0)
        {
            _edit.add (new JLabel (_loc.get ("mappinginfo-no-types")));
            return _panel;
        }

        _types = new JComboBox ();
        int sel = -1;
        // A missing info is matched against the none type. The first editor whose type equals it
        // is chosen; for example, with types none, a and b and an info of type b, sel is 2.
        String type = (_info == null) ? NoneEditor.NONE_TYPE
            : _info.getMappingType ();
        for (int i = 0; i < _editors.length; i++)
        {
            _types.addItem (_editors[i].getLabel ());
            if (sel == -1 && _editors[i].getMappingType ().equals (type))
                sel = i;
        }
        JPanel top = new JPanel (new FlowLayout (FlowLayout.LEFT));
        top.add (new JLabel (_loc.get ("mappinginfo-type")));
        top.add (_types);
        _panel.add (top, BorderLayout.NORTH);

        // With no match the first editor is shown unfilled. The listener is added only after the
        // initial selection is set, so building the panel fires no change and does not mark it
        // dirty.
        show (Math.max (sel, 0), sel != -1);
        _types.setSelectedIndex (Math.max (sel, 0));
        _types.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                // A new type starts from an empty component instead of the info's values, because
                // those belong to the previous type.
                show (_types.getSelectedIndex (), false);
                _dirty.setDirty (true);
            }
        });
        return _panel;
    }

    /**
     * Show the component of the editor at <code>index</code>, filled from
     * the info when <code>fill</code>.
     */
    private void show (int index, boolean fill)
    {
        // Each call builds a new component and registers it with the dirty adapter; fill copies
        // the info's values into it only for the initially matched type.
        _comp = _editors[index].newComponent ();
        if (fill)
            _comp.fromValues (MappingValue.fromMappingInfo (_info));
        _dirty.manage (_comp);
        // The combo's tooltip follows the shown type, so it is updated on every switch.
        _types.setToolTipText (IdeUtils.wrapToolTip
            (_editors[index].getTypeDescription ()));
        _edit.removeAll ();
        _edit.add (_comp.getComponent (), BorderLayout.CENTER);
        _edit.revalidate ();
        _edit.repaint ();
    }

    public void doValidation ()
    {
        if (_comp != null)
            _comp.doValidation ();
    }

    /**
     * Write the edits into the info and return it; null for no mapping
     * (the info, if any, is cleared then).
     */
    public MappingInfo setValues ()
    {
        // Without a shown component nothing was edited, and the info is returned as given,
        // possibly null.
        if (_comp == null)
            return _info;

        MappingValue[] vals = _comp.toValues ();
        // Identity comparison with the NULL sentinel. No values together with the none type means
        // no mapping: an existing info is emptied and its type reset, and null is returned.
        if (vals == MappingValue.NULL
            && NoneEditor.NONE_TYPE.equals (_comp.getMappingType ()))
        {
            if (_info != null)
            {
                _info.removeAllAttributes ();
                _info.setMappingType (null);
            }
            _dirty.setDirty (false);
            return null;
        }

        // Otherwise the attributes are replaced as a whole: the old ones are removed before the
        // type and the new values are written.
        if (_info == null)
            _info = new MappingInfo ();
        _info.removeAllAttributes ();
        _info.setMappingType (_comp.getMappingType ());
        MappingValue.toMappingInfo (_info, vals);
        _dirty.setDirty (false);
        return _info;
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }

    public String toString ()
    {
        return _label.getLabel ();
    }
}
