package kodo.jdbc.migration.kodo2.util;

/**
 * {@link ClassResolver} to resolve classes and resources using the
 * thread context ClassLoader.
 *
 */
public class ContextClassResolver
    extends LoaderClassResolver
    implements ClassResolver
{
    public ContextClassResolver()
    {
        // The loader is read once here, so a later change of the thread's context loader is not
        // seen.
        super(Thread.currentThread().getContextClassLoader());
    }
}
