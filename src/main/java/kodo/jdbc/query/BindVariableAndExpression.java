package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * And expression used to return a base expression
 * but clear all appendOrdering() calls.
 * Reports itself as a contains expression.
 *
 */
class BindVariableAndExpression
    implements JDBCExpression {
  /**
   * Every call is delegated to this expression except ordering.
   */
  private final JDBCExpression _exp;

  public BindVariableAndExpression(JDBCExpression exp) {
    _exp = exp;
  }

  public void initialize(KodoPersistenceManager pm, Select sel, Map containsIds) {
    _exp.initialize(pm, sel, containsIds);
  }

  public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
      Joins joins) {
    _exp.appendTo(buf, pm, params, joins);
  }

  /**
   * Left empty on purpose, so that no ordering from the wrapped expression is emitted.
   */
  public void appendOrdering(SQLBuffer[] buf, boolean[] ascending, int idx,
      KodoPersistenceManager pm, Map params) {
  }

  public Joins getJoins() {
    return _exp.getJoins();
  }

  /**
   * Always reports true, whatever the wrapped expression reports.
   */
  public boolean hasContainsExpression() {
    return true;
  }
}
