package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Informix dictionary.
 */
public class InformixDictionary extends AbstractDictionary
{
}
