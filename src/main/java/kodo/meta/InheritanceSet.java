package kodo.meta;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of classes or class metadatas kept in order of inheritance depth, so that a
 * superclass always comes before its subclasses.
 */
public class InheritanceSet
    extends AbstractCollection
{
    private final List _elems = new ArrayList ();

    /**
     * Adds a Class or ClassMetaData after all elements of the same or lesser depth;
     * returns false if it is already present.
     */
    public boolean add (Object obj)
    {
        // A null or already present element is rejected. The contains check keeps each element at
        // most once.
        if (obj == null || _elems.contains (obj))
            return false;
        int depth = depth (obj);
        int i = _elems.size ();
        // Walks back past deeper elements only, so the new one lands after those of equal depth.
        // Example: depths [1, 2, 2, 3] plus a depth-2 element gives index 3, before the 3.
        while (i > 0 && depth (_elems.get (i - 1)) > depth)
            i--;
        _elems.add (i, obj);
        return true;
    }

    public boolean remove (Object obj)
    {
        return _elems.remove (obj);
    }

    public Iterator iterator ()
    {
        return _elems.iterator ();
    }

    public int size ()
    {
        return _elems.size ();
    }

    /**
     * The least-derived element, or null when empty.
     */
    public Object getFirst ()
    {
        return (_elems.isEmpty ()) ? null : _elems.get (0);
    }

    private static int depth (Object obj)
    {
        Class cls = (obj instanceof ClassMetaData)
            ? ((ClassMetaData) obj).getDescribedType () : (Class) obj;
        int depth = 0;
        // Counts every class up to and including Object: Object is 1 and a direct subclass is 2.
        // An interface has no superclass, so it is 1.
        for (; cls != null; cls = cls.getSuperclass ())
            depth++;
        return depth;
    }
}
