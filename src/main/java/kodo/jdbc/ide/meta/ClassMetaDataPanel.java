/*
 * Builds a two-tab Swing form over one class's metadata and writes the user's edits back only when
 * setValues is called. getComponent lazily creates the class tab (identity combo, object-id class
 * field, extent checkbox, class extensions) and the fields tab. In the fields tab a FieldModel
 * table holds one editable row per declared field, and selecting a row swaps in that field's
 * extensions component. Every editable part is registered with one DirtyAdapter, so any change
 * marks the panel dirty until setValues clears it. doValidation and setValues return at once until
 * getComponent has run.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.Validator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Form for the JDO metadata of a class: identity, extent, extensions and
 * the options of each field.
 */
public class ClassMetaDataPanel
    implements Dirty, Validator
{
    private static final Localizer _loc = Localizer.forPackage
        (ClassMetaDataPanel.class);

    /**
     * Identity codes in the order of the identity combo's entries, so a combo index maps to a code
     * by position and back through indexOf.
     */
    private static final int[] IDS = { ClassMetaData.ID_DATASTORE,
        ClassMetaData.ID_APPLICATION, ClassMetaData.ID_NONDURABLE };
    /**
     * Management codes in the order of the localized meta-manage labels, used by position in both
     * directions; for example code 1 sits at index 1 and so shows the second label.
     */
    private static final int[] MANAGE = { 3, 1, 0 };
    /**
     * Column keys; each becomes a localized header through meta-col- plus the key, and its
     * position is the column index that isCellEditable and FieldModel.setValues test.
     */
    private static final String[] COLS = { "name", "manage", "pk", "nulls",
        "dfg", "embedded", "element", "embedded-element", "key",
        "embedded-key" };

    private final ClassMetaData _meta;
    private final ClassLoader _loader;
    private final DirtyAdapter _dirty = new DirtyAdapter (this);
    /**
     * Caches one extensions component per field. It is filled only when a field row is selected,
     * so only those fields are validated and written.
     */
    private final Map _exts = new HashMap ();

    private JTabbedPane _tabs;
    private JComboBox _identity;
    private JTextField _oid;
    private JCheckBox _extent;
    private ExtensionsComponent _classExts;
    private FieldModel _model;

    public ClassMetaDataPanel (ClassMetaData meta, ClassLoader loader)
    {
        _meta = meta;
        _loader = loader;
    }

    /**
     * Builds the tabs on the first call and returns the same instance afterwards; _tabs being
     * non-null is what doValidation and setValues test.
     */
    public JComponent getComponent ()
    {
        if (_tabs != null)
            return _tabs;

        JPanel form = new JPanel (new GridLayout (0, 2, 8, 5));
        form.add (new JLabel (_loc.get ("meta-class")));
        form.add (new JLabel (_meta.getDescribedType ().getName ()));
        form.add (new JLabel (_loc.get ("meta-identity")));
        _identity = new JComboBox (new Object[]{ _loc.get ("meta-id-datastore"),
            _loc.get ("meta-id-application"), _loc.get ("meta-id-nondurable") });
        // An identity code missing from IDS falls back to index 0, the datastore entry.
        _identity.setSelectedIndex (indexOf (IDS, _meta.getIdentityType ()));
        form.add (_identity);
        form.add (new JLabel (_loc.get ("meta-oid")));
        _oid = new JTextField ((_meta.getObjectIdClass () == null) ? ""
            : _meta.getObjectIdClass ().getName ());
        form.add (_oid);
        form.add (new JLabel (_loc.get ("meta-extent")));
        _extent = new JCheckBox ("", _meta.getRequiresExtent ());
        form.add (_extent);

        _classExts = new ExtensionsComponent (_meta, "class-ext-");
        JPanel cls = new JPanel (new BorderLayout (5, 5));
        cls.add (form, BorderLayout.NORTH);
        cls.add (_classExts.getComponent (), BorderLayout.CENTER);

        _model = new FieldModel ();
        final JTable table = new JTable (_model);
        table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        // Columns 1 and 3 edit through combos of the same localized labels the rows store, so
        // FieldModel.setValues can turn a chosen label back into a code by its list position.
        table.getColumnModel ().getColumn (1).setCellEditor
            (new DefaultCellEditor (new JComboBox (split ("meta-manage"))));
        table.getColumnModel ().getColumn (3).setCellEditor
            (new DefaultCellEditor (new JComboBox (split ("meta-nulls"))));
        final JPanel fieldExts = new JPanel (new BorderLayout ());
        // Replaces the lower pane's content on each selection change; with no row selected (-1) it
        // is left empty. revalidate and repaint are needed because children are swapped after the
        // panel is shown.
        table.getSelectionModel ().addListSelectionListener
            (new ListSelectionListener ()
            {
                public void valueChanged (ListSelectionEvent lse)
                {
                    int row = table.getSelectedRow ();
                    fieldExts.removeAll ();
                    if (row != -1)
                        fieldExts.add (getExtensions (_model.field (row)).
                            getComponent ());
                    fieldExts.revalidate ();
                    fieldExts.repaint ();
                }
            });
        JSplitPane fields = new JSplitPane (JSplitPane.VERTICAL_SPLIT,
            new JScrollPane (table), fieldExts);
        fields.setResizeWeight (0.6);

        _tabs = new JTabbedPane ();
        _tabs.addTab (_loc.get ("meta-class-tab"), cls);
        _tabs.addTab (_loc.get ("meta-fields-tab"), fields);

        // Registered after every control exists. Field extension components are added later, in
        // getExtensions, as they are created.
        _dirty.manage (_identity);
        _dirty.manage (_oid);
        _dirty.manage (_extent);
        _dirty.manage (_classExts);
        _dirty.manage (_model);
        return _tabs;
    }

    /**
     * Creates a field's extensions component lazily, builds its Swing component, registers it with
     * the dirty adapter and caches it, so reselecting a field shows the same edits.
     */
    private ExtensionsComponent getExtensions (FieldMetaData fmd)
    {
        ExtensionsComponent ext = (ExtensionsComponent) _exts.get (fmd);
        if (ext == null)
        {
            ext = new ExtensionsComponent (fmd, "field-ext-");
            ext.getComponent ();
            _dirty.manage (ext);
            _exts.put (fmd, ext);
        }
        return ext;
    }

    /**
     * Turns a localized, comma-separated message into the list of choices shown in a combo.
     */
    private static String[] split (String key)
    {
        return Strings.split (_loc.get (key), ",", 0);
    }

    /**
     * Returns the position of val, or 0 when it is absent, so an unknown code maps to the first
     * entry.
     */
    private static int indexOf (int[] vals, int val)
    {
        for (int i = 0; i < vals.length; i++)
            if (vals[i] == val)
                return i;
        return 0;
    }

    /**
     * Checks the object-id class only under application identity, then the class extensions and
     * every cached field component. Any failure surfaces as the exception thrown by the failing
     * part.
     */
    public void doValidation ()
    {
        if (_tabs == null)
            return;
        if (IDS[_identity.getSelectedIndex ()] == ClassMetaData.ID_APPLICATION)
            loadOid ();
        _classExts.doValidation ();
        for (Iterator itr = _exts.values ().iterator ();
            itr.hasNext ();)
            ((ExtensionsComponent) itr.next ()).doValidation ();
    }

    /**
     * A blank name is rejected. Otherwise the class is loaded with initialize set to false, so no
     * static initializer runs, and any Throwable from loading is wrapped in a ValidationException
     * that names the class.
     */
    private Class loadOid ()
    {
        String name = _oid.getText ().trim ();
        if (name.length () == 0)
            throw new ValidationException (_loc.get ("meta-no-oid"));
        try
        {
            return Class.forName (name, false, _loader);
        }
        catch (Throwable t)
        {
            throw new ValidationException (_loc.get ("meta-bad-oid", name), t);
        }
    }

    /**
     * Write the edits into the metadata.
     */
    public void setValues ()
    {
        if (_tabs == null)
            return;
        // setIdentityType runs before loadOid, so if loading throws, the identity type is already
        // written and the later steps are not.
        int id = IDS[_identity.getSelectedIndex ()];
        _meta.setIdentityType (id);
        _meta.setObjectIdClass ((id == ClassMetaData.ID_APPLICATION)
            ? loadOid () : null);
        _meta.setRequiresExtent (_extent.isSelected ());
        _classExts.setValues ();
        _model.setValues ();
        // Only the field components cached by getExtensions are written; fields never selected
        // keep their extensions unchanged.
        for (Iterator itr = _exts.values ().iterator ();
            itr.hasNext ();)
            ((ExtensionsComponent) itr.next ()).setValues ();
        _dirty.setDirty (false);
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
        return _meta.getDescribedType ().getName ();
    }

    /**
     * One row per declared field (managed or not); edits are kept in the
     * rows until {@link #setValues}.
     */
    private class FieldModel
        extends AbstractTableModel
    {
        /**
         * Parallel lists: the row at index i holds the editable values of the field at index i.
         * Declared managed fields come first, then unmanaged ones.
         */
        private final List _fields = new ArrayList ();
        private final List _rows = new ArrayList ();

        public FieldModel ()
        {
            add (_meta.getDeclaredFields ());
            add (_meta.getDeclaredUnmanagedFields ());
        }

        private void add (FieldMetaData[] fmds)
        {
            // Management codes become labels through MANAGE. The null-value code is used directly
            // as the index into the meta-nulls labels, so those labels must list one entry per
            // code in code order. Type names that are null are shown as empty strings.
            String[] manage = split ("meta-manage");
            String[] nulls = split ("meta-nulls");
            for (int i = 0; i < fmds.length; i++)
            {
                FieldMetaData f = fmds[i];
                _fields.add (f);
                _rows.add (new Object[]{ f.getName (),
                    manage[indexOf (MANAGE, f.getManagement ())],
                    Boolean.valueOf (f.isPrimaryKey ()),
                    nulls[f.getNullValue ()],
                    Boolean.valueOf (f.isInDefaultFetchGroup ()),
                    Boolean.valueOf (f.isEmbedded ()),
                    str (f.getElementTypeName ()),
                    Boolean.valueOf (f.isElementEmbedded ()),
                    str (f.getKeyTypeName ()),
                    Boolean.valueOf (f.isKeyEmbedded ()) });
            }
        }

        private String str (String s)
        {
            return (s == null) ? "" : s;
        }

        FieldMetaData field (int row)
        {
            return (FieldMetaData) _fields.get (row);
        }

        public int getRowCount ()
        {
            return _rows.size ();
        }

        public int getColumnCount ()
        {
            return COLS.length;
        }

        public String getColumnName (int col)
        {
            return _loc.get ("meta-col-" + COLS[col]);
        }

        /**
         * The type is taken from the first row's value, so the Boolean columns report
         * Boolean.class and JTable draws and edits them as checkboxes.
         */
        public Class getColumnClass (int col)
        {
            return (getValueAt (0, col) == null) ? Object.class
                : getValueAt (0, col).getClass ();
        }

        public Object getValueAt (int row, int col)
        {
            return ((Object[]) _rows.get (row))[col];
        }

        /**
         * Element options only for containers, key options only for maps.
         */
        public boolean isCellEditable (int row, int col)
        {
            // Column 0, the name, is never editable. Columns 6 and 7 need an array, collection or
            // map field, and columns 8 and 9 need a map.
            int code = field (row).getTypeCode ();
            if (col >= 8)
                return code == JDOTypes.TYPE_MAP;
            if (col >= 6)
                return code == JDOTypes.TYPE_ARRAY || code == JDOTypes.TYPE_COLLECTION
                    || code == JDOTypes.TYPE_MAP;
            return col > 0;
        }

        /**
         * Edits stay in the row array, and the metadata is untouched until setValues.
         */
        public void setValueAt (Object val, int row, int col)
        {
            ((Object[]) _rows.get (row))[col] = val;
            fireTableCellUpdated (row, col);
        }

        /**
         * Writes each row back by position. Combo labels are turned back into codes through their
         * index in the same localized lists; for example the label at index 2 of meta-manage
         * becomes MANAGE[2].
         */
        void setValues ()
        {
            List manage = Arrays.asList (split ("meta-manage"));
            List nulls = Arrays.asList (split ("meta-nulls"));
            for (int i = 0; i < _rows.size (); i++)
            {
                Object[] r = (Object[]) _rows.get (i);
                FieldMetaData f = field (i);
                f.setManagement (MANAGE[manage.indexOf (r[1])]);
                f.setPrimaryKey (((Boolean) r[2]).booleanValue ());
                f.setNullValue (nulls.indexOf (r[3]));
                // The fetch-group setter is called only when the row differs from the field's
                // current value, so an untouched row leaves the setter uncalled.
                if (!r[4].equals (Boolean.valueOf (f.isInDefaultFetchGroup ())))
                    f.setInDefaultFetchGroup (((Boolean) r[4]).booleanValue ());
                f.setEmbedded (((Boolean) r[5]).booleanValue ());
                // Element and key type names are written only for field kinds that allow them, and
                // only when the text differs from the current name. A blank entry becomes null
                // through name.
                if (isCellEditable (i, 6) && !r[6].equals (str
                    (f.getElementTypeName ())))
                    f.setElementTypeName (name (r[6]));
                if (isCellEditable (i, 7))
                    f.setElementEmbedded (((Boolean) r[7]).booleanValue ());
                if (isCellEditable (i, 8) && !r[8].equals (str
                    (f.getKeyTypeName ())))
                    f.setKeyTypeName (name (r[8]));
                if (isCellEditable (i, 9))
                    f.setKeyEmbedded (((Boolean) r[9]).booleanValue ());
            }
        }

        /**
         * Trims the text and maps an empty result to null, so clearing the cell removes the type
         * name.
         */
        private String name (Object val)
        {
            String s = ((String) val).trim ();
            return (s.length () == 0) ? null : s;
        }
    }
}
