package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for InstantDB.
 */
public class InstantDBDictionary
	extends AbstractDictionary
{
	/**
	 * Named platform.
	 */
	public String getPlatform ()
	{
		// Reported as the name of this platform.
		return "InstantDB";
	}
}
