/*
 * Runs a project-wide operation on the project derived from the current selection.
 * selectionChanged resolves the first selected element to a project: a nature gives its project, a
 * Java element its underlying resource, and any resource its containing project. Other selections
 * keep the previous project. run needs both a Kodo view and a project, logs an error to the view
 * when the project is missing, then calls handleProject. CoreException is logged and printed;
 * other exceptions propagate.
 */
package kodo.jdbc.integration.eclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

import serp.util.Localizer;

abstract class AbstractProjectAction
    extends AbstractAction  {

    private static Localizer _loc = Localizer.forPackage
        (AbstractProjectAction.class);

    private IProject project = null;

    public void run(IAction action) {
        KodoPlugin.getActivePage();
        KodoView view = getView();
        if (view == null)
            return;

        if (project == null) {
            view.getLog().error(_loc.get("action.noproject"));
            return;
        }

        try {
            handleProject(project, view);
        } catch (CoreException ce) {
            view.getLog().error(ce);
            ce.printStackTrace();
            return;
        }
    }

    protected abstract void handleProject(IProject project, KodoView view)
        throws CoreException;
    
    public void selectionChanged(IAction action, ISelection selection) {
        if (selection == null || !(selection instanceof IStructuredSelection))
            return;
        IStructuredSelection sel = (IStructuredSelection) selection;
        if (sel.size() <= 0)
            return;
        
        Object selected = sel.getFirstElement();
        // Natures are unwrapped first so they reach the IProject branch below.
        if (selected instanceof IProjectNature) {
            selected = ((IProjectNature) selected).getProject();
        }
        if (selected instanceof IProject) {
            project = (IProject) selected;
            return;
        }

        if (selected instanceof IJavaElement) {
            try {
                // If this throws, the update is abandoned; a null result fails the IResource test
                // below, so the old project stays.
                selected = ((IJavaElement) selected).getUnderlyingResource();
            } catch (Exception e) {
                return;
            }
        }

        if (!(selected instanceof IResource))
            return;
        // For example, selecting a source file inside project P sets project to P.
        project = ((IResource) selected).getProject();
    }

    public void dispose() {
        project = null;
        super.dispose();
    }
}
