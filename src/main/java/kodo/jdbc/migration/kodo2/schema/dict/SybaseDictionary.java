/*
 * Default dictionary behavior, changing only the reported platform label to Sybase.
 */
package kodo.jdbc.migration.kodo2.schema.dict;

public class SybaseDictionary extends AbstractDictionary
{
	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		return "Sybase";
	}
}
