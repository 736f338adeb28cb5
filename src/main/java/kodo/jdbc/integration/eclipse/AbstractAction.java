/*
 * Base for workbench-window action delegates: init stores the window, whose shell parents every
 * error dialog, and dispose drops it. getView fetches the Kodo view and, when there is none, shows
 * a localized error and returns null, so callers must stop on null. Subclasses supply selection
 * tracking and run.
 */
package kodo.jdbc.integration.eclipse;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import serp.util.Localizer;

abstract class AbstractAction
    implements IWorkbenchWindowActionDelegate {

    private static Localizer _loc = Localizer.forPackage(AbstractAction.class);

    private IWorkbenchWindow _window;

    protected Shell getShell() {
        return _window.getShell();
    }

    protected KodoView getView() {
        KodoView view = KodoView.getView();
        if (view == null) {
            error(_loc.get("action.noview.title"),
                    _loc.get("action.noview.msg"));
            return null;
        }
        return view;
    }

    protected void error(String title, String msg) {
        error(title, msg, null);
    }

    protected void error(String title, String msg, Throwable t) {
        if (t != null) {
            // The throwable's localized description goes on a new line below the caller's message.
            msg = msg + "\n" + _loc.get("abstractaction.error", t);
        }
        // Needs init to have run and dispose not yet, because the window is read directly here.
        MessageDialog.openError(_window.getShell(), title, msg);
    }

    public void dispose() {
        _window = null;
    }

    public void init(IWorkbenchWindow window) {
        _window = window;
    }

    public abstract void selectionChanged(IAction action, ISelection selection);

    public abstract void run(IAction action);
}
