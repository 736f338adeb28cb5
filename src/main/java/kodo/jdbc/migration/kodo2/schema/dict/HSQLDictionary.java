package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for Hypersonic SQL.
 */
public class HSQLDictionary
	extends AbstractDictionary
{
	/**
	 * Named platform.
	 */
	public String getPlatform ()
	{
		return "Hypersonic SQL";
	}

	public String getValidIndexName (String name)
	{
		return truncate(name, getMaxIndexNameLength(), "I");
	}
}
