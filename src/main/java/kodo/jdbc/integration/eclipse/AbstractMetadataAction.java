/*
 * Runs a per-file operation on the file last picked in the workbench selection. selectionChanged
 * remembers the first selected element when it is an IFile; run turns it into a local File and
 * hands it, with the Kodo view and shell, to handleFile, then calls finishedIFile if that
 * succeeded. Failures go to the view's output log and, as a stack trace, to the plugin's error
 * log.
 */
package kodo.jdbc.integration.eclipse;

import java.io.File;
import java.io.PrintStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

import serp.util.Localizer;

/**
 * Abstract superclass of actions relating to a single meta-data file.
 */
abstract class AbstractMetadataAction extends AbstractAction {
    
    private static Localizer _loc = Localizer.forPackage
        (AbstractMetadataAction.class);

    private IFile _file;

    protected abstract void handleFile(File file, KodoView view, Shell shell)
        throws Exception;

    /**
     * Hook called only after handleFile returns normally; by default it does nothing.
     */
    protected void finishedIFile(IFile file)
        throws Exception {
    }

    protected abstract String getErrorString();

    public void run(IAction action) {
        if (_file == null)
            return;

        KodoPlugin.getActivePage();
        KodoView view = getView();
        if (view == null)
            return;

        try {
            handleFile(getFile(), view, getShell());
            finishedIFile(_file);
        } catch (Throwable t) {
            view.getOutputLog().error(getErrorString(), t);
            // A fresh log stream per failure; its flush turns the buffered trace into one ERROR
            // entry in the plugin log.
            PrintStream ps = new PrintStream
                (KodoPlugin.getDefault().getLogOutput(IStatus.ERROR));
            t.printStackTrace(ps);
            ps.flush();
        } finally {
            // In finally, so the completion message is logged after failures too.
            view.getOutputLog().info(_loc.get("action.done"));
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        // Non-structured, empty or non-file selections leave the previous _file in place.
        if (selection == null || !(selection instanceof IStructuredSelection))
            return;
        IStructuredSelection sel = (IStructuredSelection) selection;
        if (sel.size() <= 0)
            return;
        Object selected = sel.getFirstElement();
        if (!(selected instanceof IFile))
            return;
        _file = (IFile) selected;
    }

    public void dispose() {
        _file = null;
        super.dispose();
    }

    protected File getFile() {
        if (_file == null) {
            return null;
        }
        return _file.getLocation().toFile();
    }
}
