/*
 * Writes, to a file the user chooses, the script that SchemaTool emits through its script writer
 * while running add on the repository's schema group. doAction shows a save dialog that starts in
 * the IDE directory and opens a buffered writer on the chosen file. It sets that writer on a
 * SchemaTool built from the IDE's JDBC configuration, runs add, then flushes and closes the
 * stream; any exception becomes an IdeException.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.JFileChooser;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.SchemaRootAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;

import serp.util.Localizer;

/**
 * Action that prompts for a filename, then writes the SQL that the
 * {@link SchemaTool} would use to add the repository's schema to the
 * database to that file.
 */
public class WriteModSQLAction
    implements SchemaRootAction
{
    private static final Localizer _loc = Localizer.forPackage
        (WriteModSQLAction.class);
        
    private IdeMappingRepository _repos;
    
    public WriteModSQLAction(IdeMappingRepository repos) {
        _repos = repos;
    }

    public String getLabel() {
        return _loc.get("writemodsql-label");
    }

    public boolean isEnabled() {
        return true;
    }

    public void doAction(SchemaGroup group) {
        MetaDataIde ide = MetaDataIde.getIde();
        JFileChooser chooser = new JFileChooser
            (Ide.getManager().getIde().getConfig().getIdeDir());
        
        // showSaveDialog returns 0 (APPROVE_OPTION) only when the user approves; Cancel (1) or an
        // error (-1) ends the action without writing.
        if (0 != chooser.showSaveDialog(Ide.getManager().getFrame()))
            return;
            
        File file = chooser.getSelectedFile();

        try {
            OutputStream os = new BufferedOutputStream
                (new FileOutputStream(file));
            PrintWriter writer = new PrintWriter(os);
            
            SchemaTool tool = new SchemaTool
                (ide.getJDBCConfiguration());
            tool.setScriptWriter(writer);
                
            tool.setDBSchemaGroup(_repos.getSchemaGroup());
                
            tool.add();
            
            // The writer is flushed first so characters it still buffers reach the stream; closing
            // only the stream would not push them out.
            writer.flush();
            os.flush();
            os.close();
        } catch (Exception ioe) {
            // Any failure, whether opening the file, running the tool or writing, is wrapped with
            // a localized message that includes the exception.
            throw new IdeException(_loc.get("writemodsql-error", ioe), ioe);
        }
    }
}
