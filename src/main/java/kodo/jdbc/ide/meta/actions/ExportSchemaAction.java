/*
 * Exports a schema group to an XML file chosen by the user. As a root action it is always enabled.
 * The tables written come from the schema group of the repository passed to the constructor, and
 * they are serialized with an XMLSchemaSerializer built from the IDE's JDBC configuration.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeException;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.SchemaRootAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaSerializer;
import kodo.jdbc.schema.XMLSchemaSerializer;

import serp.util.Localizer;

public class ExportSchemaAction implements SchemaRootAction {

    private static final Localizer _loc = Localizer.forPackage
        (ExportSchemaAction.class);

    private IdeMappingRepository _repos;

    public ExportSchemaAction(IdeMappingRepository repos) {
        _repos = repos;
    }

    public String getLabel() {
        return _loc.get("exportschema-label");
    }

    public boolean isEnabled() {
        return true;
    }

    public void doAction(SchemaGroup group) {
        MetaDataIde.getIde();
        // The chooser starts in the IDE's configured directory, reached through the IDE manager.
        JFileChooser chooser = new JFileChooser(Ide.getManager().getIde().
            getConfig().getIdeDir());
        // Only approval (0) continues; cancel returns with nothing written.
        if (0 != chooser.showSaveDialog(Ide.getManager().getFrame()))
            return;
        File file = chooser.getSelectedFile();

        JDBCConfiguration conf = MetaDataIde.getIde().getJDBCConfiguration();
        SchemaSerializer ser = new XMLSchemaSerializer(conf);
        // The repository's current schema group is read at export time, so tables added since
        // construction are included.
        ser.addTables(_repos.getSchemaGroup());
        try {
            ser.serialize(file, false, true);
        } catch (IOException ioe) {
            // IOException is rethrown as IdeException with a localized message that carries the
            // cause.
            throw new IdeException(_loc.get("exportschema-ioe", ioe), ioe);
        }
    }
}
