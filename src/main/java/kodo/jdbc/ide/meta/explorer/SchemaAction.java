package kodo.jdbc.ide.meta.explorer;

import kodo.jdbc.schema.SchemaGroup;

/**
 * Action on a JDBC schema component.
 */
public interface SchemaAction
{
	/**
	 * Return a human-readable label for this action. Labels are used
	 * to display actions.
	 */
	String getLabel();
	
	/**
	 * Return whether the action is available for the given components.
	 */
	boolean isEnabled(Object[] comps, SchemaGroup group);
	
	/**
	 * Do the actual action work.
	 */
	void doAction(Object[] comps, SchemaGroup group);
}
