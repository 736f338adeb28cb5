package kodo.jdbc.integration.netbeans;

import org.openide.cookies.CloseCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileChangeListener;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;

import serp.util.Localizer;

/**
 * Mapping data object support.
 *
 */
public class MappingOpenSupport extends OpenSupport
    implements OpenCookie, CloseCookie {

    private static Localizer _loc =
        Localizer.forPackage(MappingOpenSupport.class);

    private MappingDataObject _dataObject = null;
    private FileChangeListener _fileListener;

    /**
     * Construct a mapping open support for the given entry.
     *
     * @param entry the single mapping file entry
     */
    public MappingOpenSupport(MultiDataObject.Entry entry) {
	// The environment is built from the entry's data object, which is cast to MappingDataObject on
	// the next line and must be one.
	super(entry, new Environment(entry.getDataObject()));
	_dataObject = (MappingDataObject) entry.getDataObject();
    }

    /**
     * Hook called before the top component is created.
     */
    void prepareEditor() {
    }

    /**
     * Create the mapping editor for this data object.
     */
    protected CloneableTopComponent createCloneableTopComponent() {
	// Subclasses may override this hook to set up state before every new editor is made.
	prepareEditor();
	// The open support's own environment is passed so the editor can mark and unmark the object
	// modified.
	return new MappingEditor(_dataObject,
	    (OpenSupport.Env) env);
    }

    /**
     * The environment is just how the open support clarifies an object
     * installed in the the NetBeans repository.
     */
    private static class Environment extends OpenSupport.Env {

        /**
         * Create a new environment for the given data object
         */
        public Environment(DataObject dataObject) {
            super(dataObject);
        }

	public CloneableOpenSupport findCloneableOpenSupport() {
	    // Resolves back to the open support registered as the data object's OpenCookie, which must
	    // be a CloneableOpenSupport.
	    return (CloneableOpenSupport) getDataObject().getCookie(
                OpenCookie.class);
	}
    }
}
