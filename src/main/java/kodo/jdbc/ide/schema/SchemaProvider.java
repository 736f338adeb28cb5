package kodo.jdbc.ide.schema;

import kodo.jdbc.schema.SchemaGroup;

/**
 * <p>Interface that can provide a {@link SchemaGroup}.</p>
 *
 */
public interface SchemaProvider {

    /**
     * Callers wrapping this in a SchemaGroupTreeModel get live updates only from an
     * EventSchemaGroup.
     */
    public SchemaGroup getSchemaGroup();
}
