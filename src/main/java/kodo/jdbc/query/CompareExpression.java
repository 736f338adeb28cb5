/*
 * Renders an inequality "value1 op value2", where op is one of the four padded operator strings.
 * initialize prepares both values and merges their joins. appendTo calculates each value against
 * the other, writes the comparison and then adds the merged joins. It adds no ordering and reports
 * no contains expression.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * An inequality expression.
 *
 */
class CompareExpression
    implements JDBCExpression {
  public static final String LESS = " < ";
  public static final String GREATER = " > ";
  public static final String LESS_EQUAL = " <= ";
  public static final String GREATER_EQUAL = " >= ";

  private final JDBCValue _val1;
  private final JDBCValue _val2;
  private final String _op;

  private Select _select = null;
  private Joins _joins = null;

  /**
   * Constructor. Supply the values to compare along with an operator,
   * one of {@link #LESS},
   * {@link #GREATER},
   * {@link #LESS_EQUAL},
   * {@link #GREATER_EQUAL}.
   */
  public CompareExpression(JDBCValue val1, JDBCValue val2, String op) {
    _val1 = val1;
    _val2 = val2;
    _op = op;
  }

  public void initialize(KodoPersistenceManager pm, Select sel,
      Map containsIds) {
    _val1.initialize(pm, sel, false);
    _val2.initialize(pm, sel, false);
    _select = sel;
    // Both values' joins are merged once here and reused by appendTo and getJoins.
    _joins = sel.and(_val1.getJoins(), _val2.getJoins());
  }

  public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
      Joins joins) {
    // Each value is calculated with the other as its counterpart, and both must be calculated
    // before either is appended.
    _val1.calculateValue(pm, params, _val2);
    _val2.calculateValue(pm, params, _val1);
    _val1.appendTo(buf, 0);
    buf.append(_op);
    _val2.appendTo(buf, 0);
    // The joins are added after the comparison text, so they follow it in the buffer.
    _select.addJoins(buf, _joins);
  }

  public void appendOrdering(SQLBuffer[] buf, boolean[] ascending, int idx,
      KodoPersistenceManager pm, Map params) {
  }

  public Joins getJoins() {
    return _joins;
  }

  public boolean hasContainsExpression() {
    return false;
  }
}
