/*
 * Holds the string keys that identify edge kinds in the mapping graph, such as inheritance,
 * primary-key columns, class and field mappings, references, data and key columns, and field,
 * element, key and value types.
 */
package kodo.jdbc.ide.meta.visual;

/**
 * Constants for edge types.
 *
 */
class GraphConstants {

    public static final String INHERIT = "inherit";
    public static final String PK_COL = "pk";
    public static final String CLASS_MAP = "class-map";
    public static final String FIELD_MAP = "field-map";
    public static final String REF_TARGET = "ref-target";
    public static final String REF_SOURCE = "ref-source";
    public static final String DATA_COL = "data-col";
    public static final String KEY_COL = "key-col";
    public static final String FIELD_TYPE = "field-type";
    public static final String ELEMENT_TYPE = "element-type";
    public static final String KEY_TYPE = "key-type";
    public static final String VALUE_TYPE = "element-type";
}
