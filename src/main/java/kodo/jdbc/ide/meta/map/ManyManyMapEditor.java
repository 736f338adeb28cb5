package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOTypes;

import serp.util.Localizer;

/**
 * Editor offered for map fields whose element and key type codes are both TYPE_FCO; adds a
 * key-column reference on top of the value-column reference from ManyEditor.
 */
public class ManyManyMapEditor
    extends ManyEditor
    implements InstallFactory
{

    private static final Localizer _loc = Localizer.forPackage
        (ManyManyMapEditor.class);

    public ManyManyMapEditor(TableSelector[] tables, ColumnSelector[] cols) {
        super("many-many-map", "table", "ref-column", _loc, "manymanymap",
            tables, cols);

        setMetaInfo("meta-column", SLabel.get(_loc, "map-meta"));
        setElementInfo("value-column", SLabel.get(_loc, "map-value-source"),
            SLabel.get(_loc, "map-value-target"));
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new ManyManyMapEditor(tables, cols);
    }

    /**
     * Appends a key-column reference component after the components built by ManyEditor, so both
     * key and value columns are edited.
     */
    protected Collection newComponents() {
        Collection all = super.newComponents();
        ReferenceComponent comp;

        // key column
        comp = new ReferenceComponent("key-column", getColumnSelectors());
        comp.setSourceLabel(SLabel.get(_loc, "map-key-source"));
        comp.setTargetLabel(SLabel.get(_loc, "map-key-target"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;

        // Both the element and key type codes must be TYPE_FCO; any other combination leaves
        // installed untouched. Unlike MapEditor, the field's own type code is not checked.
        if (fmd.getElementTypeCode() == JDOTypes.TYPE_FCO
            && fmd.getKeyTypeCode() == JDOTypes.TYPE_FCO)
            installed.add(this);
        else
            return;
    }
}
