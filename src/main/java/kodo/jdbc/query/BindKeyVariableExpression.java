package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Special expression used to bind a variable to the key of an element
 * collection, as in:
 *  - map.containsKey (key)
 *  - map.containsKey ("Literal")
 * For simplicity, we turn these into:
 *  - 1 = 1
 */
class BindKeyVariableExpression
    extends EmptyExpression {
  public BindKeyVariableExpression(Variable var, SQLPath val) {
    // resolve the path to the key before binding the variable
    val.getKey();
    var.setSQLPath(val);
  }

  public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
      Joins joins) {
    // The binding itself takes place in the constructor; the SQL only needs a tautology.
    buf.append("1 = 1");
  }
}
