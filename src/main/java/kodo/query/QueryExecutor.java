package kodo.query;

import java.util.Map;

import com.belridex.rop.ResultObjectProvider;

import kodo.meta.ClassMetaData;

/**
 * Runs a parsed query in one form of execution.
 */
public interface QueryExecutor
{
    /**
     * The metadatas of the classes the query reaches.
     */
    public ClassMetaData[] getAccessPathMetaDatas ();

    /**
     * Execute with the given parameters (name to value).
     */
    public ResultObjectProvider executeQuery (Map params);

    /**
     * Whether the result is an aggregate.
     */
    public boolean isAggregate ();
}
