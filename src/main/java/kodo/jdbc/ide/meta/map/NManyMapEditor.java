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

/**
 * Editor for map fields whose element type code is TYPE_FCO and whose key type passes
 * Mappings.isValue; this mirrors ManyNMapEditor with key and value swapped.
 */
public class NManyMapEditor
    extends ManyEditor
    implements InstallFactory
{

    private static final Localizer _loc = Localizer.forPackage
        (NManyMapEditor.class);

    public NManyMapEditor(TableSelector[] tables, ColumnSelector[] cols) {
        super("n-many-map", "table", "ref-column", _loc, "nmanymap", tables,
            cols);

        setMetaInfo("meta-column", SLabel.get(_loc, "map-meta"));
        setElementInfo("value-column", SLabel.get(_loc, "map-value-source"),
            SLabel.get(_loc, "map-value-target"));
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new NManyMapEditor(tables, cols);
    }

    /**
     * Adds a plain key-column component built with kind COLUMN; the value reference column is set
     * through setElementInfo in the constructor.
     */
    protected Collection newComponents() {
        Collection all = super.newComponents();
        SingleSchemaComponent comp;

        // key column
        comp = new SingleSchemaComponent(SingleSchemaComponent.COLUMN,
            "key-column");
        comp.setLabel(SLabel.get(_loc, "map-key"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Only fields with type code TYPE_MAP qualify; anything else returns before the key and
        // element types are checked.
        if (fmd.getTypeCode() != JDOTypes.TYPE_MAP)
            return;

        if (fmd.getElementTypeCode() == JDOTypes.TYPE_FCO
            && Mappings.isValue(fmd.getKeyTypeCode()))
            installed.add(this);
        else
            return;
    }
}
