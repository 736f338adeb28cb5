package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for DB2.
 */
public class DB2Dictionary extends AbstractDictionary
{
	/**
	 * The length overrides below replace the setters, so setting table or index limits has no
	 * effect here.
	 */
	public DB2Dictionary()
	{
		super();
		// DB2 uses different algorithm for name truncation
		setNameTruncationVersion(1);
	}

	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		return "DB2";
	}

	public int getMaxTableNameLength()
	{
		return 128;
	}

	public int getMaxIndexNameLength()
	{
		return 18;
	}
}
