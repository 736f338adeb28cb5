package kodo.flatfile;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kodo.meta.ClassMetaData;
import kodo.runtime.ExtentImpl;
import kodo.runtime.KodoPersistenceManager;

/**
 *  Flat-file implementation of extent provider.
 *
 */
public class FlatFileExtent
    extends ExtentImpl
{
    private final FlatFileStoreManager _store;

    protected FlatFileExtent(KodoPersistenceManager pm, Class cls, boolean subs,
        FlatFileStoreManager store)
    {
        super(pm, cls, subs);
        _store = store;
    }

    public ResultObjectProvider getResultObjectProvider(ClassMetaData meta)
    {
        // Keys of the store map for this class; each oid is resolved through the persistence
        // manager, not read directly.
        Set oids = _store.getStore().getMap(meta).keySet();
        List pcs = new ArrayList(oids.size());

        Iterator iter = oids.iterator();
        while (iter.hasNext()) {
            Object oid = iter.next();

            // HACK: forces loading each pc into the cache; people should be able
            // to ask for this for ObjectProviders not produced by a query
            Object o = getPersistenceManager().getObjectById(oid, false);

            // check whether this alternate-type is a part of the extent
            if (hasSubclasses() ? !meta.getDescribedType().isInstance(o)
                : o.getClass() != meta.getDescribedType())
                continue;

            pcs.add(o);
        }

        // The result is built eagerly, so every instance is loaded before iteration begins.
        return new ListResultObjectProvider(pcs);
    }
}
