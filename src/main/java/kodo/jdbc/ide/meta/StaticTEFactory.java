package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.MappingInfo;

/**
 * Always returns the same set of editors.
 * 
 *
 */
public class StaticTEFactory implements TypeEditorFactory
{
	private final TypeEditor[] _factories;

	
	/**
	 * Constructor.
	 *
	 * @param factories the editors to always return
	 */
	public StaticTEFactory (TypeEditor[] factories)
	{
		_factories = factories;
	}


	/**
	 * Determines if this mapping type is available for the specified meta data
	 * object and mapping info. Subclasses may override this method to exactly
	 * define what mapping types are available in what situations.
	 */
	public boolean validate (Object uo, MappingInfo info)
	{
		return true;
	}

	/**
	 * Final so subclasses restrict availability only through validate; a rejected combination
	 * yields null, not an empty array.
	 */
	public final TypeEditor[] available (Object uo, MappingInfo info)
	{
		if (!validate (uo, info))
			return null;
		return _factories;
	}

}
