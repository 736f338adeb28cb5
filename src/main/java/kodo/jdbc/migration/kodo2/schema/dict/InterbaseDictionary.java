package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Interbase dictionary.
 */
public class InterbaseDictionary extends AbstractDictionary
{
}
