package kodo.util;

/**
 * Interface allowing for the resolution of the correct classloader to use for
 * a given class.
 */
public interface ClassResolver {

    /**
     * Return the correct classloader to use to correctly resolve the specified
     * class.  If no specific classloader can be determined for the given class,
     * the defaultClassLoader should be returned.
     *
     * @param forClass the class to resolve
     * @param defaultClassLoader the default or suggested classloader to
     * use to resolve the class
     */
    public ClassLoader getClassLoader(Class forClass,
        ClassLoader defaultClassLoader);
}
