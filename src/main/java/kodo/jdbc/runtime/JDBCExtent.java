/*
 * Feeds the extent's iteration from a relational select. For each candidate class it selects the
 * mapping's rows, adding subclass rows when the extent includes subclasses. It wraps the select in
 * a provider that runs it only when opened.
 */
package kodo.jdbc.runtime;

import com.belridex.rop.ResultObjectProvider;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.ExtentImpl;

/**
 * Extent that selects the rows of the candidate mapping and, when asked,
 * of its subclasses.
 */
public class JDBCExtent
    extends ExtentImpl
{
    private final JDBCStoreManager _store;

    public JDBCExtent (Class cls, boolean subclasses, JDBCStoreManager store)
    {
        super (store.getPersistenceManager (), cls, subclasses);
        _store = store;
    }

    public ResultObjectProvider getResultObjectProvider (ClassMetaData meta)
    {
        // The casts assume the metadata is a ClassMapping and the fetch configuration a JDBC one.
        ClassMapping mapping = (ClassMapping) meta;
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            getFetchConfiguration ();
        Select sel = _store.newSelect ();
        sel.select (mapping, (hasSubclasses ()) ? Select.SUBS_TRUE
            : Select.SUBS_FALSE, fetch, fetch.getEagerFetchMode ());
        return new InstanceResultObjectProvider (sel, mapping, _store, fetch);
    }
}
