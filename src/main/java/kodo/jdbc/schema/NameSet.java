package kodo.jdbc.schema;

import java.util.HashSet;
import java.util.Set;

import serp.util.Localizer;

/**
 * A set of names that are taken, compared without regard to case.
 */
public class NameSet
{
    private static final Localizer _loc = Localizer.forPackage (NameSet.class);

    /**
     * Names are stored upper-cased, so "Foo" and "FOO" are one name.
     */
    private Set _names = new HashSet ();

    /**
     * Whether the given name is taken.
     */
    public boolean isNameTaken (String name)
    {
        return name != null && _names.contains (name.toUpperCase ());
    }

    /**
     * Take the given name. With <code>validate</code> a name that is
     * already taken throws an IllegalArgumentException.
     */
    protected void addName (String name, boolean validate)
    {
        if (name == null)
            return;
        // Set.add returns false for a taken name. Without validate, that is silently accepted.
        if (!_names.add (name.toUpperCase ()) && validate)
            throw new IllegalArgumentException (_loc.get ("dup-name", name));
    }

    /**
     * Free the given name.
     */
    protected void removeName (String name)
    {
        if (name != null)
            _names.remove (name.toUpperCase ());
    }

    /**
     * Forget every name; used by clones.
     */
    void clearNames ()
    {
        // A new set rather than clear(). A copy still sharing the old set would otherwise empty
        // the original's names as well.
        _names = new HashSet ();
    }
}
