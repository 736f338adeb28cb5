/*
 * Equality expression for contains tests. When a map of ids is supplied and the first value is a
 * path, each contains on the same path gets its own id. It treats comparison with null as allowed
 * and reports itself as a contains expression.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * JDBC contains expression.
 *
 */
class ContainsExpression
    extends EqualExpression {
  /**
   * Constructor. Supply the objects to compare.
   */
  public ContainsExpression(JDBCValue val1, JDBCValue val2) {
    super(val1, val2);
  }

  public void initialize(KodoPersistenceManager pm, Select sel,
      Map containsIds) {
    JDBCValue val1 = getValue1();
    if (containsIds != null && val1 instanceof SQLPath) {
      SQLPath sql = (SQLPath) val1;
      String path = sql.getPath();
      Integer count = (Integer) containsIds.get(path);
      // Ids count up per path: the first contains on a path gets "0" and the next gets "1".
      if (count == null)
        count = new Integer(0);
      else
        count = new Integer(count.intValue() + 1);
      containsIds.put(path, count);
      sql.setContainsId(count.toString());
    }
    // The contains id is set before the parent initializes the values.
    super.initialize(pm, sel, containsIds);
  }

  protected boolean compareValueToNull() {
    return true;
  }

  public boolean hasContainsExpression() {
    return true;
  }
}
