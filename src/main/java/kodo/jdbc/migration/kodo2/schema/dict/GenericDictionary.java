package kodo.jdbc.migration.kodo2.schema.dict;

/**
 * Generic dictionary with the default behaviour.
 */
public class GenericDictionary extends AbstractDictionary
{
}
