package kodo.jdbc.ide.meta;

import com.belridex.ide.util.SLabel;

/**
 * Partial implementation of {@link TypeEditor}.
 * 
 *
 */
public abstract class TypeEditorImpl implements TypeEditor
{
	private final SLabel _label;
	private final String _type;


	/**
	 * Constructor.
	 *
	 * @param type the mapping type to support
	 * @param label the label and description for this type
	 */
	public TypeEditorImpl (String type, SLabel label)
	{
		_type = type;
		_label = label;
	}


	public String getMappingType ()
	{
		return _type;
	}

	/**
	 * The label is not null-checked; a null label fails here and in getTypeDescription.
	 */
	public String getLabel ()
	{
		return _label.getLabel ();
	}

	public String getTypeDescription ()
	{
		return _label.getDesc ();
	}

	public abstract MappingValueComponent newComponent ();

}
