/*
 * A JDBCValue for an aggregate whose SQL is written by a JDBCAggregateListener over an optional
 * argument value. Calls must come in order: initialize sets up the argument and takes its joins,
 * calculateValue records the persistence manager, and appendTo (directly or through select) lets
 * the listener write SQL and report a type code. load then reads the result column with that type
 * code, or untyped if appendTo has not run.
 */
package kodo.jdbc.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManager;

/**
 * An aggregate expression.
 *
 */
class Aggregate
    implements JDBCValue {
  private final JDBCAggregateListener _listener;
  private final JDBCValue _arg;
  private final ClassMapping _candidate;

  /**
   * Null until calculateValue runs; appendTo passes it to the listener.
   */
  private KodoPersistenceManager _pm = null;
  private Select _select = null;
  private Joins _joins = null;
  private ClassMetaData _meta = null;
  /**
   * A value of -1 means no type code is known yet; load then reads the column without a type.
   */
  private int _type = -1;
  private Class _cast = null;

  /**
   * Constructor. Specify the aggregate listener, its argument and the
   * candidate mapping.
   */
  public Aggregate(JDBCAggregateListener listener, JDBCValue arg,
      ClassMapping candidate) {
    _listener = listener;
    _arg = arg;
    _candidate = candidate;
  }

  public ClassMetaData getMetaData() {
    return _meta;
  }

  public void setMetaData(ClassMetaData meta) {
    _meta = meta;
  }

  public boolean isVariable() {
    return false;
  }

  public void initialize(KodoPersistenceManager pm, Select sel,
      boolean forceOuterJoin) {
    if (_arg != null) {
      _arg.initialize(pm, sel, false);
      // Path arguments join their relation so the aggregated column's table is part of the joins
      // taken next.
      if (_arg instanceof SQLPath)
        ((SQLPath) _arg).joinRelation();
      _joins = _arg.getJoins();
    }
    _select = sel;
  }

  public void castTo(Class cls) {
    _cast = cls;
  }

  public void calculateValue(KodoPersistenceManager pm, Map params,
      JDBCValue other) {
    if (_arg != null)
      _arg.calculateValue(pm, params, null);
    _pm = pm;
  }

  public int length() {
    return 1;
  }

  public void appendTo(SQLBuffer buf, int index) {
    // The listener writes the aggregate SQL and returns the type code used later by load.
    _type = _listener.select(buf, _arg, _candidate, _pm);

    // an explicit cast overrides the selected type, except for TYPE_OBJECT
    if (_cast != null) {
      int castType = JDOMetaDataGenerator.getTypeCode(_cast);
      // A cast to a type that maps to TYPE_OBJECT keeps the listener's type code.
      if (castType != JDOTypes.TYPE_OBJECT)
        _type = castType;
    }
  }

  public void appendIsEmpty(SQLBuffer buf) {
    // This condition is always false, so an isEmpty test on an aggregate never matches.
    buf.append("1 <> 1");
  }

  public void appendIsNull(SQLBuffer buf) {
    appendTo(buf, 0);
    buf.append(" IS ").appendValue(null);
  }

  public void appendIsNotNull(SQLBuffer buf) {
    appendTo(buf, 0);
    buf.append(" IS NOT ").appendValue(null);
  }

  public Joins getJoins() {
    return _joins;
  }

  public Object getDataStoreValue(Object val) {
    return val;
  }

  public void select(Select sel, JDBCStoreManager store,
      JDBCFetchConfiguration fetch) {
    SQLBuffer buf = new SQLBuffer(store.getConfiguration().
        getDBDictionaryInstance());
    appendTo(buf, 0);
    sel.select(buf, this, getJoins());

    // use a forward-only result and disable for update on the select
    sel.setResultSetType(ResultSet.TYPE_FORWARD_ONLY);
    sel.setForUpdate(false);
  }

  public Object load(Result res, JDBCStoreManager store,
      JDBCFetchConfiguration fetch)
      throws SQLException {
    // Example: with a cast to a type whose code is not TYPE_OBJECT, appendTo stored that code, so
    // the typed getObject is used.
    if (_type == -1)
      return res.getObject(this, null);
    else
      return res.getObject(this, _type, null);
  }
}
