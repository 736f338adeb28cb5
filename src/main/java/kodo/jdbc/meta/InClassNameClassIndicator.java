/*
 * Class indicator that keeps each persistent class's fully qualified name in a string column.
 * getClassIndicator supplies the described type's name to write, and getClass loads the class that
 * a stored value names. loadSubclasses reads every distinct value in the column and asks the
 * mapping repository for each named class's mapping.
 */
package kodo.jdbc.meta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kodo.jdbc.runtime.JDBCStoreManager;

/**
 * Class indicator that stores the class name in a string column.
 */
public class InClassNameClassIndicator
    extends InValueClassIndicator
{
    public static final String TYPE = "in-class-name";

    public String getMappingType ()
    {
        return TYPE;
    }

    protected int getDataStoreTypeCode ()
    {
        return JDBCTypes.TYPE_STRING;
    }

    protected Object getClassIndicator (ClassMapping mapping)
    {
        return mapping.getDescribedType ().getName ();
    }

    protected Class getClass (Object indicator, ClassLoader loader)
        throws ClassNotFoundException
    {
        if (indicator == null)
            throw new ClassNotFoundException ("null");
        // The true argument initialises the class as it is loaded through the given loader.
        return Class.forName (indicator.toString (), true, loader);
    }

    /**
     * Load each class named in the column, so that its mapping joins the
     * owner's subclasses.
     */
    public void loadSubclasses (JDBCStoreManager store)
        throws SQLException, ClassNotFoundException
    {
        ClassMapping owner = getOwnerMapping ();
        // DISTINCT so each name is resolved once, however many rows share it; null values are
        // skipped below.
        String sql = "SELECT DISTINCT " + getColumn ().getName () + " FROM "
            + getDBDictionary ().getFullName (getColumn ().getTable ());
        ClassLoader loader = getClassLoader (store);
        Connection conn = store.getJDBCConnection ();
        try
        {
            Statement stmnt = conn.createStatement ();
            try
            {
                ResultSet rs = stmnt.executeQuery (sql);
                while (rs.next ())
                {
                    String name = rs.getString (1);
                    if (name != null)
                        getMappingRepository ().getMapping (getClass (name,
                            loader), loader, true);
                }
                rs.close ();
            }
            finally
            {
                stmnt.close ();
            }
        }
        finally
        {
            // Closed in finally, so the connection is released even when a stored name cannot be
            // loaded and ClassNotFoundException ends the loop.
            conn.close ();
        }
    }
}
