package kodo.jdbc.integration.eclipse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.MappingTool;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import serp.util.Localizer;

/**
 * Encapsulates logic for the various mapping tool actions.
 *
 */
public abstract class MappingToolAction extends AbstractMetadataAction {

    private static Localizer _loc = Localizer.forPackage
        (MappingToolAction.class);

    /**
     * Return the action to pass the tool.
     */
    protected abstract String getAction();

    protected String getErrorString() {
        return _loc.get("mapping-error");
    }

    /**
     * Whether to configure the tool first.
     */
    protected boolean configureTool() {
        return true;
    }

    /**
     * Return the main mapping writer to use, or null for default.
     * Do not close returned stream.
     */
    protected Writer getMappingWriter(Shell shell) throws IOException {
        // Subclasses returning a writer give up ownership of it; doFile closes it once the tool
        // has run.
        return null;
    }

    /**
     * Called for an {@link IFile}, such an XML mapping file, after the file
     * has been generated.
     */
    protected void finishedIFile(IFile file) throws Exception {
        // refresh parent dir for new files
        IContainer parent = file.getParent();
        // The workspace does not see files written outside it until the parent folder is
        // refreshed.
        if (parent != null)
            parent.refreshLocal(IResource.DEPTH_ONE, null);
    }

    /**
     * Convert the JDBC configuration and the current file list into a call
     * to the kodo mapping tool.  This will display a dialog with
     * mapping tool options first.
     */
    public void handleFile(File file, KodoView view, Shell shell) 
        throws Exception {
        // CancelException is raised when the user backs out of a file dialog and ends the command
        // with no message.
        try {
            doFile(file, view, shell);
        } catch (CancelException ce) {
        }
    }

	private void doFile(File file, KodoView view, Shell shell) 
        throws Exception {
        // configure the mapping tool; use a plugin class loader
        PluginClassLoader loader = new PluginClassLoader();
        JDBCConfiguration conf = KodoPreferencePage.getConfiguration();
        // Classes are loaded through the plugin loader, which is also passed to the tool.
        conf.setClassResolver(loader);

        String schemaAction = "add";
        Writer schemaWriter = null;
        // The mapping writer is requested before the options dialog, so when the options dialog is
        // cancelled this writer is never closed.
        Writer mappingWriter = getMappingWriter(shell);

        if (configureTool()) {
            // prompt for the schema action and schema output
            MappingToolDialog dialog = new MappingToolDialog(shell,
                getDefaultSchemaAction());
            // Any result other than OK cancels the command before the tool runs.
            if (Window.OK != dialog.open())
                return;
            schemaAction = dialog.getSchemaAction();
            schemaWriter = dialog.getSchemaWriter();
        }

        // invoke the mapping tool
        MappingTool.run(conf, getAction(), new String[]{ 
            file.getAbsolutePath() }, mappingWriter, schemaAction, false, 
            false, false, false, false, false, schemaWriter, loader);

        // close writers
        if (schemaWriter != null)
            schemaWriter.close();
        if (mappingWriter != null)
            mappingWriter.close();
    }

    /**
     * Return the default schema action.
     */
    protected String getDefaultSchemaAction() {
        // Schema action proposed by the options dialog; with no dialog the action stays "add".
        return "refresh";
    }

    /**
     * Cancels the command.
     */
    private static class CancelException
        extends RuntimeException {
    }

    /**
     * Export xml mappings from java.
     */
    public static class Export extends MappingToolAction {

        public String getAction() {
            return "export";
        }

        /**
         * Export asks only for a target file and shows no schema options.
         */
        protected boolean configureTool() {
            return false;
        }

        /**
         * Get an XML stream to export to by prompting the user for a file.
         */
        protected Writer getMappingWriter(Shell shell) throws IOException {
            // user has to select the file to export to
            FileDialog dialog = new FileDialog(shell, SWT.SAVE | SWT.SINGLE);
            dialog.setFilterExtensions(new String[]{ "*.mapping" });
            String fileName = dialog.open();
            // Cancelling the save dialog ends the whole command through CancelException.
            if (fileName == null)
                throw new CancelException();
            File f = new File(fileName);
            return new BufferedWriter(new FileWriter(f));
        }
    }

    /**
     * Import xml mappings into java.
     */
    public static class Import extends MappingToolAction {

        public String getAction() {
            return "import";
        }

        protected boolean configureTool() {
            return false;
        }

        /**
         * Import the xml file into java.
         */
        public void handleFile(File file, KodoView view, Shell shell) 
            throws Exception {
            // prompt for the file to import instead of the selected one
            FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.SINGLE);
            dialog.setFilterExtensions(new String[]{ "*.mapping" });
            String fileName = dialog.open();
            if (fileName == null)
                return;
            // The chosen mapping file replaces the selected file as the tool's input.
            file = new File(fileName);
            super.handleFile(file, view, shell);
        }
    }

    /**
     * Build schema SQL based on java/xml mappings.
     */
    public static class BuildSchema extends MappingToolAction {

        public String getAction() {
            return "buildSchema";
        }
    }

    /**
     * Drop schema SQL for java/xml mappings.
     */
    public static class Drop extends MappingToolAction {

        public String getAction() {
            return "drop";
        }
    }

    /**
     * Refresh java/xml mappings against schema.
     */
    public static class Refresh extends MappingToolAction {

        public String getAction() {
            return "refresh";
        }
    }
}
