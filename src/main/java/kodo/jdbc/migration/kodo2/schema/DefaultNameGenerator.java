package kodo.jdbc.migration.kodo2.schema;

/**
 * By default, lets names be names.
 */
public class DefaultNameGenerator implements NameGenerator {


    /**
     * Identity mapping: every name, including null, is returned unchanged.
     */
    public String getGeneratedName(String name) {
        return name;
    }
}
