/*
 * Maps collections and arrays of value elements through a separate table. The constructor fixes
 * the "table" and "ref-column" attributes and then turns on the optional order and meta columns
 * that the parent classes add in newComponents. The component list grows along the class chain:
 * first the foreign-key reference, then the meta column, then the order column, and last the
 * "element-column" appended here. install adds this editor only for fields whose container and
 * element type codes fit.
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

/**
 * Provides mapping component for collection-y types.
 *
 */
public class CollectionEditor
    extends AbstractCollectionEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (CollectionEditor.collectionEditorClass == null
            ? (CollectionEditor.collectionEditorClass =
            loadClass("kodo.jdbc.ide.meta.map.CollectionEditor"))
            : CollectionEditor.collectionEditorClass);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;
    static Class collectionEditorClass;

    public CollectionEditor(TableSelector[] tables, ColumnSelector[] cols)
    {
        super("collection", "table", "ref-column", _loc, "collection", 
            tables, cols);
        // Both setters must run before newComponent is called, because the parents read these
        // fields only while building components. If either stayed null, its column would be left
        // out.
        setOrderingInfo("order-column", SLabel.get(_loc, "collection-order"));
        setMetaInfo("meta-column", SLabel.get(_loc, "collection-meta"));
    }

    protected Collection newComponents()
    {
        // With both optional columns set, the list arrives holding the reference, meta and order
        // components. The element column therefore becomes the fourth, and newComponent wraps all
        // four in one composite.
        Collection all = super.newComponents();
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.COLUMN, "element-column");
        comp.setLabel(SLabel.get(_loc, "collection-value"));
        all.add(comp);
        return all;
    }

    /**
     * Installs only for fields with type code TYPE_ARRAY or TYPE_COLLECTION whose element type
     * code Mappings.isValue accepts; all other inputs are ignored.
     */
    public void install(Object uo, Collection installed)
    {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Example: a field with type code TYPE_COLLECTION passes this test, and its element type
        // code then decides. A field with any other container code returns here without
        // installing.
        if (fmd.getTypeCode() != JDOTypes.TYPE_ARRAY
            && fmd.getTypeCode() != JDOTypes.TYPE_COLLECTION)
            return;

        if (Mappings.isValue(fmd.getElementTypeCode()))
            installed.add(this);
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository 
        repos, TableSelector[] tables, ColumnSelector[] cols)
    {
        return new CollectionEditor(tables, cols);
    }

    // Generated from Class.forName(String)
    static Class loadClass(String className)
    {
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
