package kodo.jdbc.migration.kodo2.conf;

/**
 * A string value naming a class; the known implementations of its
 * interface are the allowed values offered to property editors.
 */
public class ClassValue
    extends StringValue
{
    public ClassValue (String prop, String def, String[] implementors,
        Class configClass, boolean expert, String type)
    {
        // The implementor names are passed on as the allowed values of the string value.
        super (prop, def, implementors, configClass, expert, type);
    }
}
