package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for Cloudscape SQL.
 */
public class CloudscapeDictionary extends AbstractDictionary
{
	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		// Reported as the name of this platform.
		return "Cloudscape SQL";
	}
}
