/*
 * Tests a value for membership among the values of a constant map; a null map gives a null
 * collection.
 */
package kodo.jdbc.query;

import java.util.Collection;
import java.util.Map;

class InValueExpression
    extends InExpression
{
    public InValueExpression(JDBCValue val, Constant constant) {
        super(val, constant);
    }

    protected Collection getCollection() {
        Map map = (Map) getConstant().getValue();
        return (map == null) ? null : map.values();
    }
}
