/*
 * Contract for filter conditions rendered to SQL: each is initialized against the select first,
 * then appends its condition, and optionally its ordering, using the query's parameters; getJoins
 * exposes the joins the condition needs.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.Expression;
import kodo.runtime.KodoPersistenceManager;

interface JDBCExpression
    extends Expression
{
    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts);

    public void appendTo(SQLBuffer sql, KodoPersistenceManager pm, Map params,
        Joins joins);

    public void appendOrdering(SQLBuffer[] sql, boolean[] ascending,
        int expIdx, KodoPersistenceManager pm, Map params);

    public Joins getJoins();

    public boolean hasContainsExpression();
}
