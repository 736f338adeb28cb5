/*
 * Registers the file type for mapping files. It is a UniFileLoader that claims files with the
 * mapping extension or the application/mapping+xml MIME type and turns each into a
 * MappingDataObject. It also gives the type a localized name and supplies the context-menu actions
 * shown on its nodes.
 */
package kodo.jdbc.integration.netbeans;

import java.io.IOException;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.EditAction;
import org.openide.actions.FileSystemAction;
import org.openide.actions.OpenAction;
import org.openide.actions.PasteAction;
import org.openide.actions.PropertiesAction;
import org.openide.actions.RenameAction;
import org.openide.actions.SaveAsTemplateAction;
import org.openide.actions.ToolsAction;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.ExtensionList;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.actions.SystemAction;

import serp.util.Localizer;

/**
 * Dataloader for the '|.mapping|' files.
 *
 */
public class MappingDataLoader extends UniFileLoader {

    private static final Localizer _loc = Localizer.forPackage
            (MappingDataLoader.class);
    public static final String EXT = "mapping";
    
    public MappingDataLoader() {
        super(MappingDataObject.class);
        // Calls initialize directly, so the extension and MIME type are registered when the loader
        // is constructed.
        initialize ();
    }

    protected String defaultDisplayName() {
        return _loc.get("mappingloader-display-name");
    }

    protected void initialize() {
        super.initialize();
        // The current extension list is read, extended and passed back to setExtensions, so
        // entries already present are kept.
        ExtensionList extensions = getExtensions();
        extensions.addExtension(EXT);
        extensions.addMimeType("application/mapping+xml");
        setExtensions(extensions);
    }

    protected SystemAction[] defaultActions() {
        // Each null in this array is a menu separator, splitting the open/edit, clipboard,
        // delete/rename, template and tools/properties groups.
        return new SystemAction[] {
            SystemAction.get(OpenAction.class),
            SystemAction.get(EditAction.class),
            SystemAction.get(FileSystemAction.class), null,
            SystemAction.get(CutAction.class), SystemAction.get(CopyAction.class),
            SystemAction.get( PasteAction.class), null,
            SystemAction.get(DeleteAction.class),
            SystemAction.get(RenameAction.class), null,
            SystemAction.get(SaveAsTemplateAction.class), null,
            SystemAction.get(ToolsAction.class),
            SystemAction.get(PropertiesAction.class),
        };
    }

    /**
     * Called by the loader framework for each matching primary file; the new object builds its own
     * open and edit support.
     */
    protected MultiDataObject createMultiObject(FileObject primaryFile)
            throws DataObjectExistsException, IOException {
        return new MappingDataObject(primaryFile, this);
    }
}
