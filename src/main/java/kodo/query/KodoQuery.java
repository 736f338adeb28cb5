package kodo.query;

import java.util.Collection;

import javax.jdo.Query;

import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;

/**
 * <p>Extension of the standard JDO {@link javax.jdo.Query} interface.</p>
 */
public interface KodoQuery
    extends Query {

    /**
     * The three flush modes are distinct ints from 0 to 2. FLUSH_WITH_CONNECTION is a third choice
     * besides true and false, so a flush mode cannot be held in a boolean.
     */
    final int FLUSH_TRUE = 0;
    final int FLUSH_FALSE = 1;
    final int FLUSH_WITH_CONNECTION = 2;

    /**
     * Return the fetch configuration used during query execution.
     */
    public FetchConfiguration getFetchConfiguration();

    /**
     * Register a listener for custom JDOQL filter expressions.
     */
    public void registerListener(FilterListener listener);

    /**
     * Register a listener for custom JDOQL aggregate expressions.
     */
    public void registerListener(AggregateListener listener);

    /**
     * Return the extent of candidate instances.
     */
    public KodoExtent getCandidateExtent();

    /**
     * Return the set of candidate instances.
     */
    public Collection getCandidateCollection();

    /**
     * Return the query candidate class.
     */
    public Class getCandidateClass();

    /**
     * Return the filter expression.
     */
    public String getFilter();

    /**
     * Return the parsed ordering clause.
     */
    public String[] getOrdering();

    /**
     * Return array of whether each field in the ordering clause is to
     * be ascending.
     */
    public boolean[] getAscending();

    /**
     * Return the parsed parameter declarations.
     */
    public String[][] getParameterDeclarations();

    /**
     * Return the result field(s).
     */
    public String[] getResult();

    /**
     * Return the result field(s) aliases.
     */
    public String[] getResultAliases();

    /**
     * Return the class metadatas used to access the entity.
     */
    public ClassMetaData[] getAccessPathMetaDatas();

    /**
     * Whether only a single object will be returned from this query.
     */
    public void setUnique(boolean unique);

    /**
     * Change the result expression of this query.
     */
    public void setResult(String result);

    /**
     * Change the result class.
     */
    public void setResultClass(Class cls);

    /**
     * Return the result class for this query.
     */
    public Class getResultClass();
}
