/*
 * Base for values evaluated in memory: subclasses supply evaluation of one candidate, and this
 * class maps that over a collection of candidates while carrying optional class metadata.
 */
package kodo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Base class for values evaluated in memory.
 */
abstract class InMemoryValue
    implements Value {

    private ClassMetaData _meta = null;
    
    public abstract void castTo(Class type);

    public abstract Object evaluate(Object candidate, Object orig,
        KodoPersistenceManager pm, Map params);

    public Collection evaluate(final Collection candidates, final Object orig,
        final KodoPersistenceManager pm, final Map params) {
        final Collection ret = new ArrayList(candidates.size());
        Object eval;
        for (Iterator itr = candidates.iterator(); itr.hasNext();) {
            Object candidate = itr.next();
            try {
                 // When orig is null, each candidate serves as its own original. Only non-null
                 // results are kept, and a candidate whose evaluation throws is dropped, so the
                 // output can be shorter than the input: of three candidates, one yielding null
                 // and one failing a cast, a single value is returned.
                 eval = evaluate(candidate, (orig == null) ? candidate : orig,
                    pm, params);
                 // skip null results
                 if (eval != null)
                     ret.add(eval);
            }
            // ignore class cast exceptions and null pointer exceptions, as
            // these won't contribute anything to the result
            catch (ClassCastException cce) {}
            catch (NullPointerException npe) {}
        }
        return ret;
    }
    
    public abstract boolean isVariable();
    
    public ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData meta) {
        _meta = meta;
    }
}
