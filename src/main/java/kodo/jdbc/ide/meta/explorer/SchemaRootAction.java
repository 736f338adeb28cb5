package kodo.jdbc.ide.meta.explorer;

import kodo.jdbc.schema.SchemaGroup;

/**
 * Action to perform on a schema root.
 */
public interface SchemaRootAction
{
    /**
     * Return a label to represent the action.
     */
    public String getLabel();

    /**
     * Return true if enabled; otherwise, return false
     */
    public boolean isEnabled();

    /**
     * Perform this action on the given schema root.
     */
    public void doAction(SchemaGroup root);
}
