package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.MappingInfo;

/**
 * Defines an available set of table editors dependent on the meta data type
 * selected and the existing table configuration.
 * 
 *
 */
public interface TypeEditorFactory
{
	/**
	 * Return a list of available table configuration object editors given
	 * the configuration of the object.
	 *
	 * @param uo the type of meta data object being configured
	 * @param info the existing table mapping info, or null if none
	 */
	public TypeEditor[] available (Object uo, MappingInfo info);
}
