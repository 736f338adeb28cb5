package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Dictionary for Postgres.
 */
public class PostgresDictionary extends AbstractDictionary
{
	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		return "Postgres";
	}

	public String getValidIndexName(String name)
	{
		// just a simple post fix
		return truncate(name, getMaxIndexNameLength(), "I");
	}
}
