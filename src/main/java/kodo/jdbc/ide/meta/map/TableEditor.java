/*
 * Builds a mapping editor whose single component is a table picker. newComponent creates a
 * TABLE-kind SingleSchemaComponent bound to the attribute given in the constructor, labels it with
 * the help-key label and attaches the selectors. The info-key label goes to TypeEditorImpl
 * together with the mapping type.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.MappingValueComponent;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditorImpl;

import serp.util.Localizer;

public class TableEditor
    extends TypeEditorImpl
{

    /**
     * These table selectors are attached to each component that newComponent creates.
     */
    private final TableSelector[] _cols;
    private final String _attr;
    private final SLabel _colLabel;

    public TableEditor(String type, String attr, Localizer loc,
        String infoKey, String helpKey, TableSelector[] cols) {
        super(type, SLabel.get(loc, infoKey));
        _attr = attr;
        _colLabel = SLabel.get(loc, helpKey);
        _cols = cols;
    }

    public MappingValueComponent newComponent() {
        // TABLE is passed along with the mapping type, which differs from the COLUMN-kind
        // components used by the map editors.
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.TABLE, _attr, getMappingType());
        comp.setLabel(_colLabel);
        comp.setSelectors(_cols);
        return comp;
    }
}
