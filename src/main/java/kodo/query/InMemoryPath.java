/*
 * Evaluates a navigation path against a candidate object by replaying, in recorded order, the
 * field reads and type casts that get and castTo append to one list. A cast only checks the
 * current object's type. A field read fetches that field through the object's state manager, and
 * the value becomes the new current object. The last step's value is returned.
 */
package kodo.query;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PersistenceManagerImpl;

import serp.util.Localizer;

/**
 * Path value evaluated in memory by traversing fields and casts of a
 * candidate object.
 */
class InMemoryPath
    extends InMemoryValue
    implements Path {

    /**
     * Filled on first use by loading Path by name; its package selects the Localizer below.
     */
    static Class pathClass;
    private static final Localizer _loc = Localizer.forPackage
        ((pathClass == null) ? 
            (pathClass = loadClass("kodo.query.Path")) : pathClass);
    /**
     * Mixes FieldMetaData entries (field reads) and Class entries (casts); order matters because
     * each step acts on the previous step's result.
     */
    private final Collection _actions = new LinkedList();

    public void get(FieldMetaData field) {
        _actions.add(field);
    }

    public boolean isVariable() {
        return false;
    }

    public void castTo(Class type) {
        _actions.add(type);
    }

    /**
     * With no recorded steps the candidate itself is returned. A failed cast raises
     * ClassCastException and a field read from null raises NullPointerException; the collection
     * form of evaluate catches both and drops that candidate.
     */
    public Object evaluate(Object candidate, Object orig,
        KodoPersistenceManager pm, Map params) {
        KodoPersistenceManager tmpPM;
        Object action, tmpCandidate = null;
        PersistenceCapable pc;
        KodoStateManager sm;
        boolean tmpPersist;
        for (Iterator itr = _actions.iterator(); itr.hasNext();) {
            tmpPersist = false;
            action = itr.next();
            if (action instanceof Class) {
                // A null candidate passes a cast unchecked and fails only at the next field read.
                if (candidate != null && !((Class) action).isInstance
                    (candidate))
                    throw new ClassCastException ();
            } else {
                if (candidate == null)
                    throw new NullPointerException ();
                pc = (PersistenceCapable) candidate;
                tmpPM = (KodoPersistenceManager) pc.jdoGetPersistenceManager();
                // An instance with no persistence manager is enlisted in the query's manager just
                // long enough to fetch the field, then released in the finally block.
                if (tmpPM == null) {
                    // unmanaged instance: make it transactional temporarily
                    tmpPM = pm;
                    ((PersistenceManager) tmpPM).makeTransactional(candidate);
                    tmpPersist = true;
                    // candidate is replaced by the fetched value below, so the original is kept
                    // here for makeNontransactional to release.
                    tmpCandidate = candidate;
                }
                try {
                    sm = ((PersistenceManagerImpl) tmpPM).assertManaged(pc);
                    candidate = sm.fetchField
                        (((FieldMetaData) action).getIndex(), true);
                } finally {
                    if (tmpPersist)
                        ((PersistenceManager) tmpPM).makeNontransactional(tmpCandidate);
                }
            }
        }
        return candidate;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Turning the checked exception into an Error lets loadClass run inside a static field
            // initializer.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
