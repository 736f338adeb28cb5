package kodo.jdbc.ide.meta;

/**
 * Interface used to get a table.
 * 
 *
 */
public interface TableSelector
	extends ValueSelector
{
	/**
	 * Return the table name selected by this object.
	 * 
	 * @return The table name selected by this object.
	 */
	public String getTableName ();
}
