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
 * Editor offered for map fields whose key type code is TYPE_FCO and whose element type passes
 * Mappings.isValue; the key is a reference and the value is a plain column.
 */
public class ManyNMapEditor
    extends ManyEditor
    implements InstallFactory
{

    private static final Localizer _loc = Localizer.forPackage
        (ManyNMapEditor.class);

    public ManyNMapEditor(TableSelector[] tables, ColumnSelector[] cols) {
        super("many-n-map", "table", "ref-column", _loc, "manynmap", tables,
            cols);

        setMetaInfo("meta-column", SLabel.get(_loc, "map-meta"));
        setElementInfo("key-column", SLabel.get(_loc, "map-key-source"),
            SLabel.get(_loc, "map-key-target"));
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new ManyNMapEditor(tables, cols);
    }

    /**
     * Adds a single value-column component built with kind COLUMN to the components from ManyEditor;
     * the key column is handled through setElementInfo.
     */
    protected Collection newComponents() {
        Collection all = super.newComponents();
        SingleSchemaComponent comp;

        // value column
        comp = new SingleSchemaComponent(SingleSchemaComponent.COLUMN,
            "value-column");
        comp.setLabel(SLabel.get(_loc, "map-value"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;

        // Requires a key type code of TYPE_FCO together with a value element type; the field's
        // own type code is not checked here.
        if (fmd.getKeyTypeCode() == JDOTypes.TYPE_FCO
            && Mappings.isValue(fmd.getElementTypeCode()))
            installed.add(this);
        else
            return;
    }
}
