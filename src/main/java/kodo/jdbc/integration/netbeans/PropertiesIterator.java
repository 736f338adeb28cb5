/*
 * Implements the IDE template wizard that creates a new properties file from a configuration. It
 * walks two panels, first a file-name panel and then an edit panel, and moves between them by
 * index. The panels hand their results over through the wizard's properties: the file name under
 * PROP_NAME and a Configuration under PROP_CONF. When the wizard finishes, instantiate reads both,
 * picks a file name that is free in the target folder and writes the configuration there as a
 * properties file. It then opens the new file in the IDE.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.conf.Configuration;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;

import serp.util.Localizer;

/**
 * Panel iterator for creating new Kodo properties files.
 */
public class PropertiesIterator
    implements TemplateWizard.Iterator {

    private static Localizer _loc = Localizer.forPackage
        (PropertiesIterator.class);

    public static final String PROP_NAME = "kodo_prop_template_name";
    public static final String PROP_CONF = "kodo_prop_template_conf";
    public static final Dimension SIZE   = new Dimension(600, 500);

    private Set _listeners = Collections.synchronizedSet(new HashSet());
    private transient int _index;
    private transient WizardDescriptor.Panel[] _panels = createPanels();
    private transient TemplateWizard _wiz;
    private String[] _steps;

    /**
     * Runs once the user finishes the wizard. It returns a one-element set holding the data object
     * of the new file.
     */
    public Set instantiate(TemplateWizard wiz)
        throws IOException {
        // get the target folder where the file will be created
        final DataFolder targetDataFolder = wiz.getTargetFolder();
        final FileObject targetFolder =
            ((DataObject) targetDataFolder).getPrimaryFile();

        // create the file from the template and open it
        String targetName = (String) ((WizardDescriptor) wiz).getProperty
            (PROP_NAME);
        // Falls back to a default name when no name was stored, or when the stored text is
        // literally "null".
        if (targetName == null || "null".equals(targetName)) {
            targetName = "kodo.properties";
        }

        // Adds a counter until the folder has no file of that name. If kodo.properties and
        // kodo.properties_1 both exist, the loop settles on kodo.properties_2. The suffix goes
        // after the extension.
        String uniqueName = targetName;
        int i = 1;
        while (true) {
            if (targetFolder.getFileObject(uniqueName) == null) {
                break;
            }
            uniqueName = targetName + "_" + i++;
        }

        // create the file
        final FileObject[] fos = new FileObject[1];
        final String name = uniqueName;
        final Configuration conf = (Configuration) ((WizardDescriptor) wiz)
            .getProperty(PROP_CONF);
        // File creation and writing run as one atomic filesystem action. The lock is released in
        // the finally block even when the write throws.
        FileSystem.AtomicAction action = new FileSystem.AtomicAction() {
            public void run()
                throws IOException {
                fos[0] = targetFolder.createData(name);
                FileLock lock = null;
                try {
                    lock = fos[0].lock();
                    OutputStream os = fos[0].getOutputStream(lock);
                    os = new BufferedOutputStream(os);
                    // PROP_CONF must hold a Configuration by now; otherwise this line throws a
                    // NullPointerException inside the action.
                    Properties props = conf.toProperties();
                    props.store(os, _loc.get("properties-comment"));
                    os.flush();
                    os.close();
                } finally {
                    if (lock != null) {
                        lock.releaseLock();
                    }
                }
            }
        };
        FileSystem fs = targetFolder.getFileSystem();
        fs.runAtomicAction(action);

        // open from the data object
        DataObject result = DataObject.find(fos[0]);
        // Prefers an open cookie and falls back to an edit cookie. If the data object has neither,
        // the file is created but not opened.
        OpenCookie open = (OpenCookie) result.getCookie(OpenCookie.class);
        if (open != null) {
            open.open();
        } else {
            EditCookie edit = (EditCookie) result.getCookie(EditCookie.class);
            if (edit != null) {
                edit.edit();
            }
        }
        return Collections.singleton(result);
    }

    /**
     * Resets to the first panel and builds the step names once. It then tags every Swing panel
     * with its own index and the full step list, so the wizard can show the steps and highlight
     * the current one.
     */
    public void initialize(TemplateWizard wiz) {
        _wiz = wiz;
        _index = 0;
        if (_steps == null) {
            _steps = createSteps();
        }
        for (int i = 0; i < _panels.length; i++) { 
	    if (_panels[i].getComponent() instanceof JComponent) {
		JComponent jc = (JComponent) _panels[i].getComponent();
		jc.putClientProperty("WizardPanel_contentSelectedIndex",
							 new Integer(i));
		jc.putClientProperty("WizardPanel_contentData", _steps);
		((JComponent) _panels[i].getComponent()).setPreferredSize(SIZE);	
	    }
       	}
    }

    public void uninitialize(TemplateWizard wiz) {
        _wiz = null;
        _panels = null;
    }

    public String name() {
        return _loc.get("properties-iterator-name");
    }

    /**
     * With the two panels from createPanels, index 0 has a next panel and index 1 does not.
     */
    public boolean hasNext() {
        return _index < _panels.length - 1;
    }

    public boolean hasPrevious() {
        return _index > 0;
    }

    public void nextPanel() {
        _index++;
    }

    public void previousPanel() {
        _index--;
    }

    public WizardDescriptor.Panel current() {
        return _panels[_index];
    }

    public final void addChangeListener(ChangeListener listener) {
        _listeners.add(listener);
    }

    public final void removeChangeListener(ChangeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * The order here must match createSteps, because initialize pairs panel i with step name i.
     */
    protected WizardDescriptor.Panel[] createPanels() {
        return new WizardDescriptor.Panel[]{
            new PropertiesPanel(),
            new PropertiesEditPanel()
        };
    }

    protected String[] createSteps() {
        return new String[]{
            PropertiesPanel.getStepName(),
            PropertiesEditPanel.getStepName()
        };
    }
}
