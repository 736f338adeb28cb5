/*
 * Contains test on map keys: it resolves the first value's path to the key before the normal
 * contains setup and id numbering run.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * JDBC containsKey expression.
 *
 */
class ContainsKeyExpression
    extends ContainsExpression {
  public ContainsKeyExpression(JDBCValue val1, JDBCValue val2) {
    super(val1, val2);
  }

  public void initialize(KodoPersistenceManager pm, Select sel,
      Map containsIds) {
    JDBCValue val1 = getValue1();

    // resolve the path to the key before initializing
    if (val1 instanceof SQLPath)
      ((SQLPath) val1).getKey();

    super.initialize(pm, sel, containsIds);
  }
}
