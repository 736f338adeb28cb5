/*
 * Class indicator that keeps each class's value in the "jdbc-class-ind-value" extension of its
 * mapping and maps row values back to classes. getDataStoreTypeCode picks an integer or string
 * column type. getClassIndicator converts the extension value to fit the column. getClass lazily
 * builds and caches a table from the string form of each value for the owner and its persistent
 * subclasses to the described class.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.runtime.JDBCStoreManager;

/**
 * Uses {@link #INDICATOR_VALUE} information to determine
 * the class for a row.
 *
 */
public class MetaDataValueClassIndicator
    extends InValueClassIndicator
{
    public static final String INDICATOR_VALUE = "jdbc-class-ind-value";
    public static final String TYPE = "metadata-value";

    /**
     * Built on the first getClass call and never rebuilt, so later setIndicatorValue calls do not
     * change lookups.
     */
    private Map _indicators = null;

    public String getMappingType ()
    {
        return TYPE;
    }

    public String getIndicatorValue ()
    {
        return getOwnerMapping ().getStringExtension (INDICATOR_VALUE);
    }

    public void setIndicatorValue (String val)
    {
        ClassMapping mapping = getOwnerMapping ();
        mapping.removeExtension (INDICATOR_VALUE);
        if (val != null)
            mapping.addExtension (INDICATOR_VALUE, val);
    }

    public void loadSubclasses (JDBCStoreManager store)
        throws SQLException, ClassNotFoundException
    {
        // Subclass loading is delegated only when no persistent class list is configured.
        if (store.getConfiguration ().getPersistentClassesList ().length == 0)
            super.loadSubclasses (store);
    }

    protected int getDataStoreTypeCode ()
    {
        // Without a column, the type follows the indicator value: TYPE_INT if it parses as
        // an int, otherwise TYPE_STRING. With a column, TYPE_INT only when it is INTEGER-compatible.
        if (getColumn () == null)
        {
            // try to peek at indicator value; if non-numeric, use string
            String val = getIndicatorValue ();
            // For example, "42" gives TYPE_INT, while "A" fails to parse and falls through to
            // TYPE_STRING. A null value also ends as TYPE_STRING.
            if (val != null)
            {
                try {
                    Integer.parseInt (val);
                    return JDBCTypes.TYPE_INT;
                }
                catch (Exception e) {}
            }
        }
        else if (getColumn ().isCompatible (Types.INTEGER, 0))
            return JDBCTypes.TYPE_INT;
        return JDBCTypes.TYPE_STRING;
    }

    protected Object getClassIndicator (ClassMapping mapping)
    {
        String val = mapping.getStringExtension (INDICATOR_VALUE);
        if (val == null)
            return null;
        // This needs a column to be set. With an INTEGER-compatible column, "7" becomes Integer 7,
        // and a non-numeric value throws NumberFormatException.
        if (getColumn ().isCompatible (Types.INTEGER, 0))
            return new Integer (val);
        return val;
    }

    protected Class getClass (Object indicator, ClassLoader loader)
        throws ClassNotFoundException
    {
        if (indicator == null)
            throw new ClassNotFoundException ("null");

        if (_indicators == null)
        {
            Map map = new HashMap ();
            ClassMapping mapping = getOwnerMapping ();
            ClassMapping[] subs = mapping.getPCSubclassMappings ();

            Object val = getClassIndicator (mapping);
            if (val != null)
                map.put (val.toString (), mapping.getDescribedType ());
            for (int i = 0; i < subs.length; i++)
            {
                val = getClassIndicator (subs[i]);
                if (val != null)
                    map.put (val.toString (), subs[i].getDescribedType ());
            }
            _indicators = map;
        }

        // Both keys and lookups use toString, so Integer 7 and "7" hit the same entry. An unknown
        // value throws ClassNotFoundException carrying that value as its message.
        Class cls = (Class) _indicators.get (indicator.toString ());
        if (cls != null)
            return cls;
        
        throw new ClassNotFoundException (indicator.toString ());
    }
}
