/*
 * No-op expression: it writes no SQL, adds no ordering and has no joins. Subclasses override only
 * the parts they need.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * JDBC empty expression.
 *
 */
class EmptyExpression
    implements JDBCExpression {
  public void initialize(KodoPersistenceManager pm, Select sel,
      Map containsIds) {
  }

  public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
      Joins joins) {
  }

  public void appendOrdering(SQLBuffer[] buf, boolean[] ascending, int idx,
      KodoPersistenceManager pm, Map params) {
  }

  public Joins getJoins() {
    // A null result means this expression adds no joins.
    return null;
  }

  public boolean hasContainsExpression() {
    return false;
  }
}
