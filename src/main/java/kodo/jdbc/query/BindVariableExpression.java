package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Special expression used to bind a variable to a SQLPath, as in:
 *  - map.containsValue (element)
 *  - collection.contains (element)
 * For simplicity, we turn these into:
 *  - 1 = 1
 */
class BindVariableExpression
    extends EmptyExpression {
  public BindVariableExpression(Variable var, SQLPath val) {
    // The binding takes effect at construction; appendTo only writes a tautology.
    var.setSQLPath(val);
  }

  public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
      Joins joins) {
    buf.append("1 = 1");
  }
}
