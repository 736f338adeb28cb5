/*
 * Parses a .jdo metadata file into a repository of class metadata, shows an editing panel for the
 * class picked in a combo box, and writes the edited metadata back. The constructor, or
 * readExternal after deserialization, runs init, which parses the primary file, builds one
 * ClassMetaDataPanel per metadata and registers the editor as each panel's dirty listener. The
 * first dirty notification locks the primary file and registers the editor itself as the data
 * object's save cookie. save copies every panel's values into the repository and serializes it.
 * releaseChanges then drops the lock, the cookie and the modified flags, and it also runs on a
 * confirmed discard and on close.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;

import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.Utilities;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.Workspace;

import serp.util.Localizer;

/**
 * Editor for {@link JDODataObject} files.
 */
public class JDOEditor extends CloneableTopComponent 
    implements SaveCookie, ItemListener, DirtyListener {

    private static Localizer _loc = Localizer.forPackage(JDOEditor.class);

    private JDODataObject _dataObject = null;
    /**
     * Lock on the primary file, taken by the first dirty notification and cleared by
     * releaseChanges; null means no lock is held, and save refuses to write without a valid one.
     */
    private transient FileLock _lock = null;
    private static final String IMAGE = _loc.get("jdoeditor-icon");
    /**
     * Stays null for an editor built through the no-arg constructor and restored by readExternal,
     * so every use checks it first.
     */
    private OpenSupport.Env _env = null;
    /**
     * Assigned only after a successful parse; init returns before this point when parsing fails.
     */
    private JDOMetaDataRepository _repos = null;
    /**
     * Each item is the ClassMetaDataPanel for one class; save walks all items, not just the
     * selected one.
     */
    private JComboBox _box = null;
    /**
     * Single-cell holder whose only child is the component of the selected panel.
     */
    private JPanel _panel = null;

    /**
     * Public no-arg constructor needed for externalization; readExternal then supplies the data
     * object.
     */
    public JDOEditor () {}

    JDOEditor (JDODataObject obj, OpenSupport.Env env) {
        super (obj);
        _dataObject = obj;
        _env = env;
        init ();
    }

    /**
     * Restores superclass state, then the data object written by writeExternal; on a null object
     * the editor stays empty. removeAll clears existing components before init rebuilds the tab.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        super.readExternal (in);
        // Must be read in the same order writeExternal wrote it, after the superclass state.
        JDODataObject obj = (JDODataObject) in.readObject ();
        if (obj != null) {
            _dataObject = obj;
            removeAll ();
            init ();
        }
    }

    public void writeExternal (ObjectOutput out)
        throws IOException {
        super.writeExternal (out);
        out.writeObject (_dataObject);
    }

    private void init () {
        setCloseOperation (TopComponent.CLOSE_EACH);

        getAccessibleContext ().setAccessibleDescription 
            (_loc.get ("jdoeditor-accessible-description"));

        setIcon (Utilities.loadImage (IMAGE));

        // The same dynamic loader resolves both persistent and ordinary classes named in the file,
        // and validation is switched off before parsing.
        NbDynamicClassLoader loader = new NbDynamicClassLoader ();
        JDOMetaDataParser parser = new JDOMetaDataParser 
            (KodoSettings.getJDBCConfiguration ());
        parser.setPMClassLoader (loader);
        parser.setClassLoader (loader);
        parser.getRepository ().setValidate (ClassMetaData.VALIDATE_NONE);
        // On a parse failure the error is reported and init returns, leaving the tab with no combo
        // box and no editing area.
        try {
            parser.parse (FileUtil.toFile
                (((DataObject) _dataObject).getPrimaryFile ()));
        } catch (Exception e) {
            ErrorManager error = KodoSettings.error ();
            Throwable t = error.annotate (e, _loc.get ("editor-open-error"));
            error.notify (ErrorManager.ERROR, t);
            return;
        }

        _repos = parser.getRepository ();
        _repos.getMetaDatas ();

        // add the boxes that actually let you edit the metadata
        JPanel panel = new JPanel (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.insets = new Insets (5, 10, 5, 10);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        _box = new JComboBox (new DefaultComboBoxModel ());
        _box.setBorder (BorderFactory.createTitledBorder (IdeConstants.SELECT));
        _box.setEditable (false);
        panel.add (_box, gbc);

        gbc.gridy++;
        gbc.weightx = 1;
        // The combo row has weighty 0 and this row weighty 1, so all extra vertical space goes to
        // the editing area.
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        _panel = new JPanel (new GridLayout (1, 1));
        panel.add (_panel, gbc);

        // Items are added before the listener is registered, so filling the box fires no selection
        // events; checkBox is then called once to show the first item, which the default model
        // selects on the first add.
        initializeValues ();
        _box.addItemListener (this);
        checkBox ();

        // add the main panel to the tab
        setLayout (new GridLayout (1, 1));
        // add returns the scroll pane it was given, so its border can be cleared directly.
        JComponent scroll = (JComponent) add (new JScrollPane (panel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        scroll.setBorder (null);
    }

    /**
     * One panel per metadata, each given its described type's class loader; with an empty
     * repository the box stays empty and checkBox shows nothing.
     */
    private void initializeValues () {
        ClassMetaData[] metas = _repos.getMetaDatas ();
        ClassMetaDataPanel panel;
        for (int i = 0; i < metas.length; i++) {
            panel = new ClassMetaDataPanel (metas[i], 
                metas[i].getDescribedType ().getClassLoader ());
            _box.addItem (panel);
            // Any edit in any panel reaches dirtyChanged through this registration.
            panel.addDirtyListener (this);
        }
    }

    /**
     * Show the editing component of the selected combo box item.
     */
    private void checkBox () {
        ClassMetaDataPanel meta = (ClassMetaDataPanel) 
            _box.getSelectedItem ();
        // No selection exists when the box is empty, and the editing area is then left unchanged.
        if (meta != null) {
            JComponent component = meta.getComponent ();
            // Replacing the child keeps exactly one component in the holder; revalidate and
            // repaint make the layout pick up the change on a visible tab.
            _panel.removeAll ();
            _panel.add (component);
            _panel.revalidate ();
            _panel.repaint ();
        }
    }

    //////////////
    // Listeners
    //////////////

    public void itemStateChanged (ItemEvent ie) {
        // A selection change fires both a deselect and a select event; checkBox only re-reads the
        // current selection, so the second call redisplays the same panel.
        checkBox ();
    }

    ////////////////////////
    // TopComponent support
    ////////////////////////

    public void open (Workspace ws) {
        TopManager.getDefault ().getWindowManager ();
        // A null workspace falls back to the window manager's current workspace.
        Workspace realWs = (ws != null) ? ws : TopManager.getDefault ()
            .getWindowManager ().getCurrentWorkspace ();
        // Docking happens before super.open so the tab opens inside an editor mode.
        dock (realWs);
        super.open (ws);
    }

    /**
     * Reuses the mode already holding this component; otherwise creates a mode named "editor" with
     * the editor mode icon and docks into it.
     */
    private void dock (Workspace ws) {
        Mode mode = ws.findMode (this);
        if (mode == null) {
            mode = ws.createMode ("editor", getName (), CloneableEditorSupport.class
                .getResource ("/org/openide/resources/editorMode.gif"));
            mode.dockInto (this);
        }
    }
        
    ////////////////
    // SaveCookie support
    ////////////////

    public void dirtyChanged (Dirty dirty) {
        // Only notifications that report a dirty state act; ones reporting clean are ignored.
        if (!dirty.isDirty ())
            return;

        // The lock is taken once per editing session and reused by later notifications. A lock
        // that is not valid is turned into an IOException, reported as a warning, and the method
        // returns without offering save.
        if (_lock == null) {
            try {
                _lock = ((DataObject) _dataObject).getPrimaryFile ().lock ();
                if (!_lock.isValid ()) {
                    throw new IOException (_loc.get ("editor-invalid-lock"));
                }
            } catch (IOException ioe) {
                ErrorManager error = KodoSettings.error ();
                Throwable t = error.annotate (ioe, _loc.get 
                    ("editor-lock-error"));
                error.notify (ErrorManager.WARNING, t);
                return;
            }
        }

        // The editor itself is the cookie, so a non-null result means it is already registered and
        // repeated dirty notifications change nothing.
        Node.Cookie saveCookie = ((MultiDataObject) _dataObject)
            .getCookie (getClass ());
        if (saveCookie == null) {
            // Registering the editor as a cookie makes its save method available; the data object
            // and the open support environment are then both flagged as modified.
            _dataObject.getCookies ().add (this);
            ((DataObject) _dataObject).setModified (true);
            try {
                if (_env != null)
                    _env.markModified ();
            } catch (IOException ioe) {
                ErrorManager error = KodoSettings.error ();
                error.notify (ErrorManager.WARNING, ioe);
                return;
            }
        }
    }

    /**
     * Asks only when the last clone closes while the editor is still registered as save cookie.
     * Yes discards the changes and closes; any other answer keeps the tab open.
     */
    public boolean canClose (Workspace ws, boolean last) {
        if (_dataObject == null)
            return true;

        if (last && ((MultiDataObject) _dataObject).getCookie (getClass ())
            != null) {
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation 
                (_loc.get ("editor-lose-changes"), NotifyDescriptor.YES_NO_OPTION);
            Object val = TopManager.getDefault ().notify (nd);
            if (NotifyDescriptor.YES_OPTION.equals (val)) {
                releaseChanges ();
                return true;
            } else
                return false;
        }

        return super.canClose (ws, last);
    }

    /**
     * Closing always releases the lock and clears the modified state, with or without a save.
     */
    protected void componentClosed () {
        releaseChanges ();
        super.componentClosed ();
    }

    /**
     * Every step checks for null first, so it can run when nothing is pending, for example on
     * close after save has already released.
     */
    private void releaseChanges () {
        if (_lock != null && _lock.isValid ())
            _lock.releaseLock ();
        _lock = null;
        if (_dataObject != null) {
            _dataObject.getCookies ().remove (this);
            ((DataObject) _dataObject).setModified (false);
        }
        if (_env != null)
            _env.unmarkModified ();
    }

    /**
     * A missing or invalid lock means dirtyChanged never completed; the error is only logged, and
     * the finally block still clears the modified state.
     */
    public synchronized void save () {
        try {
            if (_lock == null || !_lock.isValid ()) {
                ErrorManager error = KodoSettings.error ();
                error.log (ErrorManager.ERROR, _loc.get ("editor-lock-save-error"));
                return;
            }

            // Each panel writes its fields back into its metadata so the repository holds the
            // edits before serialization.
            for (int i = 0; i < _box.getItemCount (); i++) {
                ((ClassMetaDataPanel) 
                    _box.getItemAt (i)).setValues ();
            }

            // The serializer is built from the same JDBC configuration used for parsing and is
            // given the whole repository.
            JDOMetaDataSerializer ser = new JDOMetaDataSerializer (
                KodoSettings.getJDBCConfiguration ());
            ser.addMetaDatas (_repos);
            ser.serialize ();
        } catch (IOException ioe) {
            ErrorManager error = KodoSettings.error ();
            Throwable t = error.annotate (ioe, _loc.get ("editor-failed-save"));
            error.notify (ErrorManager.ERROR, t);
        } finally {
            // Runs on success and on failure alike, so after any save attempt the file is unlocked
            // and the editor is no longer the save cookie.
            releaseChanges ();
        }
    }
}
