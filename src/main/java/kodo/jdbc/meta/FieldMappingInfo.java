package kodo.jdbc.meta;

/**
 * A <code>FieldMappingInfo</code> is a <code>MappingInfo</code> for the
 * field with the given alias or fully-qualified name.
 *
 */
public class FieldMappingInfo
	extends MappingInfo
	implements Comparable
{
	private final String _fieldName;

    public FieldMappingInfo (String fieldName) {
		_fieldName = fieldName;
	}

	public String getName () {
		return _fieldName;
	}

	/**
	 * Orders by field name. Throws ClassCastException if the other object is not a
	 * FieldMappingInfo.
	 */
	public int compareTo (Object other) {
		return getName ().compareTo (((FieldMappingInfo) other).getName ());
	}
}
