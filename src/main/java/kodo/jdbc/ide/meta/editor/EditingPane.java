/*
 * Keeps a tabbed pane of open editors built by registered factories, adds Save and Close items to
 * the IDE File menu, and stores which editors were open so they come back in the next session.
 * Editors come in either through a factory lookup by factory id and editor id, or directly, and
 * both routes go through addImpl. addImpl records each editor twice, as editor id to tab component
 * and as tab component to editor. Tab selection changes and dirty events from editors keep the tab
 * titles and the enabled state of Save and Close current. A successful save is reported to the
 * registered EditorListeners.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.Storage;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Manages a list of open {@link Editor}s.
 *
 */
public class EditingPane
    implements DirtyListener
{
    private static final Localizer _loc = Localizer.forPackage
        (EditingPane.class);
    /**
     * Storage key for an array property listing one storage id per open editor that has a factory.
     */
    private static final String EDITORS = "editors.all";
    /**
     * Joins a factory id and an editor id into a storage id, for example "MAPPINGINFO$" and
     * "$MI$pkg.Foo" give "MAPPINGINFO$*$MI$pkg.Foo".
     */
    private static final String ID_SEP = "*";
    /**
     * Suffix added to a tab title while its editor reports unsaved changes.
     */
    private static final String DIRTY = _loc.get("editing-dirty");

    private Storage _sto = Storage.forClass(EditingPane.class);

    /**
     * Factory id to factory, filled once by the constructor.
     */
    private Map _factoryMap = new HashMap();
    /**
     * Editor id to tab component; isShowing and bringToFront only look here.
     */
    private Map _componentMap = new HashMap();
    /**
     * Tab component to editor, so the selected tab can be turned back into its editor.
     */
    private Map _editorMap = new HashMap();

    private JPanel _panel;
    private JTabbedPane _tabs;
    private SMenu _save;
    private SMenu _close;

    /**
     * A set, so adding the same listener twice has no extra effect.
     */
    private Set _editorListeners = new HashSet();

    private String _oldId = null;

    /**
     * Init editor with the given factories.
     */
    public EditingPane(EditorFactory[] factories) {
        // A null array simply registers no factories; if two factories share an id, the later one
        // replaces the earlier.
        for (int i = 0; factories != null && i < factories.length; i++)
            _factoryMap.put(factories[i].getId(), factories[i]);
        // init must run first because restoreEditors adds tabs to _tabs, and checkTabs then sets
        // the menu state for whatever was restored.
        init();
        restoreEditors();
        checkTabs();
    }

    private void init() {
        SMenu file = Ide.getManager().getMenu().get(IdeConstants.FILE);
        _save = file.addItem(_loc.get("editing-save"), KeyEvent.VK_S,
            KeyEvent.VK_S, null, new ActionListener() {
                public void actionPerformed(ActionEvent ae) { save(); }
            });
        _close = file.addItem(IdeConstants.CLOSE, KeyEvent.VK_C,
            KeyEvent.VK_W, null, new ActionListener() {
                public void actionPerformed(ActionEvent ae) { closeActive(); }
            });

        _panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Full weights and BOTH fill make the tabbed pane take up all of the panel.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        _tabs = new JTabbedPane(SwingConstants.BOTTOM);
        // On each selection change, the newly selected tab's editor is told it is active; nothing
        // is called when no tab is selected.
        _tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                Editor edit = (Editor) _editorMap.get(_tabs.
                    getSelectedComponent());
                if (edit != null)
                    edit.notifyActivate();
            }
        });
        _panel.add(_tabs, gbc);

        // A second listener updates Save and Close whenever the selection changes, including when
        // tabs are added or removed.
        _tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) { checkTabs(); }
        });
    }

    /**
     * Add an {@link EditorListener} to this pane.
     */
    public void addEditorListener(EditorListener listener) {
        _editorListeners.add(listener);
    }

    /**
     * Remove an {@link EditorListener} from this pane.
     */
    public void removeEditorListener(EditorListener listener) {
        _editorListeners.remove(listener);
    }

    /**
     * Fire event to all {@link EditorListener}s.
     */
    private void fireEditorEvent(String factory, String editor) {
        // Reports only saves; the factory id is null for editors without a factory.
        for (Iterator i = _editorListeners.iterator(); i.hasNext();)
            ((EditorListener) i.next()).editorSaved(factory, editor);
    }

    /**
     * Scans every open editor for the one equal to the dirty source, then resets its tab title to
     * the plain label, adding DIRTY only while it is dirty.
     */
    public void dirtyChanged(Dirty dirty) {
        synchronized (_editorMap) {
            JComponent component;
            Editor editor;
            int index;
            String newTab;
            for (Iterator i = _editorMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                editor = (Editor) entry.getValue();
                if (!dirty.equals(editor))
                    continue;

                component = (JComponent) entry.getKey();
                index = _tabs.indexOfComponent(component);
                newTab = editor.getLabel();
                if (dirty.isDirty())
                    newTab = newTab + DIRTY;
                _tabs.setTitleAt(index, newTab);
            }
        }
        // The changed editor may be the selected one, so Save is recomputed.
        checkTabs();
    }

    /**
     * Saves only the selected editor; with no tab selected, or a component that has no editor,
     * nothing happens.
     */
    private void save() {
        int index = _tabs.getSelectedIndex();
        if (index < 0)
            return;

        Editor editor = (Editor) _editorMap.get(_tabs.getSelectedComponent());
        if (editor == null)
            return;
        // Editors that also validate are checked first; a failure is shown as an IDE error and the
        // save and the event are skipped.
        if (editor instanceof Validator) {
            try {
                ((Validator) editor).doValidation();
            } catch (Validator.ValidationException ve) {
                Ide.getManager().raiseError(ve.getMessage(), ve);
                return;
            }
        }
        editor.save();
        fireEditorEvent(editor.getFactory() == null ? null
            : editor.getFactory().getId(), editor.getId());
    }

    /**
     * Save is enabled when a tab is selected and its editor is either not a Dirty or is currently
     * dirty; Close is enabled whenever any tab is selected.
     */
    private void checkTabs() {
        boolean save = _tabs.getSelectedIndex() >= 0;
        if (save) {
            Editor editor;
            synchronized (_editorMap) {
                editor = (Editor) _editorMap.get(_tabs.getSelectedComponent());
            }
            if (editor instanceof Dirty)
                save = ((Dirty) editor).isDirty();
        }
        _save.setEnabled(save);
        _close.setEnabled(_tabs.getSelectedIndex() >= 0);
    }

    /**
     * Reopens editors from stored storage ids, skipping entries whose factory is no longer
     * registered or which the factory cannot rebuild.
     */
    private void restoreEditors() {
        String[] editors = _sto.getArrayProperty(EDITORS);
        Editor editor;
        String[] keys;
        EditorFactory factory;
        for (int i = 0; i < editors.length; i++) {
            // Splits a stored id at the separator into factory id and editor id.
            keys = Strings.split(editors[i], ID_SEP, 0);
            factory = (EditorFactory) _factoryMap.get(keys[0]);
            if (factory == null)
                continue;
            editor = factory.getEditor(this, keys[1]);
            if (editor == null)
                continue;
            // false because these ids are already in storage.
            addImpl(editor, false);
        }
    }

    /**
     * Returns false and only selects the existing tab when an editor with the same id is already
     * open; otherwise it registers and shows the editor and returns true.
     */
    private synchronized boolean addImpl(Editor editor, boolean remember) {
        JComponent component;

        component = (JComponent) _componentMap.get(editor.getId());
        if (component != null) {
            bringToFront(editor.getId());
            return false;
        }
        component = editor.getComponent();
        
        // Makes dirty changes in the editor retitle its tab through dirtyChanged.
        if (editor instanceof Dirty)
            ((Dirty) editor).addDirtyListener(this);
        _componentMap.put(editor.getId(), component);
        _editorMap.put(component, editor);
        String id = storageId(editor);
        // The storage id is saved only when remember is set, it is non-null, and it is not stored
        // yet, so no entry is listed twice.
        if (remember && id != null
            && !_sto.hasArrayProperty(EDITORS, id))
            _sto.addArrayProperty(EDITORS, id);

        _tabs.addTab(editor.getLabel(), editor.getIcon(), component);

        // Selecting the new tab fires the change listeners, which activate the editor and update
        // the menus.
        bringToFront(editor);

        return true;
    }

    /**
     * Closes the editor behind the selected tab; with no selection nothing happens.
     */
    private void closeActive() {
        // get the currently active editor
        int index = _tabs.getSelectedIndex();
        if (index < 0)
            return;
        Editor editor =
            (Editor) _editorMap.get(_tabs.getSelectedComponent());
        if (editor != null)
            closeEditor(editor);
    }

    /**
     * Close the specified editor.
     */
    public synchronized boolean closeEditor(String editorId) {
        // get the editor.
        JComponent component = (JComponent) _componentMap.get(editorId);
        // Unknown ids give false.
        if (component == null)
            return false;
        Editor editor = (Editor) _editorMap.get(component);
        return closeEditor(editor);
    }

    /**
     * Close the specified editor.
     */
    public synchronized boolean closeEditor(Editor editor) {
        // stop listening to the editor.
        if (editor instanceof Dirty)
        	((Dirty) editor).removeDirtyListener(this);
        // Removing by id shows whether the editor was open; if it was not, false is returned
        // before anything else is touched, though the dirty listener has already been removed.
        JComponent component =
            (JComponent) _componentMap.remove(editor.getId());
        if (component == null)
            return false;
        _editorMap.remove(component);
        editor.notifyClose();
        // Dropping the storage id stops the editor from being reopened by restoreEditors.
        String id = storageId(editor);
        if (id != null)
        	_sto.removeArrayProperty(EDITORS, id);
        
        // remove the component.
        _tabs.removeTabAt(_tabs.indexOfComponent(component));
        return true;
    }

    /**
     * Return the main component. The component is guaranteed to be non-null
     * by this time.
     */
    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Bring the specified editor to the front.
     */
    public void bringToFront(Editor editor) {
        bringToFront(editor.getId());
    }

    /**
     * Bring the specified editor to the front.
     */
    public synchronized void bringToFront(String id) {
        // Selecting the component fires the pane's change listeners; unknown ids are ignored.
        JComponent component = (JComponent) _componentMap.get(id);
        if (component == null)
            return;
        _tabs.setSelectedComponent(component);
    }

    /**
     * Return whether the editor is showing.
     */
    public synchronized boolean isShowing(Editor editor) {
        return isShowing(editor.getId());
    }

    /**
     * Return whether an editor with the specified ID is showing.
     */
    public synchronized boolean isShowing(String id) {
        return _componentMap.containsKey(id);
    }

    /**
     * Add the editor with the given ID, created by the factory with the
     * given ID, to the pane. Nothing is added if an editor with the same
     * ID is already showing.
     *
     * @return true if the editor was added, false otherwise
     */
    public boolean addEditorById(String factoryId, String id) {
        // Returns false, without asking the factory, if the id is already showing, the factory id
        // is unknown, or the factory gives no editor.
        if (isShowing(id))
            return false;
        EditorFactory factory = (EditorFactory) _factoryMap.get(factoryId);
        if (factory == null)
            return false;
        Editor editor = factory.getEditor(this, id);
        if (editor == null)
            return false;
        return addEditor(editor);
    }

    /**
     * Adds the editor directly to the pane, bypassing the factory.
     */
    public boolean addEditor(Editor editor) {
        // Editors added here are remembered in storage if they have a factory.
        return addImpl(editor, true);
    }

    /**
     * Editors with no factory get no storage id, so they are neither stored nor restored.
     */
    private static String storageId(Editor e) {
    	if (e.getFactory() == null)
    		return null;
    	return e.getFactory().getId() + ID_SEP + e.getId();
    }
}
