/*
 * Resolves classes and resources through one ClassLoader fixed at construction, which may be null.
 * Class lookups initialize the class and report failure as FatalUserException. canResolveClass
 * turns that failure into false. Equality and hash depend only on the loader.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.InputStream;

/**
 * ClassResolver that uses a ClassLoader to resolve classes and resources.
 *
 */
public class LoaderClassResolver
    implements ClassResolver
{
    private final ClassLoader _loader;

    public LoaderClassResolver(ClassLoader loader)
    {
        _loader = loader;
    }

    public Class resolveClass(String className)
    {
        // classes
        try {
            // The true argument runs static initializers; a missing class becomes a
            // FatalUserException with the ClassNotFoundException nested.
            return Class.forName(className, true, _loader);
        } catch (ClassNotFoundException cnfe) {
            throw new FatalUserException(cnfe.toString(), cnfe);
        }
    }

    static Class objectClass;

    /**
     * A null _loader falls through to the loader of Object. Because that loader is the bootstrap
     * loader, reported as null, the system resource lookup is normally the branch taken.
     */
    public InputStream resolveResource(String resourceName)
    {
        // if the passed loader is null, use the class loader used to load
        // Object
        if (_loader == null) {
            ClassLoader objectLoader = (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass).
                getClassLoader();
            // the bootstrap loader is represented by null
            if (objectLoader == null)
                return ClassLoader.getSystemResourceAsStream(resourceName);
            return objectLoader.getResourceAsStream(resourceName);
        }

        return _loader.getResourceAsStream(resourceName);
    }

    public boolean canResolveClass(String className) {
        try {
            // FatalUserException is a RuntimeException, so it is caught here and reported as
            // false. Errors such as ExceptionInInitializerError are not Exceptions and still
            // propagate.
            return (resolveClass(className) != null);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean equals(Object other) {
        // The instanceof test accepts subclasses, so a ContextClassResolver equals a plain
        // LoaderClassResolver holding the same loader.
        if (!(other instanceof LoaderClassResolver))
            return false;
        if (other == this)
            return true;

        LoaderClassResolver that = (LoaderClassResolver) other;
        if (that._loader == null && _loader == null)
            return true;
        else if (that._loader != null && _loader != null)
            return that._loader.equals(_loader);
        else
            return false;
    }

    public int hashCode() {
        // Returning 0 for a null loader keeps hashCode consistent with equals, which treats two
        // null loaders as equal.
        if (_loader == null)
            return 0;
        else
            return _loader.hashCode();
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
