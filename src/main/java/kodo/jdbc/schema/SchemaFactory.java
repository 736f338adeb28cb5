package kodo.jdbc.schema;

/**
 * Repository for a {@link SchemaGroup}.
 *
 */
public interface SchemaFactory {

    /**
     * Read in a schema.
     */
    public SchemaGroup readSchema();

    /**
     * Store a schema.
     */
    public void storeSchema(SchemaGroup schema);
    
}
