/*
 * Edits a class's metadata through one ClassMetaDataPanel, which is built as soon as the editor is
 * created, using the described type's class loader. Dirty state comes from a DirtyAdapter that
 * manages the panel, so edits there mark the editor dirty. doValidation passes to the panel, and
 * save writes the panel values back, stores the metadata through the factory's repository, and
 * clears the dirty flag.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.Validator;

import javax.swing.Icon;
import javax.swing.JComponent;

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Editor of meta data.
 *
 */
public class MetaDataEditor
    implements Editor, Validator, Dirty
{
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataEditor.class);
    private static final IconManager _icon = IconManager.forClass
        (MetaDataIde.class);

    private DirtyAdapter _dirty;
    private ClassMetaData _meta;
    private MetaDataEditorFactory _factory;
    private ClassMetaDataPanel _panel;

    public MetaDataEditor(ClassMetaData meta, MetaDataEditorFactory factory) {
        _meta = meta;
        _factory = factory;
        _dirty = new DirtyAdapter(this);

        // The panel is given the described class's own loader.
        _panel = new ClassMetaDataPanel(_meta, _meta.getDescribedType()
            .getClassLoader());
        _dirty.manage(_panel);
    }

    public void setDirty(boolean dirty) {
        _dirty.setDirty(dirty);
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

    public JComponent getComponent() {
        return _panel.getComponent();
    }

    public EditorFactory getFactory() {
        return _factory;
    }

    /**
     * "$MD$" plus the class name, for example "$MD$pkg.Foo".
     */
    public String getId() {
        return "$MD$" +
            _meta.getDescribedType().getName();
    }

    public Icon getIcon() {
        return _icon.getIcon("metadata.gif");
    }

    public String getLabel() {
        return _meta.getDescribedType().getName();
    }

    public void notifyActivate() {}
    public void notifyClose() {}

    public void doValidation () { _panel.doValidation(); }

    /**
     * Panel values are applied to the metadata before it is stored.
     */
    public void save() {
        _panel.setValues();

        _factory.getRepository().save(_meta);
        // Clearing dirty informs the listeners, such as the editing pane's tab title.
        setDirty(false);
    }
}
