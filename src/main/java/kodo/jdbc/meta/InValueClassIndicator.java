/*
 * Restricts a select to the rows whose indicator column holds the value for the given class, or,
 * when subclasses are wanted, the values for it and each of its direct persistent subclass
 * mappings, through an equality or IN condition.
 */
package kodo.jdbc.meta;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;

/**
 * A column value class indicator that adds an 'IN' condition to selects
 * for the subclasses that this class can have.
 *
 */
public abstract class InValueClassIndicator extends ColumnClassIndicator {

    public void addClassConditions(JDBCStoreManager store, Select sel,
        ClassMapping cls, boolean subclasses) {
        // A root class queried together with its subclasses gets no condition.
        if (cls.getPCSuperclass() == null && subclasses)
            return;

        ClassMapping[] subs = cls.getPCSubclassMappings();
        // A root class with no subclass mappings also gets none.
        if (subs.length == 0 && cls.getPCSuperclass() == null)
            return;

        SQLBuffer sql = new SQLBuffer(getDBDictionary()).
            append(sel.newJoins().getColumnAlias((getColumn()))); 
        // Example: class A with subclasses B and C, subclasses requested, gives col IN (a, b, c);
        // otherwise col = a.
        if (!subclasses || subs.length == 0) { 
            sel.where(sql.append(" = ").appendValue(getClassIndicator(cls)));
        }else { 
        	sql.append(" IN (");
			sql.appendValue(getClassIndicator(cls)); 
			for (int i = 0; i < subs.length; i++) {
			    sql.append(", ").appendValue(getClassIndicator(subs[i]));
			} 
			sql.append(")");
			sel.where(sql);
        }
    }
}
