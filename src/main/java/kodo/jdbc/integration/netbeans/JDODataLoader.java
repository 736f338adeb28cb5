/*
 * Recognises metadata files by extension and MIME type and turns each one into a JDODataObject.
 * The display name comes from localized resources, and defaultActions fixes the context menu
 * offered for these files.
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
 * Loader for JDO data descriptor files.
 */
public class JDODataLoader extends UniFileLoader {

	private static final Localizer _loc =
		Localizer.forPackage(JDODataLoader.class);

	/** extension of our files */
	public static final String EXT = "jdo"; // NOI18N

	public JDODataLoader() {
		super(JDODataObject.class);
		// Runs initialize here so the extension list is set when construction finishes.
		initialize();
	}
	
	protected String defaultDisplayName () {
		return _loc.get
			("loader-display-name");
	}

	protected void initialize() {
		super.initialize();
		// The current list is extended and then set back, so any extensions already registered are
		// kept.
		ExtensionList extensions = getExtensions();
		extensions.addExtension("jdo");
		extensions.addMimeType("application/jdo+xml");
		setExtensions(extensions);
	}

	protected SystemAction[] defaultActions () {
		// Each null entry is a separator, splitting the menu into open and edit, clipboard, delete
		// and rename, template, and tools and properties groups.
		return new SystemAction[] {
			SystemAction.get (OpenAction.class),
			SystemAction.get (EditAction.class),
			SystemAction.get (FileSystemAction.class), 
			null,
			SystemAction.get (CutAction.class),
			SystemAction.get (CopyAction.class),
			SystemAction.get (PasteAction.class),
			null,
			SystemAction.get (DeleteAction.class),
			SystemAction.get (RenameAction.class),
			null,
			SystemAction.get (SaveAsTemplateAction.class),
			null,
			SystemAction.get (ToolsAction.class),
			SystemAction.get (PropertiesAction.class),
		};
	}

	protected MultiDataObject createMultiObject (FileObject primaryFile)
			throws DataObjectExistsException, IOException {
		// Every recognised primary file gets its own JDODataObject, which builds the cookies for
		// that file.
		return new JDODataObject (primaryFile, this);
	}
}
