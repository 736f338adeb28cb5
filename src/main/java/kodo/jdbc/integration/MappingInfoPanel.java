/*
 * Builds a panel of mapping editors for one class mapping, chosen through a combo box: one editor
 * for the class mapping, one for its version indicator, one for its class indicator, and one per
 * field. Each editor is registered with a shared dirty tracker and stored in a map keyed by its
 * combo item, so the combo panel can show the editor for the selected item. setValues pushes
 * editor contents back into the mapping info and clears the dirty flag. The constructor tries to
 * load the mapped class so that field editors can be told each field's declared type.
 */
package kodo.jdbc.integration;

import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.SLabel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * A component for editing ClassMappingInfo.
 */
public class MappingInfoPanel
        implements Dirty {
    static Class mappingInfoPanelClass;

    /**
     * The Class object is looked up by name on first use and cached in mappingInfoPanelClass. A
     * failed lookup surfaces as NoClassDefFoundError during class initialization.
     */
    private static Localizer _loc = Localizer.forPackage
        (mappingInfoPanelClass == null 
        ? mappingInfoPanelClass = classForName("kodo.jdbc.integration.MappingInfoPanel") 
        : mappingInfoPanelClass);
    private final static String CLASS = _loc.get("mappinginfo-class-label");
    private final static String VERSION = _loc.get("mappinginfo-version-label");
    private final static String CLASSIND = _loc. get("mappinginfo-classind-label");

    /**
     * Tracks whether any managed editor has unsaved changes and notifies the listeners registered
     * through addDirtyListener.
     */
    private DirtyAdapter _dirty = new DirtyAdapter(this);
    private ClassMappingInfo _info;
    private Class _class;
    private ClassLoader _loader;
    /**
     * Maps each combo item (a localized label string or a field name) to its editor. A field name
     * equal to one of the label strings would replace that entry.
     */
    Map _editorMap = new HashMap();

    private ComboPanel _panel;
    private MappingInfoEditor _mapping;
    private MappingInfoEditor _version;
    private MappingInfoEditor _ind;
    private MappingInfoEditor[] _fields;

    
    public MappingInfoPanel(ClassMappingInfo info, ClassLoader loader) {
        _info = info;
        _loader = loader;
        // If the class cannot be loaded, _class stays null and field editors get no type, so
        // SimpleFieldFactory offers its full editor list for every field.
        try {
            _class = Class.forName(info.getClassName(), true, loader);
        } catch (ClassNotFoundException cnfe) {
        }
        init();
    }

    public void setValues() {
        // The two indicator editors return the values to store, and those are set on the info. The
        // return values of the class and field editor calls are not used.
        _info.setClassIndicator(_ind.setValues());
        _info.setVersionIndicator(_version.setValues());
        _mapping.setValues();
        for (int i = 0; i < _fields.length; i++)
            _fields[i].setValues();
        _dirty.setDirty(false);
    }

    public JComponent getComponent() {
        return _panel;
    }

    public MappingInfo getMappingInfo() {
        return _info;
    }

    private void init() {
        _panel = new ComboPanel(new SLabel(_loc.get("mappinginfo-select", _info.getClassName()),
                _loc.get("mappinginfo-select-desc")), BorderFactory.createLoweredBevelBorder()) {

            // Resolves the selected item's editor through _editorMap, which is filled below before
            // each item is added to the combo.
            public JComponent getComponent(Object selected) {
                return ((MappingInfoEditor) _editorMap.get(selected)).getComponent();
            }
        };

        _mapping = new MappingInfoEditor(_info, SimpleClassTEFactories.CLASS,
                SLabel.get(_loc, "mappinginfo-class"));
        _mapping.getComponent();
        _dirty.manage(_mapping);
        _editorMap.put(CLASS, _mapping);
        _panel.addItem(CLASS);

        _version = new MappingInfoEditor((_info == null) ? null : _info.
                getVersionIndicator(), SimpleClassTEFactories.VERSION,
                SLabel.get(_loc,
                "mappinginfo-version"));
        _version.getComponent();
        _dirty.manage(_version);
        _editorMap.put(VERSION, _version);
        _panel.addItem(VERSION);

        _ind = new MappingInfoEditor((_info == null) ? null : _info.
                getClassIndicator(), SimpleClassTEFactories.INDICATOR,
                SLabel.get(_loc, "mappinginfo-classind"));
        _ind.getComponent();
        _dirty.manage(_ind);
        _editorMap.put(CLASSIND, _ind);
        _panel.addItem(CLASSIND);

        FieldMappingInfo[] fields = _info.getFields();
        _fields = new MappingInfoEditor[fields.length];
        for (int i = 0; i < fields.length; i++) {
            _fields[i] = new MappingInfoEditor(fields[i],
                    SimpleFieldFactory.getInstance(),
                    new SLabel(_loc.get("mappinginfo-field", fields[i].getName()),
                    _loc.get("mappinginfo-field", fields[i].getName())));
            // Passes the field's declared Java type as the user object, which
            // SimpleFieldFactory.available uses to narrow the editor choices. Any lookup failure
            // leaves the user object unset, for example an inherited field, which getDeclaredField
            // does not find.
            if (_class != null) {
                try {
                    _fields[i].setUserObject(_class.getDeclaredField(fields
                            [i].getName()).getType());
                } catch (Exception e) {
                }
            }
            _fields[i].getComponent();
            _dirty.manage(_fields[i]);
            // Fields are keyed and listed by name, in the order returned by getFields.
            _editorMap.put(fields[i].getName(), _fields[i]);
            _panel.addItem(fields[i].getName());
        }
    }

    public String toString() {
        return _info.getClassName();
    }

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener l) {
        _dirty.addDirtyListener(l);
    }

    public void removeDirtyListener(DirtyListener l) {
        _dirty.removeDirtyListener(l);
    }

    /**
     * Turns the checked ClassNotFoundException into an error so the method can be used inside a
     * static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
