package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for Oracle.
 */
public class OracleDictionary extends AbstractDictionary
{

	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		// Reported as the name of this platform.
		return "Oracle";
	}
}
