/*
 * Edits one class's mapping info through several MappingInfoEditor delegates: one each for class,
 * version indicator and class indicator, and one per field. A ComboPanel lists these delegates and
 * shows the one that is picked. The panel is built lazily on the first getComponent call, which
 * also creates the field delegates that doValidation and save loop over. Each delegate's dirty
 * state is managed by a DirtyAdapter, so edits in any delegate mark the editor dirty. save writes
 * the delegate values back into the mapping info, stores it through the factory's repository, and
 * clears the dirty flag.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Edits a class' mappings.
 *
 */
public class MappingEditor
    implements Editor, Validator, Dirty
{
    private static final Localizer _loc = Localizer.forPackage
        (MappingEditor.class);
    private static final IconManager _icon = IconManager.forClass
        (MetaDataIde.class);
    /**
     * These localized labels are the fixed combo items, and getEditorForSelected compares against
     * them.
     */
    private static final String CLASS = _loc.get
        ("mapping-editor-class-label");
    private static final String VERSION = _loc.get
        ("mapping-editor-version-label");
    private static final String CLSIND = _loc.get
        ("mapping-editor-classind-label");

    /**
     * Holds dirty state and listeners for this editor and for every delegate it manages.
     */
    private DirtyAdapter _dirty;
    private ClassMetaData _meta;
    private ClassMappingInfo _info;
    private MappingEditorFactory _factory;
    private JComponent _component;
    private Map _editorMap;

    private MappingInfoEditor _class;
    private MappingInfoEditor _version;
    private MappingInfoEditor _classInd;
    /**
     * Filled only by buildComponent, one delegate per field of the mapping info, in the same
     * order.
     */
    private MappingInfoEditor[] _fields;

    public MappingEditor(ClassMetaData meta, ClassMappingInfo info,
        MappingEditorFactory factory) {
        _meta = meta;
        _info = info;
        _factory = factory;
        _dirty = new DirtyAdapter(this);
    }

    /**
     * Builds the panel on first use and returns the same scroll pane afterwards.
     */
    public JComponent getComponent() {
        if (_component == null)
            buildComponent();
        return _component;
    }

    public EditorFactory getFactory() {
        return _factory;
    }

    /**
     * "$MI$" plus the class name, for example "$MI$pkg.Foo", which MappingEditorFactory.getEditor
     * takes apart again.
     */
    public String getId() {
        return MappingEditorFactory.ID_PREFIX + _info.getClassName();
    }

    public String getLabel() {
        return _info.getClassName();
    }

    public Icon getIcon() {
        return _icon.getIcon("mapping.gif");
    }

    public void notifyActivate() {}
    public void notifyClose() {}

    /**
     * Validates each delegate that has been created; the field loop needs buildComponent to have
     * run first.
     */
    public void doValidation() {
        if (_class != null)
            _class.doValidation();
        if (_classInd != null)
            _classInd.doValidation();
        if (_version != null)
            _version.doValidation();

        for (int i = 0; i < _fields.length; i++)
            _fields[i].doValidation();
    }

    /**
     * The indicator delegates return new values that are set on the mapping info, while the class
     * and field delegates only apply their values through setValues; after that the whole info is
     * stored.
     */
    public void save() {
        if (_classInd != null)
            _info.setClassIndicator(_classInd.setValues());
        if (_version != null)
            _info.setVersionIndicator(_version.setValues());
        if (_class != null)
            _class.setValues();

        for (int i = 0; i < _fields.length; i++)
            _fields[i].setValues();

        _factory.getRepository().save(_info);
        // Clearing dirty informs the listeners, so the pane drops the dirty marker from the tab
        // title.
        setDirty(false);
    }

    /**
     * Each delegate gets the class or field metadata as its user object, has its component built
     * at once, is placed under dirty management, and gets one combo item.
     */
    private void buildComponent() {
        ComboPanel panel = new ComboPanel(new SLabel(_loc.get
            ("mapping-editor-select", _info.getClassName()), _loc.get
            ("mapping-editor-select-desc")),
            BorderFactory.createLoweredBevelBorder()) {
            // The combo asks for the component to show for each selected item.
            public JComponent getComponent(Object selected) {
                return getEditorForSelected(selected);
            }
        };

        // Create the delegates.
        _class = new MappingInfoEditor(_info,
            _factory.getClassFactories().getClassFactory(),
            SLabel.get(_loc, "mapping-editor-class"));
        _class.setUserObject(_meta);
        _class.getComponent();
        _dirty.manage(_class);
        panel.addItem(CLASS);

        _version = new MappingInfoEditor(_info.getVersionIndicator(),
            _factory.getClassFactories().getVersionFactory(),
            SLabel.get(_loc, "mapping-editor-version"));
        _version.setUserObject(_meta);
        _version.getComponent();
        _dirty.manage(_version);
        panel.addItem(VERSION);

        _classInd = new MappingInfoEditor(_info.getClassIndicator(),
            _factory.getClassFactories().getClassIndFactory(),
            SLabel.get(_loc, "mapping-editor-classind"));
        _classInd.setUserObject(_meta);
        _classInd.getComponent();
        _dirty.manage(_classInd);
        panel.addItem(CLSIND);

        // Create the field editors.
        FieldMappingInfo[] fields = _info.getFields();
        // Field editors are also indexed by field name, because the combo item for a field is its
        // name.
        _fields = new MappingInfoEditor[fields.length];
        _editorMap = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            _fields[i] = new MappingInfoEditor(fields[i], _factory.
                getFieldFactory(), _meta.getField(fields[i].getName()),
                new SLabel(_loc.get("mapping-editor-field-label",
                fields[i].getName()), _loc.get
                ("mapping-editor-field-desc")));
            _fields[i].setUserObject(_meta.getField(fields[i].getName()));
            _fields[i].getComponent();
            _dirty.manage(_fields[i]);
            _editorMap.put(fields[i].getName(), _fields[i]);
            panel.addItem(fields[i].getName());
        }

        _component = new JScrollPane(panel, JScrollPane.
            VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
    }

    public void setDirty(boolean val) {
        _dirty.setDirty(val);
    }

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }

    /**
     * Checks the three fixed labels first; any other item is looked up as a field name.
     */
    public JComponent getEditorForSelected(Object selected) {
        if (CLASS.equals(selected))
            return _class.getComponent();
        if (VERSION.equals(selected))
            return _version.getComponent();
        if (CLSIND.equals(selected))
            return _classInd.getComponent();
        return ((MappingInfoEditor)_editorMap.get(selected)).getComponent();
    }
}
