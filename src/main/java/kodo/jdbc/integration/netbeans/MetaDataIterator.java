/*
 * Adapts a pane-based metadata wizard to the NetBeans template wizard iterator and writes the
 * metadata it collects into the chosen target folder. Each pane from generatePanes is wrapped in a
 * WizPanel stored in _paneMap, so current() can give NetBeans the panel for whichever pane the
 * multi-pane component is showing; the navigation methods forward to that component. The
 * repository callbacks metaAdded and metaRemoved keep _writeMetas in step with the repository.
 * instantiate then serializes that set while holding file locks inside one atomic file-system
 * action, and opens each created file in an editor where it has one.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.ide.meta.wizard.MetaDataWizard;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataSerializer;

import org.openide.WizardDescriptor;
import org.openide.cookies.EditCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;

import serp.util.Localizer;

/**
 * Wizard that creates JDO metadata.
 */
public class MetaDataIterator extends MetaDataWizard implements TemplateWizard.Iterator,
    MetaDataWizard.RepositoryListener {
    
    /**
     * Messages are looked up in the package of KodoSettings, the same bundle PropertiesEditPanel
     * uses.
     */
    private static Localizer _loc = Localizer.forPackage(KodoSettings.class);
    
    /**
     * Registered change listeners.
     */
    private Set _listeners = Collections.synchronizedSet(new HashSet());

    /**
     * The metadata that we must persist to the file system.
     */
    private Set _writeMetas = new HashSet();
    
    /**
     * Set by initialize and reset to null by uninitialize, so it is non-null only while a template
     * wizard run is active.
     */
    private transient TemplateWizard _wiz;
    /**
     * Maps each generated MultiPane to its WizPanel wrapper; current() relies on this map
     * containing the pane the multi-pane component is showing.
     */
    private transient Map _paneMap;

    /**
     * The iterator registers itself as a repository listener, so every metadata addition or
     * removal is mirrored into _writeMetas.
     */
    public MetaDataIterator() {
        super(KodoSettings.getJDBCConfiguration(), new NbDynamicClassLoader());
        addRepositoryListener(this);
    }
    
    /**
     * A fresh map is created on every call, so wrappers from an earlier generation are dropped;
     * each WizPanel constructor also subscribes to its pane's validation changes.
     */
    protected MultiPane[] generatePanes(JDOConfiguration conf, ClassLoader loader) {
        _paneMap = new HashMap();
        MultiPane[] panes = super.generatePanes(conf, loader);
        for (int i = 0; i < panes.length; i++)
            _paneMap.put(panes[i], new WizPanel(panes[i]));
        return panes;
    }

    /**
     * The configuration check runs before any pane or file work, so an invalid setup fails with a
     * localized IOException and nothing is written.
     */
    public Set instantiate(final TemplateWizard wiz) throws IOException {
        if (!KodoSettings.checkConfiguration()) {
            throw new IOException(_loc.get("license-invalid"));
        }
        // Completes the pane sequence before the metadata set is read below.
        multi().finish();
        getRepository();
        DataFolder targetDataFolder = wiz.getTargetFolder();
        final FileObject targetFolder = targetDataFolder.getPrimaryFile();
        // FileUtil.toFile gives the local java.io.File behind the folder; only the names of the
        // assigned files are used later, and those files are created through targetFolder.
        File f = FileUtil.toFile(targetFolder);
        // fos is sized from files and filled index by index inside the atomic action, so files and
        // fos line up one to one.
        final File[] files = assignFiles((ClassMetaData[])
            _writeMetas.toArray(new ClassMetaData[0]), f);
        final FileObject[] fos = new FileObject[files.length];
        // All collected metadata is handed to a single serializer, and one serialize() call later
        // writes it while the file locks are held.
        final JDOMetaDataSerializer ser = new JDOMetaDataSerializer(KodoSettings.getJDBCConfiguration());
        for (Iterator it = _writeMetas.iterator(); it.hasNext();)
          ser.addMetaData((ClassMetaData) it.next());

        // All data files are created and locked before serialize() runs; the finally block
        // releases every lock that was obtained, even if a later create or lock fails partway
        // through the loop.
        FileSystem.AtomicAction action = new FileSystem.AtomicAction() {
            public void run() throws IOException {
                FileLock[] locks = new FileLock[files.length];
                try {
                    for (int ii = 0; ii < files.length; ii++) {
                        fos[ii] = targetFolder.createData(files[ii].getName());
                        try {
                            locks[ii] = fos[ii].lock();
                        } catch (Exception e) {
                            throw new IOException(e.toString());
                        }
                    }
                    ser.serialize();
                } finally {
                    for (int ii = 0; ii < locks.length; ii++)
                        if (locks[ii] != null)
                            locks[ii].releaseLock();
                }
            }
        };
        FileSystem fs = targetFolder.getFileSystem();
        // Running the work as an atomic action lets the file system deliver its change events for
        // the whole batch together instead of once per file.
        fs.runAtomicAction(action);
        Set results = new HashSet();
        // Each created file is turned into its DataObject; the editor opens only when the object
        // offers an EditCookie.
        for (int ii = 0; ii < fos.length; ii++) {
            DataObject result = DataObject.find(fos[ii]);
            EditCookie cookie = (EditCookie)result.getCookie(EditCookie.class);
            if (cookie != null)
                cookie.edit();
            // The data object is added for every created file, whether or not it has an
            // editor.
            results.add(result);
        }
        // The template wizard receives the set of DataObjects that were created.
        return results;
    }

    public void initialize(TemplateWizard wiz) {
        activateAsChild();
        _wiz = wiz;
    }

    public void uninitialize(TemplateWizard wis) {
        _wiz = null;
    }

    /**
     * _writeMetas is a HashSet, so a metadata object reported twice is written only once.
     */
    public void metaAdded(ClassMetaData meta) {
        _writeMetas.add(meta);
    }

    public void metaRemoved(ClassMetaData meta) {
        _writeMetas.remove(meta);
    }

    private MultiPaneComponent multi() {
        return getMultiPaneComponent();
    }

    /**
     * The step name is the name of the Swing component of the pane being shown.
     */
    public String name() {
        return multi().getCurrent().getComponent().getName();
    }

    public boolean hasNext() {
        return multi().hasMorePanes();
    }

    public boolean hasPrevious() {
        return multi().hasPreviousPanes();
    }

    public void nextPanel() {
        multi().nextPane();
    }

    public void previousPanel() {
        multi().prevPane();
    }

    /**
     * Returns null for a pane that generatePanes did not produce.
     */
    public WizardDescriptor.Panel current() {
        return (WizardDescriptor.Panel) _paneMap.get(multi().getCurrent());
    }

    public final void addChangeListener(ChangeListener listener) {
        _listeners.add(listener);
    }

    public final void removeChangeListener(ChangeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Bridges one MultiPane to WizardDescriptor.Panel: the pane's validation callbacks set _valid
     * and tell the wizard's change listeners that isValid may now return something different.
     */
    private class WizPanel implements WizardDescriptor.Panel, MultiPane.ValidationListener {

        private final MultiPane _pane;
        private Set _listeners = new HashSet();
        private boolean _valid = false; // panels start out invalid

        WizPanel(MultiPane pane) {
            _pane = pane;
            _pane.addValidationListener(this);
        }

        /**
         * The flag is updated before listeners are called, so a listener that calls isValid during
         * stateChanged already sees the new value.
         */
        public void validateChanged(boolean valid, MultiPane pane) {
            _valid = valid;
            ChangeEvent ce = new ChangeEvent(this);
            for(Iterator i = _listeners.iterator(); i.hasNext();)
                ((ChangeListener) i.next()).stateChanged(ce);
        }

        public HelpCtx getHelp() {
            return HelpCtx.DEFAULT_HELP;
        }

        public void addChangeListener(ChangeListener l) {
            _listeners.add(l);
        }

        public void removeChangeListener(ChangeListener l) {
            _listeners.remove(l);
        }

        public Component getComponent() {
            return _pane.getComponent();
        }

        public boolean isValid() {
            return _valid;
        }

        /**
         * No settings are exchanged with the wizard; the wrapped pane holds its own state.
         */
        public void readSettings(Object settings) {
        }

        public void storeSettings(Object settings) {
        }
    }
}
