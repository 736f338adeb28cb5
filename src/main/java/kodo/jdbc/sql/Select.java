package kodo.jdbc.sql;

import java.util.Collection;
import java.util.List;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;

/**
 * Interface used to build SELECT statements. This interface is
 * merely used to further abstract the building of SQL strings, which the
 * {@link SQLBuffer} class accomplishes for main SQL clauses.
 */
public interface Select {

    ///////////////
    // Constants
    ///////////////

    /**
     * Behavioral option that indicates batched objects should be inner joined.
     */
    public static final int BATCH_INNER = 0;

    /**
     * Behavioral option that indicates batched objects should be outer joined.
     */
    public static final int BATCH_OUTER = 1;

    /**
     * Behavioral option that indicates batched objects should be batched
     * by performing an initial select.
     */
    public static final int BATCH_SELECT = 2;

    /**
     * @see #select(ClassMapping, int, JDBCFetchConfiguration, int)
     */
    public static final int SUBS_TRUE = 1;

    /**
     * @see #select(ClassMapping, int, JDBCFetchConfiguration, int)
     */
    public static final int SUBS_FALSE = 2;

    /**
     * @see #select(ClassMapping, int, JDBCFetchConfiguration, int)
     */
    public static final int SUBS_ANY = 3;

    /**
     * @see #select(ClassMapping, int, JDBCFetchConfiguration, int)
     */
    public static final int SUBS_EXACT = 4;


    //////////////
    // Accessors
    //////////////

    /**
     * The SQL for the SELECT portion of the statement.
     */
    public SQLBuffer toSelect();

    /**
     * Whether to select distinct rows.
     */
    public boolean isDistinct();

    /**
     * Whether to perform a SELECT FOR UPDATE / LOCK.
     */
    public boolean isForUpdate();

    /**
     * Whether to perform a SELECT FOR UPDATE / LOCK.
     */
    public void setForUpdate(boolean forUpdate);

    /**
     * Tables included in this select.
     */
    public Collection getSelectedTables();

    /**
     * Optional aliases for table names.
     */
    public Collection getSelectedTableAliases();

    /**
     * The selected items.
     */
    public List getSelects();

    /**
     * Aliases associated with selects.
     */
    public List getSelectAliases();

    /**
     * Orderings.
     */
    public List getOrderings();

    /**
     * WHERE portion of the query.
     */
    public SQLBuffer getWhere();

    /**
     * Joins.
     */
    public Joins getJoins();

    /**
     * The result set type of the select.
     */
    public int getResultSetType();

    /**
     * The result set type of the select.
     */
    public void setResultSetType(int resultSetType);

    /**
     * The result set concurrency of the select.
     */
    public int getResultSetConcurrency();

    /**
     * The result set concurrency of the select.
     */
    public void setResultSetConcurrency(int resultSetConcurrency);

    /**
     * The join syntax for this select.
     */
    public int getJoinSyntax();

    /**
     * The join syntax for this select.
     */
    public void setJoinSyntax(int syntax);


    //////////
    // Setup
    //////////

    /**
     * Reserves an alias for the given table.
     */
    public String reserveTableAlias(Table table);

    /**
     * Whether to select the record count.
     */
    public boolean isSelectCount();

    /**
     * Whether to select the record count.
     */
    public void setSelectCount(boolean selectCount);

    /**
     * Select the given SQL string.
     */
    public void select(SQLBuffer sql, Object id);

    /**
     * Select the given SQL string. Another clause being selected, joins
     * may also be passed.
     */
    public void select(SQLBuffer sql, Object id, Joins joins);

    /**
     * Select the given column.
     */
    public void select(Column col);

    /**
     * Select the given column. Another clause being selected, joins
     * may also be passed.
     */
    public void select(Column col, Joins joins);

    /**
     * Select the given columns.
     */
    public void select(Column[] cols);

