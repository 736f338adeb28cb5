package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.schema.Column;

/**
 * Field mappings implementing this interface span a relation to another
 * persistent class.
 *
 */
public interface Relation
{
    /**
     * Alias for specifying that a one-one or many-many field has a related
     * inverse field.
     * The value of this extension must be the name of the inverse field in
     * the related class.
     */
    public static final String INVERSE = "inverse";

    /**
     * Alias that can prevent a field but no its related inverse from being
     * persisted in a many-to-many relation. This value must be a boolean.
     */
    public static final String READ_ONLY = "read-only";

    /**
     * The type of the object spanned by this relation.
     */
    public Class getRelationType ();

    /**
     * The configuration of this mapping.
     */
    public JDBCConfiguration getConfiguration ();

    /**
     * The PK columns of the related mapping.
     */
    public Column[] getRelationPKColumns ();

}
