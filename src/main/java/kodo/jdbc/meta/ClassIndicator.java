package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Select;
import kodo.util.FatalInternalException;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Base type for class indicator strategies.
 * 
 */
public abstract class ClassIndicator extends Indicator {

	static Class classIndicatorClass;

	private static final Localizer _loc = Localizer.forPackage((classIndicatorClass == null ? (classIndicatorClass = classForName("kodo.jdbc.meta.ClassIndicator")) : classIndicatorClass));

	/**
	 * Built-in indicators; newInstance matches a type name against their mapping types before
	 * treating it as a class name.
	 */
	private static final ClassIndicator[] _clss = new ClassIndicator[] { new InClassNameClassIndicator(), new MetaDataValueClassIndicator(), };

	private boolean _loadedSubs = false;

	/**
	 * Get class indicator from alias or class name.
	 */
	public static ClassIndicator newInstance(String type) {
		// Null or empty type means no class indicator is configured, so null is returned.
		if (type == null || type.length() == 0)
			return null;

		for (int i = 0; i < _clss.length; i++)
			if (_clss[i].getMappingType().equals(type))
				return forName(_clss[i].getClass().getName());
		return forName(type);
	}

	/**
	 * Create class indicator instance.
	 */
	private static ClassIndicator forName(String type) {
		try {
			// Loaded through this class's own loader, so a custom indicator must be visible to it;
			// any failure, including a bad cast, becomes FatalInternalException.
			Class mappingClass = Class.forName(type, true, (classIndicatorClass == null ? (classIndicatorClass = classForName("kodo.jdbc.meta.ClassIndicator")) : classIndicatorClass).getClassLoader());
			return (ClassIndicator) mappingClass.newInstance();
		} catch (Exception e) {
			throw new FatalInternalException(e.toString(), e);
		}
	}

	/**
	 * Class indicators supported by default.
	 */
	public static ClassIndicator[] getDefaults() {
		// Returns the shared array itself, so writes by a caller change the defaults newInstance
		// searches.
		return _clss;
	}

	/**
	 * Return whether the subclasses have been loaded.
	 */
	public boolean subclassesLoaded() {
		return _loadedSubs;
	}

	/**
	 * Set whether the subclasses have been loaded.
	 */
	public void setSubclassesLoaded(boolean loaded) {
		_loadedSubs = loaded;
	}

	/**
	 * Allow the indicator to load the subclasses that are persistence-capable
	 * in this context. By default, simply logs a warning.
	 */
	public void loadSubclasses(JDBCStoreManager store) throws SQLException, ClassNotFoundException {
		Log log = getMappingRepository().getLog();
		if (log.isWarnEnabled())
			log.warn(_loc.get("cant-init-subs", getOwnerMapping().getDescribedType()));
	}

	/**
	 * Based on the query result, get the class represented.
	 */
	public abstract Class getClass(JDBCStoreManager store, Result res) throws SQLException, ClassNotFoundException;

	/**
	 * Add conditions on the SQL to differentiate between the subclasses that
	 * match the given state.
	 */
	public abstract void addClassConditions(JDBCStoreManager store, Select sel, ClassMapping mapping, boolean subclasses);

	/**
	 * Class loader for the described type, resolved through the configuration.
	 */
	protected ClassLoader getClassLoader(JDBCStoreManager store) {
		// The class resolver picks the loader, given the described type and the persistence
		// manager's loader as context.
		return store.getConfiguration().getClassResolverInstance().getClassLoader(getOwnerMapping().getDescribedType(), store.getPersistenceManager().getClassLoader());
	}

	public String toString() {
		return getOwnerMapping().getDescribedType().getName() + ".<class-indicator>";
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
