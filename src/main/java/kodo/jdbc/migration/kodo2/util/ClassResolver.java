package kodo.jdbc.migration.kodo2.util;

import java.io.InputStream;

public interface ClassResolver
{
    /**
     * Unlike canResolveClass, implementations may throw when the class is not found.
     */
    public Class resolveClass(String className);

    public InputStream resolveResource(String resourceName);

    public boolean canResolveClass(String className);

    public boolean equals(Object other);

    public int hashCode();
}
