package kodo.jdbc.migration.kodo2.util;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import serp.util.Localizer;

/**
 * {@link ClassResolver} allowing for resolution using multiple
 * {@link ClassLoader}s.
 *
 */
public class MultiLoaderClassResolver
    implements ClassResolver
{
    /**
     * The class literal is fetched by name and cached in a static field; that field is declared
     * below but has no initializer, so it is still null here.
     */
    private static Localizer _loc = Localizer.forPackage(MultiLoaderClassResolver.multiLoaderResolverClass == null ? MultiLoaderClassResolver.multiLoaderResolverClass = classForName("kodo.jdbc.migration.kodo2.util.MultiLoaderClassResolver") : MultiLoaderClassResolver.multiLoaderResolverClass);

    private ClassLoader[] _loaders;

    /**
     * Constructor.
     *
     * @param cls {@link ClassLoader}s for this instance will be those
     * that loaded this class
     */
    public MultiLoaderClassResolver(Class cls)
    {
        this(cls.getClassLoader());
    }

    /**
     * Constructor.
     *
     * @param loader {@link ClassLoader} for this instance
     */
    public MultiLoaderClassResolver(ClassLoader loader)
    {
        this(new ClassLoader[]{ loader });
    }

    /**
     * Constructor.
     *
     * @param loaders {@link ClassLoader}s for this instance
     */
    public MultiLoaderClassResolver(ClassLoader[] loaders)
    {
        _loaders = loaders;
    }

    /**
     * Constructor.
     *
     * @param classes {@link Collection} of classes to determine
     * {@link ClassLoader}s for this instance: {@link ClassLoader}s
     * will be the sameas those that loaded the classes
     */
    public MultiLoaderClassResolver(Collection classes)
    {
        // Each class contributes its loader; duplicates are removed.
        this((Class[]) classes.toArray(new Class[classes.size()]));
    }

    /**
     * Constructor.
     *
     * @param classes array of classes to determine {@link ClassLoader}s
     * for this instance: {@link ClassLoader}s will be the sameas those
     * that loaded the classes
     */
    public MultiLoaderClassResolver(Class[] classes)
    {
        // get the loaders for the passed in classes
        List l = new LinkedList();
        ClassLoader loader;
        // Null classes and bootstrap-loaded classes (null loader) are skipped, and each loader is
        // kept once in first-seen order, so an array of only such classes yields no loaders and
        // resolution relies on the context loader alone.
        for (int i = 0; i < classes.length; i++) {
            if (classes[i] == null)
                continue;

            loader = classes[i].getClassLoader();
            if (loader == null)
                continue;

            if (!l.contains(loader))
                l.add(loader);
        }

        _loaders = (ClassLoader[]) l.toArray(new ClassLoader[l.size()]);
    }

    /**
     * Loaders are tried in order and the first hit wins; every failure is collected so the final
     * error lists them all as nested causes.
     */
    public Class resolveClass(String className)
    {
        List thrown = new LinkedList();

        // iterate over all our loaders, trying to find the class
        for (int i = 0; i < _loaders.length; i++) {
            try {
                return Class.forName(className, true, _loaders[i]);
            } catch (Exception e) {
                thrown.add(e);
            }
        }

        // if the above didn't work, try the current thread's context class
        // loader
        ClassLoader threadLoader = Thread.currentThread().
            getContextClassLoader();
        // The context loader is read per call, not at construction.
        Class cls = resolveClass(threadLoader, className, thrown);
        if (cls != null)
            return cls;

        // yikes, not there
        throw new FatalUserException(_loc.get("unresolvable-class", className,
            Arrays.asList(_loaders), threadLoader),
            (Throwable[]) thrown.toArray(new Throwable[0]));
    }

    /**
     * Attempts to load the given class using the given loader.
     */
    private Class resolveClass(ClassLoader loader, String clsName, List thrown)
    {
        try {
            return Class.forName(clsName, true, loader);
        } catch (Exception e) {
            thrown.add(e);
            return null;
        }
    }

    public InputStream resolveResource(String resourceName)
    {
        // iterate over all our loaders, searching for the resource
        InputStream in;
        // Same order as classes: own loaders, then the context loader; null if none has the
        // resource.
        for (int i = 0; i < _loaders.length; i++) {
            in = _loaders[i].getResourceAsStream(resourceName);
            if (in != null)
                return in;
        }

        // still no?
        in = Thread.currentThread().getContextClassLoader().
            getResourceAsStream(resourceName);
        if (in != null)
            return in;

        // well, we tried :(
        return null;
    }

    public boolean canResolveClass(String className) {
        try {
            return (resolveClass(className) != null);
        } catch (Exception e) {
            return false;
        }
    }

    public String toString() {
        ClassLoader threadLoader = Thread.currentThread().
            getContextClassLoader();
        return super.toString() + " loaders: " + Arrays.asList(_loaders) +
            "; thread's context class loader: " + threadLoader;
    }

    /**
     * Order matters: the same loaders in another order are not equal, consistent with hashCode
     * over the list.
     */
    public boolean equals(Object other) {
        return (other instanceof MultiLoaderClassResolver &&
            Arrays.equals(((MultiLoaderClassResolver) other)._loaders, 
            _loaders));
    }

    public int hashCode() {
        return Arrays.asList(_loaders).hashCode();
    }

    static Class multiLoaderResolverClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
