/*
 * Offers a map editor for fields whose type code is TYPE_MAP and whose key and element type codes
 * both pass Mappings.isValue, so each side is edited as a plain column. getInstallFactory returns
 * a new editor built from the given table and column selectors and does not use the repository.
 * install adds the editor to the caller's collection only when all three checks pass, and
 * otherwise leaves the collection as it was. The editor's components are the ones from
 * ContainerEditor followed by a key column and a value column.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.meta.Mappings;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOTypes;

import serp.util.Localizer;

public class MapEditor
    extends ContainerEditor
    implements InstallFactory
{

    private static final Localizer _loc = Localizer.forPackage
        (MapEditor.class);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;

    public MapEditor(TableSelector[] tables, ColumnSelector[] cols) {
        // Passes the mapping type "map", the strings "table" and "ref-column", and the selectors
        // straight up to ContainerEditor.
        super("map", "table", "ref-column", _loc, "map", tables, cols);
    }

    /**
     * Appends key-column and then value-column components, both built with kind COLUMN, after the
     * components from ContainerEditor.
     */
    protected Collection newComponents() {
        Collection all = super.newComponents();
        SingleSchemaComponent comp;

        // key column
        comp = new SingleSchemaComponent(SingleSchemaComponent.COLUMN,
            "key-column");
        comp.setLabel(SLabel.get(_loc, "map-key"));
        all.add(comp);

        // value column
        comp = new SingleSchemaComponent(SingleSchemaComponent.COLUMN,
            "value-column");
        comp.setLabel(SLabel.get(_loc, "map-value"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        // A null object or any object other than FieldMetaData leaves installed unchanged.
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Only fields with type code TYPE_MAP qualify; anything else returns before the key and
        // element types are checked.
        if (fmd.getTypeCode() != JDOTypes.TYPE_MAP)
            return;

        if (Mappings.isValue(fmd.getElementTypeCode())
            && Mappings.isValue(fmd.getKeyTypeCode()))
            installed.add(this);
        else
            return;
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new MapEditor(tables, cols);
    }
}
