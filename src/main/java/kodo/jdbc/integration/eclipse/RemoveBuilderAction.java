/*
 * Removes the plugin's builder from one project's build spec. handleProject scans the spec for the
 * first command whose builder name equals the builder's full id, copies every other command into a
 * new array one shorter, and saves the project description. It logs an info message with the
 * project name on success and a warning when the spec is null or has no matching command.
 */
package kodo.jdbc.integration.eclipse;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

import serp.util.Localizer;

/**
 * Action to remove the Kodo builder for a single Java project.
 *
 */
public class RemoveBuilderAction
    extends AbstractProjectAction {

    private static Localizer _loc = Localizer.forPackage
        (RemoveBuilderAction.class);

    protected void handleProject (IProject project, KodoView view)
        throws CoreException {
        IProjectDescription desc = project.getDescription ();
        ICommand[] commands = desc.getBuildSpec ();
        if (commands == null) {
            view.getLog ().warn (_loc.get ("removebuilder.notpresent"));
            return;
        }

        // loop over commands looking to see if the Kodo build command is
        // present
        int index = -1;
        // The index < 0 test ends the loop at the first match, so only one matching command is
        // removed.
        for (int i = 0; index < 0 && i < commands.length; i++)
            if (commands[i].getBuilderName ().equals 
                (KodoPlugin.getFullId (KodoPlugin.BUILDER_ID)))
                index = i;

        if (index >= 0) {
            // With four commands and a match at index 1, the first copy takes command 0 and the
            // second copies commands 2 and 3 into slots 1 and 2.
            ICommand[] newCommands = new ICommand[commands.length - 1];
            System.arraycopy (commands, 0, newCommands, 0, index);
            System.arraycopy (commands, index + 1, newCommands, index,
                commands.length - index - 1);
            desc.setBuildSpec (newCommands);
            // The edited description takes effect only once it is written back here.
            project.setDescription (desc, null);
            view.getLog ().info
                (_loc.get ("removebuilder.success",
                    new Object[]{ ((IResource) project).getName () }));
        } else
            view.getLog ().warn (_loc.get ("removebuilder.notpresent"));
    }
}
