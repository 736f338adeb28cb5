package kodo.jdbc.meta;

import java.io.Serializable;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Indicator that tracks the version of persistent instances.
 */
public abstract class VersionIndicator
    extends Indicator {

    /**
     * Prototypes used only to match mapping type names. newInstance returns a fresh instance,
     * never one of these.
     */
    private static final VersionIndicator[] _versions = new VersionIndicator[]{
	new NumberVersionIndicator (),
	new DateVersionIndicator (),
	new StateImageVersionIndicator (),
    };

    /**
     * Factory method to locate and return a version indicator by type.
     * The type is either the mapping type of one of the default indicators
     * or the fully qualified name of a custom indicator class.
     */
    public static VersionIndicator newInstance(String type) {
	// A null or empty type means there is no version indicator.
	if (type == null || type.length() == 0)
	    return null;

	for (int i = 0; i < _versions.length; i++)
	    if (_versions[i].getMappingType().equals(type))
		return forName(_versions[i].getClass().getName());
	// Any string that is not a default mapping type is taken as a fully qualified class name.
	return forName(type);
    }

    private static VersionIndicator forName(String type) {
	try {
	    // Loads through VersionIndicator's own class loader. Every failure, including a class that
	    // is not a VersionIndicator, becomes a FatalInternalException.
	    Class mappingClass = Class.forName(type, true, 
		(versionIndicatorClass == null ? (versionIndicatorClass = loadClass("kodo.jdbc.meta.VersionIndicator"))
		: versionIndicatorClass).getClassLoader());
	    return (VersionIndicator) mappingClass.newInstance();
	} catch (Exception e) {
	    throw new FatalInternalException(e.toString(), e);
	}
    }

    /**
     * Return the default version indicator types supported.
     */
    public static VersionIndicator[] getDefaults() {
	// Returns the shared array itself, so a caller's change to it affects later newInstance
	// lookups.
	return _versions;
    }

    /**
     * Load the version information for the given instance.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
	Result res)
	throws SQLException {
    }

    /**
     * Called after all fields are loaded. The default implementation
     * is a noop.
     */
    public void postLoad(KodoStateManager sm, JDBCStoreManager store) {}

    /**
     * Synchronize the version of the given manager.
     */
    public abstract boolean synchVersion(KodoStateManager sm, 
	JDBCStoreManager store)
        throws SQLException;

    /**
     * Return the given version as a serializable value.
     */
    public abstract Serializable detachVersion(Object version);

    /**
     * Attach the given serializable version.
     */
    public abstract Object attachVersion(Serializable version);

    /**
     * Compare two versions.
     */
    public abstract int compareVersion(Object v1, Object v2);

    public String toString() {
	return getOwnerMapping().getDescribedType().
	    getName() + ".<version-indicator>";
    }
    static Class versionIndicatorClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()) ;
        }
    }
}
