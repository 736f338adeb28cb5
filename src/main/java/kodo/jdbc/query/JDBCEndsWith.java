/*
 * Implements endsWith as a LIKE condition with a leading wildcard, and accepts only a constant
 * argument.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.EndsWith;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * {@link EndsWith} listener using the <code>LIKE</code> operator.
 */
class JDBCEndsWith
    extends EndsWith
    implements JDBCFilterListener
{
    /**
     * Filled on first use with the class looked up by name, which locates this package's localized
     * messages.
     */
    static Class jdbcEndsWithClass;
    private static final Localizer _loc = Localizer.forPackage(
        (jdbcEndsWithClass == null) ? (jdbcEndsWithClass = classForName(
            "kodo.jdbc.query.JDBCEndsWith")) : jdbcEndsWithClass);

    public void where(SQLBuffer sql, JDBCValue target, JDBCValue arg,
        ClassMapping type, KodoPersistenceManager pm) {
        // A non-constant argument cannot become a pattern, so it is rejected with a user error.
        if (!(arg instanceof Constant))
            throw new UserException(_loc.get("const-only", "endsWith"));

        Object val = ((Constant) arg).getValue();
        // A null suffix matches nothing, so an always-false condition is written instead.
        if (val == null) {
            sql.append("1 <> 1");
            return;
        }

        target.appendTo(sql, 0);
        // For a suffix "son", the bound value "%son" is appended, and only the first column of the
        // target is compared.
        sql.append(" LIKE ").appendValue("%" + val.toString());
    }

    /**
     * Shortcut for Class.forName.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as a linkage error, so the static initializer fails.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
