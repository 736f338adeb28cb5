package kodo.jdbc.meta;

import java.util.Properties;

import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;

import serp.util.Strings;

/**
 * A <code>ReverseCustomizer</code> that uses the passed in configuration
 * properties to control its own behavior.  The following configuration
 * parameters are supported: <br />
 * <b><code>&lt;ClassName&gt;.rename</code></b> : If set to a class name,
 * the class is renamed to that name; set to "none" to prevent the class from
 * being created, or null to use the default name. <br />
 * <b><code>&lt;ClassName&gt;.identity</code></b> : If set to a class
 * name, the class will be mapped to a primary key based on that class.  You
 * can also set to "datastore" to use a datastore identity, or null to use the
 * default identity. <br />
 * <b><code>&lt;FullFieldName&gt;.rename</code></b> : The name of the field
 * in the generated class.  Set to null to use the default field name, or
 * "none" to exclude this field from the class. <br />
 * <b><code>&lt;FullFieldName&gt;.type</code></b> : The type of the field in
 * the generated class. Set to null to use the default type. <br />
 * <b><code>&lt;FullFieldName&gt;.value</code></b> : The value to give the
 * field on construction. Set to null (default) for no value. <br />
 */
public class PropertiesReverseCustomizer
    implements ReverseCustomizer {

    /**
     * Must be set through setConfiguration before customize is called, or property lookups throw
     * NullPointerException.
     */
    protected Properties props = null;
    protected ReverseMappingTool tool = null;

    public void setConfiguration(Properties conf) {
        props = conf;
    }

    public void setTool(ReverseMappingTool tool) {
        this.tool = tool;
    }

    public boolean isSubclassTable(Table table) {
        return false;
    }

    public boolean customize(ClassMapping mapping) {
        // Keys use the generated class name, e.g. "com.x.Foo.rename".
        String name = props.getProperty(mapping.getDescribedType().getName() +
            ".rename");
        if ("none".equals(name))
            return false;

        // The renamed class keeps the old class's superclass.
        if (name != null)
            mapping.setDescribedType(tool.generateClass(name,
                mapping.getDescribedType().getSuperclass()));

        // Looked up under the possibly renamed class name, so identity keys must use the new name.
        name = props.getProperty(mapping.getDescribedType().getName() +
            ".identity");
        if ("datastore".equals(name)) {
            // datastore identity
            mapping.setIdentityType(ClassMetaData.ID_DATASTORE);
            // Datastore identity has no object id class.
            mapping.setObjectIdClass(null);
        } else if (name != null)
            mapping.setObjectIdClass(tool.generateClass(name, null));
        return true;
    }

    public String getClassCode(ClassMapping mapping) {
        return null;
    }

    public boolean customize(FieldMapping mapping) {
        String name = props.getProperty(mapping.getFullName() + ".rename");
        if ("none".equals(name))
            return false;

        // Type and value lookups below use getFullName after the rename, so they may need the new
        // field name.
        if (name != null)
            mapping.setName(name);

        String type = props.getProperty(mapping.getFullName() + ".type");
        if (type != null)
            mapping.setDeclaredType(Strings.toClass(type, null));

        return true;
    }

    public String getInitialValue(FieldMapping field) {
        return props.getProperty(field.getFullName() + ".value");
    }

    public String getDeclaration(FieldMapping field) {
        return null;
    }

    public String getFieldCode(FieldMapping field) {
        return null;
    }

    public boolean unmappedTable(Table table) {
        return false;
    }
}