    /**
     * Select the given columns. Another clause being selected, joins
     * may also be passed.
     */
    public void select(Column[] cols, Joins joins);

    /**
     * Select the given fields of objects of the given type, using the
     * given fetch configuration.
     */
    public void select(ClassMapping cls, int fields, JDBCFetchConfiguration fetch,
        int eager);

    /**
     * Select the given fields of objects of the given type, using the
     * given fetch configuration.
     *
     * @param joins optional joins to re-use
     */
    public void select(ClassMapping cls, int fields, JDBCFetchConfiguration fetch,
        int eager, Joins joins);

    /**
     * Clear all currently selected values.
     */
    public void clearSelects();

    /**
     * Select the primary key of the given type.
     */
    public void selectPrimaryKey(ClassMapping mapping);

    /**
     * Append the given joins and their criteria to the constraints.
     */
    public void where(Joins joins);

    /**
     * Append the given SQL string.
     */
    public void where(SQLBuffer sql);

    /**
     * Append the given SQL string. Another clause being selected, joins
     * may also be passed.
     */
    public void where(SQLBuffer sql, Joins joins);

    /**
     * Append where conditions requiring a record with the given type
     * and primary key values.
     */
    public void wherePrimaryKey(Object id, ClassMapping mapping);

    /**
     * Append where conditions requiring a record with the given type
     * and primary key values.
     *
     * @param joins optional joins to re-use
     */
    public void wherePrimaryKey(Object id, ClassMapping mapping, Joins joins);

    /**
     * Append where conditions requiring a record with the given foreign
     * key values.
     */
    public void whereForeignKey(ForeignKey fk, Object id, ClassMapping mapping);

    /**
     * Append where conditions requiring a record with the given foreign
     * key values. Another clause being selected, joins may also be passed.
     */
    public void whereForeignKey(ForeignKey fk, Object id, ClassMapping mapping,
        Joins joins);

    /**
     * Order on the given SQL fragment.
     */
    public void orderBy(SQLBuffer sql, boolean asc);

    /**
     * Order on the given SQL fragment.
     *
     * @param joins optional joins to re-use
     */
    public void orderBy(SQLBuffer sql, boolean asc, Joins joins);

    /**
     * Order on the given column.
     */
    public void orderBy(Column col, boolean asc);

    /**
     * Order on the given column.
     *
     * @param joins optional joins to re-use
     */
    public void orderBy(Column col, boolean asc, Joins joins);

    /**
     * Order on the given columns.
     */
    public void orderBy(Column[] cols, boolean asc);

    /**
     * Order on the given columns.
     *
     * @param joins optional joins to re-use
     */
    public void orderBy(Column[] cols, boolean asc, Joins joins);

    //////////
    // Misc
    //////////

    /**
     * Return a vanilla select statement.
     */
    public Select joinsSelect();

    /**
     * Return a sub-select statement for the given joins.
     */
    public Select subSelect(Joins joins);

    /**
     * Return a select to select the given key.
     */
    public Select getBatchedSelect(Object key);

    /**
     * Return the currently batched keys.
     */
    public Collection getBatchedKeys();

    /**
     * Batch select to load objects of the given mapping.
     */
    public Select batchSelect(Object key, ClassMapping mapping, int eagerMode);

    /**
     * Add the given type to the batch.
     */
    public void addBatchedType(ClassMapping mapping);

    /////////////
    // Joins
    /////////////

    /**
     * Return a new Joins instance that is appropriate for the given select.
     */
    public Joins newJoins();

    /**
     * Add a SQL clause and {@link Joins} to this select.
     */
    public void addJoins(SQLBuffer sql, Joins joins);

    /**
     * Combine the given joins with AND.
     */
    public Joins and(Joins joins1, Joins joins2);

    /**
     * Combine the given joins with OR.
     */
    public Joins or(Joins joins1, Joins joins2);

    /**
     * Combine the given joins for ordering.
     */
    public Joins orderBy(Joins joins1, Joins joins2);
}
