package kodo.flatfile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kodo.meta.ClassMetaData;

/**
 *  A file handler intended for testing. This saves to an
 *  in-memory map -- as a result, the data is lost as soon
 *  as the PMF is closed.
 *
 */
public class InMemoryFileHandler
    extends AbstractFileHandler
{
    /**
     * Keyed by metadata instance; lives only as long as this handler, which means as long as the
     * factory.
     */
    private Map _dataMap = new HashMap();

    protected Collection read(ClassMetaData meta, Object state)
    {
        Collection datas = (Collection) _dataMap.get(meta);
        if (datas == null)
            return Collections.EMPTY_SET;
        // The stored collection is wrapped, not copied.
        return Collections.unmodifiableCollection(datas);
    }

    protected void write(ClassMetaData meta, Collection datas, Object state)
    {
        // The given collection is kept by reference, not copied.
        _dataMap.put(meta, datas);
    }
}
