package kodo.jdbc.migration.kodo2.schema;

/**
 * Allows hashed names etc. to be introduced.
 */
public interface NameGenerator {
    /**
     * Maps a requested name to the name to use; implementations may return it unchanged or
     * transformed.
     */
    public String getGeneratedName(String name);
}
