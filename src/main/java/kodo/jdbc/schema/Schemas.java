package kodo.jdbc.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for schemas and JDBC type names.
 */
public class Schemas
{
    private static final Map _names = new HashMap ();
    private static final Map _types = new HashMap ();

    /**
     * Every static int field of java.sql.Types is mapped both ways. Should two fields share a
     * code, the last one read names it.
     */
    static
    {
        Field[] fields = Types.class.getFields ();
        for (int i = 0; i < fields.length; i++)
        {
            if (!Modifier.isStatic (fields[i].getModifiers ())
                || fields[i].getType () != int.class)
                continue;
            try
            {
                Integer code = (Integer) fields[i].get (null);
                _names.put (code, fields[i].getName ());
                _types.put (fields[i].getName (), code);
            }
            catch (IllegalAccessException iae)
            {
            }
        }
    }

    /**
     * The <code>java.sql.Types</code> name of the given code, such as
     * VARCHAR; unknown codes give their number.
     */
    public static String getJDBCName (int type)
    {
        String name = (String) _names.get (Integer.valueOf (type));
        return (name == null) ? String.valueOf (type) : name;
    }

    /**
     * The <code>java.sql.Types</code> code of the given name, without
     * regard to case; OTHER when unknown.
     */
    public static int getJDBCType (String name)
    {
        // Upper-casing lets "varchar" find VARCHAR. Otherwise a number is taken as the code ("12"
        // gives 12); null or other text gives OTHER.
        Integer code = (name == null) ? null
            : (Integer) _types.get (name.toUpperCase ());
        if (code != null)
            return code.intValue ();
        try
        {
            return Integer.parseInt (name);
        }
        catch (NumberFormatException nfe)
        {
            return Types.OTHER;
        }
    }

    /**
     * The schema for new tables: the schema of the first configured
     * entry (which may be <code>schema.table</code>), or null.
     */
    public static String getNewTableSchema (String[] schemas)
    {
        if (schemas == null || schemas.length == 0 || schemas[0] == null)
            return null;
        int dot = schemas[0].indexOf ('.');
        // "dbo.T" gives "dbo"; a leading dot gives no schema.
        String name = (dot == -1) ? schemas[0] : schemas[0].substring (0, dot);
        return (name.length () == 0) ? null : name;
    }
}
