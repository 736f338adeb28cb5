package kodo.jdbc.ide.meta;

/**
 * Interface used to get a column.
 *
 */
public interface ColumnSelector
	extends ValueSelector
{
	/**
	 * Return the column name selected by this object.
	 */
	public String getColumnName ();
}
