/*
 * Describes the "base" class mapping. The constructor keeps the table and column selector arrays,
 * and each call to newComponent builds a new composite with two children under the mapping type.
 * The first child is a table component chosen from the table selectors under the "table"
 * attribute. The second is an optional "pk-column" chosen from the column selectors. Every label
 * comes from the package localizer, which is resolved once through the class object cached in a
 * static field.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.MappingValueComponent;
import kodo.jdbc.ide.meta.MultipleComponent;
import kodo.jdbc.ide.meta.OptionalSchemaComponent;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditorImpl;

import serp.util.Localizer;

/**
 * Base-class mapping.
 *
 */
public class BaseClassEditor
    extends TypeEditorImpl
{
    /**
     * Resolves the package bundle once, at class initialization. The class object is loaded by
     * name and stored in the static field, so the null test makes later evaluations reuse it.
     */
    private static final Localizer _loc = Localizer.forPackage
        (BaseClassEditor.baseClassEditorClass == null
            ? (BaseClassEditor.baseClassEditorClass =
            loadClass("kodo.jdbc.ide.meta.map.BaseClassEditor"))
            : BaseClassEditor.baseClassEditorClass);

    private final TableSelector[] _tables;
    private final ColumnSelector[] _cols;
    static Class baseClassEditorClass;

    public BaseClassEditor(TableSelector[] tables, ColumnSelector[] cols)
    {
        super("base", SLabel.get(_loc, "base"));
        _tables = tables;
        _cols = cols;
    }

    public MappingValueComponent newComponent()
    {
        // The table child is placed before the primary-key column child, and both are tagged with
        // this editor's mapping type.
        return new MultipleComponent(getMappingType(),
            new MappingValueComponent[]
            {
                getTableComponent(),
                getPKComponent()
            });
    }

    private MappingValueComponent getTableComponent()
    {
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.TABLE, "table", getMappingType());
        comp.setLabel(SLabel.get(_loc, "tablesel"));
        comp.setSelectors(_tables);
        return comp;
    }

    private MappingValueComponent getPKComponent()
    {
        OptionalSchemaComponent comp = new OptionalSchemaComponent
            (OptionalSchemaComponent.COLUMN, "pk-column", getMappingType());
        comp.setLabel(SLabel.get(_loc, "base-pk"));
        comp.setSelectors(_cols);
        return comp;
    }

    // Generated from Class.forName(String)
    static Class loadClass(String className)
    {
        // A missing class is rethrown as NoClassDefFoundError, which is unchecked, so the static
        // initializer that calls this needs no checked-exception handling.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
