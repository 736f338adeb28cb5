/*
 * Caches the JDO implementation helper in a static field, fetching it on first use. A
 * SecurityException during that fetch becomes a localized FatalUserException. The persistent-class
 * queries copy the helper's registered classes, and the loader variant reloads each class through
 * a given ClassLoader.
 */
package kodo.jdbc.migration.kodo2.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;

import serp.util.Localizer;

/**
 * Retrieves an instance of the JDO implementation helper.
 *
 */
public class ImplHelper {
    /**
     * Stays null until the first successful getInstance call and is then reused.
     */
    private static transient JDOImplHelper _helper = null;

    /**
     * Lazily filled by classForName so the Localizer can be looked up for this package.
     */
    static Class implHelperClass;

    public static JDOImplHelper getInstance() {
        if (_helper != null)
            return _helper;

        try {
            _helper = JDOImplHelper.getInstance();
            return _helper;
        } catch (SecurityException se) {
            // Message key jdo-perm is filled with the security exception's message; the original
            // exception is not attached as nested.
            throw new FatalUserException (
                Localizer.forPackage(implHelperClass == null ?
                implHelperClass = classForName("kodo.jdbc.migration.kodo2.util.ImplHelper") : implHelperClass).
                get("jdo-perm", se.getMessage()));
        }
    }

    public static Set getPersistentClasses() {
        // A new HashSet each call, so callers can modify it without touching the registry.
        return new HashSet(getInstance().getRegisteredClasses());
    }

    public static Set getPersistentClasses(ClassLoader loader) {
        Set classes = getPersistentClasses();
        Set valid = new HashSet();
        Iterator i = classes.iterator();
        Class c;
        while (i.hasNext()) {
            c = (Class) i.next();
            // Classes already from this loader are kept as they are. Others are reloaded by name
            // with initialization, giving the loader's own Class object. Any that fail to load are
            // silently dropped from the result.
            if (c.getClassLoader() == loader)
                valid.add(c);
            else {
                try {
                    valid.add(Class.forName(c.getName(), true, loader));
                } catch (Exception e) {
                }
            }
        }

        return valid;
    }

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
