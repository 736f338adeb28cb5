/*
 * Builds one column component on each call to newComponent, using the attribute name, help label
 * and selector array fixed at construction. The mapping type string and its info label go to the
 * superclass. Subclasses such as the blob, clob and in-class-name editors only choose these
 * constructor arguments.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.MappingValueComponent;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TypeEditorImpl;

import serp.util.Localizer;

/**
 * Column mapping, general enough to be used for both
 * field- and class-level versions.
 *
 */
public class ColumnEditor
    extends TypeEditorImpl
{
    private final ColumnSelector[] _cols;
    private final String _attr;
    private final SLabel _colLabel;

    public ColumnEditor(String type, String attr, Localizer loc,
        String infoKey, String helpKey, ColumnSelector[] cols)
    {
        super(type, SLabel.get(loc, infoKey));
        _attr = attr;
        _colLabel = SLabel.get(loc, helpKey);
        _cols = cols;
    }

    public MappingValueComponent newComponent()
    {
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.COLUMN, _attr, getMappingType());
        comp.setLabel(_colLabel);
        comp.setSelectors(_cols);
        return comp;
    }
}
