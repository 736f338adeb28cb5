package kodo.jdbc.meta;

import java.util.Properties;

import kodo.jdbc.schema.Table;

/**
 * A <code>ReverseCustomizer</code> is passed to the various phases of
 * <code>ReverseMappingTool</code> to allow a user to control certain aspects
 * of the mapping file creation.
 */
public interface ReverseCustomizer {

    /**
     * Sets the configuration properties to use.  The properties
     * will be set as specified in the customizer options.
     */
    public void setConfiguration(Properties conf);

    /**
     * Set the tool that is running.  Implementers should use this
     * tool's {@link ReverseMappingTool#generateClass} method to create
     * classes to use in <code>customize</code>.
     */
    public void setTool(ReverseMappingTool tool);

    /**
     * Return true if the given table should actually be mapped to a persistent
     * type that is also the base class for other mapped classes.
     */
    public boolean isSubclassTable(Table table);

    /**
     * Return true if the given table should be left as an unmapped join table
     * for its related types; false if it must be mapped to its own type.
     */
    public boolean unmappedTable(Table table);

    /**
     * Adjust the given class from the starting reverse-mapped class instance.
     *
     * @return false to manually control class creation.  True otherwise.
     */
    public boolean customize(ClassMapping cls);

    /**
     * If this method returns non-null code, the code is used as the
     * contents of the mapped class instead of generating code from the
     * class metadata.
     */
    public String getClassCode(ClassMapping type);

    /**
     * Adjust the given field from the starting reverse-mapped field instance.
     *
     * @return false to exclude the field.  True otherwise.
     */
    public boolean customize(FieldMapping field);

    /**
     * Return the initial value for the given field.
     */
    public String getInitialValue(FieldMapping field);

    /**
     * Return the declaration for the given field.
     */
    public String getDeclaration(FieldMapping field);

    /**
     * If this method returns non-null code, the code is used as the
     * contents of the mapped field instead of generating field code
     * from the class metadata.
     */
    public String getFieldCode(FieldMapping field);
}
