package kodo.jdbc.ide.meta;

/**
 * Table configuration editor that supports a single, static mapping type.
 * 
 *
 */
public interface TypeEditor
{
	/**
	 * The mapping type.
	 */
	public String getMappingType ();

	/**
	 * Label for the mapping type.
	 */
	public String getLabel ();

	/**
	 * Long description of the mapping type.
	 */
	public String getTypeDescription ();

	/**
	 * Returns a new component for editing the mapping type.
	 */
	public MappingValueComponent newComponent ();

}
