/*
 * Dictionary for Daffodil DB that raises the table, index and column name limits from 30 to 100
 * characters.
 */
package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for Daffodil DB.
 */
public class DaffodilDictionary extends AbstractDictionary
{
	public DaffodilDictionary()
	{
		setMaxTableNameLength(100);
		setMaxIndexNameLength(100);
		setMaxColumnNameLength(100);
	}

	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		return "Daffodil DB SQL";
	}
}
