// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import java.util.Iterator;

/**
 * All persistent instances of a class, and optionally of its subclasses.
 */
public interface Extent
{
    /** Iterate the instances. */
    public Iterator iterator ();

    /** Whether subclass instances are included. */
    public boolean hasSubclasses ();

    public Class getCandidateClass ();

    public PersistenceManager getPersistenceManager ();

    /** Close all iterators of this extent, or the given one. */
    public void closeAll ();

    public void close (Iterator it);
}
