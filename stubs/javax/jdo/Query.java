// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A query over the candidate instances of a class.
 */
public interface Query
    extends Serializable
{
    /** The class of the candidates. */
    public void setClass (Class cls);

    /** The candidates: an extent or a collection. */
    public void setCandidates (Extent pcs);

    public void setCandidates (Collection pcs);

    public void setFilter (String filter);

    public void declareImports (String imports);

    public void declareParameters (String parameters);

    public void declareVariables (String variables);

    public void setOrdering (String ordering);

    /** Whether the query may ignore changes in the cache. */
    public void setIgnoreCache (boolean ignoreCache);

    public boolean getIgnoreCache ();

    /** Check the query and prepare it for execution. */
    public void compile ();

    /** Run the query with the given parameters. */
    public Object execute ();

    public Object execute (Object p1);

    public Object execute (Object p1, Object p2);

    public Object execute (Object p1, Object p2, Object p3);

    public Object executeWithMap (Map parameters);

    public Object executeWithArray (Object[] parameters);

    /** The manager this query belongs to. */
    public PersistenceManager getPersistenceManager ();

    /** Close a result of this query, or all of them. */
    public void close (Object queryResult);

    public void closeAll ();
}
