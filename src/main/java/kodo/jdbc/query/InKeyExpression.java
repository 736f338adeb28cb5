/*
 * Tests a value for membership among the keys of a constant map; a null map gives a null
 * collection.
 */
package kodo.jdbc.query;

import java.util.Collection;
import java.util.Map;

class InKeyExpression
    extends InExpression
{
    public InKeyExpression(JDBCValue val, Constant constant) {
        super(val, constant);
    }

    protected Collection getCollection() {
        Map map = (Map) getConstant().getValue();
        return (map == null) ? null : map.keySet();
    }
}
