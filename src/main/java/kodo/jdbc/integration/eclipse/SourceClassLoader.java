/*
 * A class loader whose findClass returns null for every name instead of defining a class or
 * throwing ClassNotFoundException, so it produces only the classes its parent delegation finds.
 */
package kodo.jdbc.integration.eclipse;

import serp.util.Localizer;

/**
 * Specialized class loader for Eclipse plugins.
 *
 */
public class SourceClassLoader
    extends ClassLoader {

    private static Localizer _loc = Localizer.forPackage
        (SourceClassLoader.class);
    private static final String FILE_PREFIX = _loc.get("classloader.file.url");


    private static ClassLoader loader = SourceClassLoader.class.getClassLoader();

    public SourceClassLoader () {
    }

    protected Class findClass (String name) throws ClassNotFoundException {
        return null;
    }
}
