package kodo.jdbc.integration.netbeans;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;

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

import kodo.jdbc.integration.MappingInfoPanel;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.XMLMappingInfoParser;
import kodo.jdbc.meta.XMLMappingInfoSerializer;

import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileUtil;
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
 * The mapping info editor. It derives from the {@link CloneableTopComponent}
 * infrastructure, and provides a graphical editor for appliction mapping
 * information.
 *
 */
public class MappingEditor extends CloneableTopComponent
    implements SaveCookie, ItemListener, DirtyListener {

    private static Localizer _loc =
        Localizer.forPackage(MappingEditor.class);

    private MappingDataObject _dataObject = null;
    private transient FileLock _lock = null;
    private static final String IMAGE =
        _loc.get("mappingeditor-icon");

    private OpenSupport.Env _env = null;
    private MappingInfoRepository _repos = null;
    private JComboBox _box = null;
    private JPanel _panel = null;

    /**
     * Default construstor, for deserialization.
     */
    public MappingEditor() {
	super();
    }

    /**
     * Construct the editor from a data object.
     * @param obj the mapping data object
     */
    MappingEditor(MappingDataObject obj, OpenSupport.Env env) {
	super(obj);
	_dataObject = obj;
	// Keep the environment so markModified and unmarkModified can reach it; after deserialization
	// it stays null and those calls are skipped.
	_env = env;
	init();
    }

    /**
     * Externalize from a stream.
     */
    public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
	super.readExternal(in);

	// if we are deserialized and given a data object, rebuild the
	// editor from it, re-loading its mapping info

	MappingDataObject obj = (MappingDataObject) in.readObject();
	// A null data object leaves the editor empty; otherwise the components built before are
	// dropped so init does not add a second scroll pane.
	if (obj != null) {
            _dataObject = obj;
	    removeAll();
	    init();
        }
    }

    /**
     * Externalize to the given stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
	super.writeExternal(out);
	// Written after the superclass state so readExternal reads the fields back in the same order.
	out.writeObject(_dataObject);
    }

    /**
     * Initialize this editor.
     */
    private void init() {
	setCloseOperation(TopComponent.CLOSE_EACH);
	getAccessibleContext().setAccessibleDescription(
            _loc.get("mappingeditor-accessible-description"));
	setIcon(Utilities.loadImage(IMAGE));

	new NbDynamicClassLoader();

	XMLMappingInfoParser parser =
	    new XMLMappingInfoParser(KodoSettings.getJDBCConfiguration());
	try {
	    // Parse failure returns before any component is built, so _repos, _box and _panel stay
	    // null and the editor shows nothing.
	    parser.parse(FileUtil.toFile(_dataObject.getPrimaryFile()));
	} catch (Exception e) {
	    ErrorManager error = KodoSettings.error();
	    Throwable t = error.annotate(e,
		_loc.get("editor-open-error"));
            error.notify(ErrorManager.ERROR, t);
	    return;
	}
	_repos = parser.getRepository();

	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets(5, 10, 5, 10);

	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.weightx = 1.0;
	gbc.weighty = 0.0;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridheight = 1;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	_box = new JComboBox(new DefaultComboBoxModel());
	_box.setBorder(BorderFactory.createTitledBorder(IdeConstants.SELECT));
	_box.setEditable(false);
	panel.add(_box, gbc);

	gbc.gridy++;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.gridheight = 4;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	// The gridheight of 4 above is overwritten here; the attribute panel fills every remaining
	// row.
	gbc.gridheight = GridBagConstraints.REMAINDER;

	_panel = new JPanel(new GridLayout(1, 1));
	panel.add(_panel, gbc);

	// populate comboBox with mapping system values
	initializeValues();

	//listen for changes in the comboBox
	_box.addItemListener(this);
	// Called once by hand because adding items selects the first one before the listener is
	// registered, and no event is replayed for it.
	checkBox();

	// set the layout before adding the scroll pane
	setLayout(new GridLayout(1, 1));
	JComponent scroll = (JComponent)
	    add(new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
	scroll.setBorder(null);
    }

    /**
     * Populate the combo box with a panel for each class mapping info.
     */
    private void initializeValues() {
	ClassMappingInfo[] infos =
	    _repos.getMappingInfos();

	// One loader is shared by every panel built in this pass.
	NbDynamicClassLoader loader = new NbDynamicClassLoader();
	for (int i = 0; i < infos.length; i++) {
	    MappingInfoPanel panel = new MappingInfoPanel(infos[i], loader);
	    _box.addItem(panel);	
	    panel.addDirtyListener(this);
	}
    }

    /**
     * Loads a new panel when an item in the Combo Box is selected. 
     */
    private void checkBox() {
	MappingInfoPanel info = (MappingInfoPanel) _box.getSelectedItem();
	if (info != null) {
	    JComponent component = info.getComponent();
	    // The old component is removed first; the one-by-one grid layout holds a single child.
	    _panel.removeAll();
	    _panel.add(component);
	    _panel.revalidate();
 	    _panel.repaint();
	}
    }

    /** 
     * Re-load the attribute panel when the selection changes. 
     */
    public void itemStateChanged(ItemEvent ie) {
	checkBox();
    }

    /** 
     * Dock into the given workspace, or the current one if null, and open.
     */
    public void open(Workspace ws) {
	TopManager.getDefault().getWindowManager();
        Workspace realWs = (ws != null) ? ws
            : TopManager.getDefault().getWindowManager().getCurrentWorkspace();
        dock(realWs);
        super.open(ws);
    }

    /** 
     * Dock into a new editor mode if not yet docked in the workspace.
     */
    private void dock(Workspace ws) {
	Mode mode = ws.findMode(this);
	if (mode == null) {
	    // A new editor mode named after this component is created only when the workspace does not
	    // already hold it.
	    mode = ws.createMode("editor", getName(),
		CloneableEditorSupport.class.getResource(
		    "/org/openide/resources/editorMode.gif"));
	    mode.dockInto(this);
	}
    }

    /**
     * Listen for changes, setting the modified flag.
     */
    public void dirtyChanged(Dirty dirty) {
	// is this a note to un-dirty?
	if (!dirty.isDirty())
	    return;

	// if there isn't a lock then we hav'n't made any changes yet;
	// get the file lock now in prep for serialization
	if (_lock == null) {
	    try {
		// The lock is taken on the first dirty notice and held until releaseChanges, so save fails
		// unless some change was made first.
		_lock = _dataObject.getPrimaryFile().lock();
		if (!_lock.isValid())
		    throw new IOException(
                        _loc.get("editor-invalid-lock"));
	    } catch (IOException ioe) {
		ErrorManager error = KodoSettings.error();
		Throwable t = error.annotate(ioe,
                    _loc.get("editor-lock-error"));
                error.notify(ErrorManager.WARNING, t);
		// Without a lock the editor is not registered as modified, and later dirty notices retry
		// the lock.
		return;
	    }
	}

	// register as save cookie and mark modified if not done yet
	Node.Cookie saveCookie = ((MultiDataObject) _dataObject)
	    .getCookie(getClass());
	if (saveCookie == null) {
	    _dataObject.getCookies().add(this);
	    _dataObject.setModified(true);
	    try {
		if (_env != null)
		    _env.markModified();
	    } catch (IOException ioe) {
		ErrorManager error = KodoSettings.error();
                error.notify(ErrorManager.WARNING, ioe);
		return;
	    }
	}
    }

    /**
     * Return true if we can close (requires the user to save if anything is
     * dirty).
     */
    public boolean canClose(Workspace ws, boolean last) {
	// if for whatever reason the data object was abandoned early allow
	// the editor to be silently closed
	if (_dataObject == null)
	    return true;

	// is this the last viewer?
	if (last && ((MultiDataObject) _dataObject).getCookie(getClass()) 
		!= null) {
	    NotifyDescriptor nd = new NotifyDescriptor.Confirmation(
                _loc.get("editor-lose-changes"),
		NotifyDescriptor.YES_NO_OPTION);
	    Object val = TopManager.getDefault().notify(nd);
	    if (NotifyDescriptor.YES_OPTION.equals(val)) {
		releaseChanges();
		return true;
	    } else
		return false;
	} else
	    return super.canClose(ws, last);
    }

    /**
     * Overrride close so that we always release the lock.
     */
    protected void componentClosed() {
	// Runs on every close path, including ones that skip canClose, so the file lock is never left
	// held.
	releaseChanges();
	super.componentClosed();
    }

    /**
     * Release changes, the lock and the save cookie.
     */
    private void releaseChanges() {
	if (_lock != null && _lock.isValid())
	    _lock.releaseLock();

	// Cleared even when the lock was already invalid, so the next dirty notice takes a fresh lock.
	_lock = null;

	if (_dataObject != null) {
	    _dataObject.getCookies().remove(this);
	    _dataObject.setModified(false);
	}

	if (_env != null)
	    _env.unmarkModified();
    }

    /**
     * Save. Copies values from the GUI and flushes the XML file.
     */
    public synchronized void save() {
	boolean writeFailed = false;
	try {
	    // Refuses to save without a valid lock; the finally block still clears the modified state,
	    // so the edits are no longer flagged.
	    if (_lock == null || !_lock.isValid()) {
		ErrorManager error = KodoSettings.error();
		error.log(ErrorManager.ERROR,
                    _loc.get("editor-lock-save-error"));
		return; 
	    }

	    for (int i = 0; i < _box.getItemCount(); i++)
		((MappingInfoPanel)_box.getItemAt(i)).setValues();

            XMLMappingInfoSerializer ser =
		new XMLMappingInfoSerializer(KodoSettings.getJDBCConfiguration());
		ser.setRepository(_repos);
            ser.serialize();
	} catch (IOException ioe) {
	    writeFailed = true;
	    ErrorManager error = KodoSettings.error();
	    Throwable t = error.annotate(ioe,
		_loc.get("editor-failed-save"));
            error.notify(ErrorManager.ERROR, t);
	} finally {
	    // Skipped after a failed write, so the lock is kept and the
	    // object stays marked modified.
	    if (!writeFailed)
		releaseChanges();
	}
    }
}
