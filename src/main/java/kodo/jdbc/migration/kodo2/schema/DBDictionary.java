package kodo.jdbc.migration.kodo2.schema;

import java.sql.Connection;

/**
 * Interface declaring dictionary-specific behavior for different
 * datastores.
 */
public interface DBDictionary {
	/**
	 * Reference to object providing JDBC-specific metadata information 
	 * about the underlying database.
	 */
	public DBMetaData getDBMetaData ();
	

	/**
	 * Set the reference to object providing JDBC-specific metadata information 
	 * about the underlying database.  This method should be called early, as
	 * soon as a connection is obtained to the database.
	 */
	public void setDBMetaData(DBMetaData dbMetaData);
	

	 /**
    * detect if a connection is closed.
   */
	public boolean isClosed(Connection conn);
    
	/**
	 * The platform that this dictionary works on.
	 */
	public String getPlatform ();

	/**
	 * Return a valid table name. Usually this requires simply the
	 * sqlName, but sometimes it may be necessary to truncate the
	 * name or drop illegal characters. Use the optional name
	 * generator if there is potential for name collision in the
	 * context of the application.
	 *
	 * @return a valid table name
	 */
	public String getValidTableName(String sqlName);

	/**
	 * Return a valid column name. Usually this requires simply
	 * the sqlName, but sometimes it may be necessary to
	 * truncate the name or drop illegal characters. Use the
	 * optional name generator if there is potential for name
	 * collision in the context of the application.
	 *
	 * @return a valid column name
	 */
	public String getValidColumnName(String sqlName);

	/**
	 * Return a valid index name. Usually this requires simply
	 * the sqlName, but sometimes it may be necessary to
	 * truncate the name or drop illegal characters. Use the
	 * optional name generator if there is potential for name
	 * collision in the context of the application.
	 *
	 * @return a valid index name
	 */
	public String getValidIndexName(String sqlName);

	/**
	 * The classes that this dictionary supports mapping fields to strategies
	 * for.
	 */
	public Class[] getFieldMappingCandidateClasses();


	/**
	 * Optional generator used when forming index names, for cases where the plain SQL name could
	 * collide.
	 */
	public void setIndexNameGenerator(NameGenerator indexNameGenerator);


	/**
	 * Optional generator used when forming column names, for cases where the plain SQL name could
	 * collide.
	 */
	public void setColumnNameGenerator(NameGenerator columnNameGenerator);
}
