/*
 * Hands out connections from one fixed DataSource, passing the stored user name and password when
 * at least one of them is set and calling the no-argument getConnection otherwise. Equality and
 * hashing compare the user name, password and source, so two connectors over the same source with
 * the same credentials count as equal keys.
 */
package kodo.jdbc.migration.kodo2.schema;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import kodo.jdbc.migration.kodo2.util.FatalDataStoreException;
import kodo.jdbc.migration.kodo2.util.FatalInternalException;

import serp.util.Localizer;

/**
 * Connection factory that wraps a specific {@link DataSource}
 * at an arbitrary location.
 */
public class DataSourceConnector
    implements Connector {

    /**
     * Resolves this class by name on first use and caches it in dataSourceConnectorClass to key
     * the Localizer.
     */
    private static Localizer _loc = Localizer.forPackage(
            (DataSourceConnector.dataSourceConnectorClass == null ?  
            (DataSourceConnector.dataSourceConnectorClass = 
            classForName("kodo.jdbc.migration.kodo2.schema.DataSourceConnector")) :
            DataSourceConnector.dataSourceConnectorClass)
            
    );
    
    static Class dataSourceConnectorClass;
    private final DataSource source;
    private final String username;
    private final String password;

    public DataSourceConnector (DataSource source, String username,
                                String password) {
        this.source = source;
        // A null source is rejected at construction, so later methods call it without checking.
        if (source == null)
            throw new FatalInternalException("source == null");
        this.username = username;
        this.password = password;
    }

    public String toString () {
        return super.toString() + "[" + source.toString() + "]";
    }

    public DataSource getDataSource () {
        return source;
    }

    public Connection getConnection ()
        throws SQLException {
        try {
            Connection c;
            if (username == null && password == null)
                c = source.getConnection();
            else
                c = source.getConnection(username, password);

            // A source that returns null instead of throwing is reported as a
            // FatalDataStoreException naming the source's class and the source.
            if (c == null)
                throw new FatalDataStoreException(_loc.get("no-connection",
                    new Object[]{ source.getClass(), source }));

            return c;
        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {
            throw new FatalDataStoreException(e.getMessage(), e);
        }
    }

    public int hashCode () {
        // Each null component adds 0 to the sum.
        return (((username == null) ? 0 : username.hashCode()) 
            + ((password == null) ? 0 : password.hashCode()) 
            + ((source == null) ? 0 : source.hashCode()))
            % Integer.MAX_VALUE;
    }

    public boolean equals (Object other) {
        if (other == this) return true;
        if (!(other instanceof DataSourceConnector)) return false;
        return eq(username, ((DataSourceConnector) other).username)
            && eq(password, ((DataSourceConnector) other).password)
            && eq(source, ((DataSourceConnector) other).source);
    }

    /**
     * Null-aware equality: two nulls are equal, and one null with a non-null value is not.
     */
    private boolean eq(Object o1, Object o2) {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null) return false;
        return o1.equals (o2);
    }
	

	
	//	 Utility methods
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}

	}
}
