/*
 * Maps arrays and collections whose elements have type code TYPE_FCO. The constructor sets every
 * optional part that the parent chain supports. newComponent therefore yields four parts wrapped
 * in one composite: the table reference, the meta column, the order column and the element
 * reference. As an install factory it adds itself only for matching container fields.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOTypes;

import serp.util.Localizer;

/**
 * Mappings for many-many relationships.
 */
public class ManyManyEditor
    extends ManyEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ManyManyEditor.manyManyEditorClass == null
            ? (ManyManyEditor.manyManyEditorClass =
            loadClass("kodo.jdbc.ide.meta.map.ManyManyEditor"))
            : ManyManyEditor.manyManyEditorClass);
    static Class manyManyEditorClass;

    public ManyManyEditor(TableSelector[] tables, ColumnSelector[] cols)
    {
        super("many-many", "table", "ref-column", _loc, "manymany",
            tables, cols);
        // These setters must run before newComponent, because each parent reads its field only
        // while building components. All labels are looked up with this class's localizer.
        setOrderingInfo("order-column", SLabel.get(_loc, "collection-order"));
        setMetaInfo("meta-column", SLabel.get(_loc, "collection-meta"));
        setElementInfo("element-column",
            SLabel.get(_loc, "collection-element-source"),
            SLabel.get(_loc, "collection-element-target"));
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository
        repos, TableSelector[] tables, ColumnSelector[] cols)
    {
        return new ManyManyEditor(tables, cols);
    }

    /**
     * Installs only when the field type code is TYPE_ARRAY or TYPE_COLLECTION and the element
     * type code is TYPE_FCO; other objects are ignored.
     */
    public void install(Object userObject, Collection installed)
    {
        if (!(userObject instanceof FieldMetaData))
            return;

        FieldMetaData fmd = (FieldMetaData) userObject;
        if (fmd.getTypeCode() != JDOTypes.TYPE_ARRAY
            && fmd.getTypeCode() != JDOTypes.TYPE_COLLECTION)
            return;

        // Example: a collection field whose element type code is TYPE_FCO installs this editor.
        // The same field with any other element type code installs nothing here.
        if (fmd.getElementTypeCode() == JDOTypes.TYPE_FCO)
            installed.add(this);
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
