package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Pointbase Embedded dictionary.
 */
public class PointbaseDictionary
	extends AbstractDictionary
{
	/**
	 * Named platform.
	 */
	public String getPlatform ()
	{
		// Reported as the name of this platform.
		return "Pointbase Embedded";
	}

}
