package kodo.util;

import serp.util.MultiClassLoader;

/**
 * The default class resolver, after the JDO rules: it asks the loader of
 * the given class, then the suggested loader, then the thread's context
 * loader.
 */
public class SpecClassResolver
    implements ClassResolver
{
    public ClassLoader getClassLoader (Class forClass, ClassLoader envLoader)
    {
        ClassLoader[] loaders = new ClassLoader[] {
            (forClass == null) ? null : forClass.getClassLoader (), envLoader,
            Thread.currentThread ().getContextClassLoader () };
        MultiClassLoader multi = new MultiClassLoader ();
        ClassLoader first = null;
        int count = 0;
        for (int i = 0; i < loaders.length; i++)
        {
            // Null loaders are skipped. Only a repeat of the first loader found is dropped.
            if (loaders[i] == null || loaders[i] == first)
                continue;
            if (first == null)
                first = loaders[i];
            multi.addClassLoader (loaders[i]);
            count++;
        }
        // With no loader at all, the loader of this class is used.
        if (count == 0)
            return SpecClassResolver.class.getClassLoader ();
        // A single loader is returned as is, not wrapped.
        return (count == 1) ? first : multi;
    }
}
