package kodo.runtime;

import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.util.Collection;

/**
 * Represents how a collection of objects will be loaded.
 * Currently this will control only field fetch groups, but
 * eventually this interface will provide all configuration
 * for controlling general field management.
 */
public interface FetchConfiguration
    extends Serializable
{
    /**
     * Do no eager fetching at all.
     */
    public static final int EAGER_FETCH_NONE = 0;

    /**
     * Eager fetch mode constant.
     */
    public static final int EAGER_FETCH_SINGLE = 1;

    /**
     * Eager fetch mode constant.
     */
    public static final int EAGER_FETCH_MULTIPLE = 2;

    /**
     * Return the eager fetch mode.
     */
    public int getEagerFetchMode();

    /**
     * Set the eager fetch mode.
     */
    public void setEagerFetchMode(int mode);

    /**
     * Return the number of objects to fetch per batch.
     */
    public int getFetchBatchSize();

    /**
     * The number of objects to fetch per batch.
     */
    public void setFetchBatchSize(int batchSize);

    /**
     * Whether the query cache is enabled.
     */
    public boolean isQueryCacheEnabled();

    /**
     * Whether the query cache is enabled.
     */
    public void setQueryCacheEnabled(boolean enabled);

    /**
     * Return the flush mode triggered by a query.
     *
     * @see JDOConfiguration
     */
    public int getFlushBeforeQueries();

    /**
     * Set the flush mode triggered by a query.
     *
     * @see JDOConfiguration
     */
    public void setFlushBeforeQueries(int flush);

    /**
     * Return the set of active fetch groups.
     */
    public String[] getFetchGroups();

    /**
     * Whether the given group is active.
     */
    public boolean hasFetchGroup(String fetchGroup);

    /**
     * Add the given fetch group to the set of active groups.
     *
     * @throws UserException if the user does not have permission to modify
     *                       fetch groups
     */
    public boolean addFetchGroup(String fetchGroup);

    /**
     * Add the given fetch groups to the set of active groups.
     *
     * @throws UserException if the user does not have permission to modify
     *                       fetch groups
     */
    public boolean addFetchGroups(String[] fetchGroups);

    /**
     * Add the given fetch groups to the set of active groups.
     *
     * @throws UserException if the user does not have permission to modify
     *                       fetch groups
     */
    public boolean addFetchGroups(Collection fetchGroups);

    /**
     * Remove the given group from the set of active fetch groups.
     */
    public boolean removeFetchGroup(String fetchGroup);

    /**
     * Remove the given groups from the set of active fetch groups.
     */
    public boolean removeFetchGroups(String[] fetchGroups);

    /**
     * Remove the given groups from the set of active fetch groups.
     */
    public boolean removeFetchGroups(Collection fetchGroups);

    /**
     * Clear the set of active fetch groups.
     */
    public void clearFetchGroups();

    /**
     * Return a new list that can be returned as results. If the given
     * {@link ResultObjectProvider} supports random access, this list will
     * support true random access.
     */
    public ResultList newResultList(ResultObjectProvider rop);

    /**
     * Create a copy of this configuration that can be freely modified
     * and discarded.
     */
    public Object clone();
}
