/*
 * Base for editors whose mapping is a reference through columns. newComponent asks the overridable
 * newComponents for a list, which starts here with one reference component built from the stored
 * table and column attributes and selectors; subclasses append more. A one-element list is
 * returned as is, and longer lists are wrapped in a composite tagged with the mapping type.
 * getInverseOwnerMetaData finds a named inverse field on the related class through the metadata
 * repository.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.MappingValueComponent;
import kodo.jdbc.ide.meta.MultipleComponent;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditorImpl;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOTypes;

import serp.util.Localizer;

/**
 * Editor for foreign-key-style types.
 *
 */
public class ForeignKeyEditor
    extends TypeEditorImpl
{
    private final TableSelector[] _tables;
    private final ColumnSelector[] _cols;
    private final String _tableAttr;
    private final String _colAttr;
    /**
     * The constructors leave these null. Of the three, only _sourceLabel is read in this class,
     * and only when a subclass has set it.
     */
    protected SLabel _tableLabel;
    protected SLabel _sourceLabel;
    protected SLabel _targetLabel;

    public ForeignKeyEditor(String type, String colAttr,
        Localizer loc, String infoKey, ColumnSelector[] cols)
    {
        // Delegates with a null table attribute and null table selectors.
        this(type, null, colAttr, loc, infoKey, null, cols);
    }

    public ForeignKeyEditor(String type, String tableAttr,
        String colAttr, Localizer loc, String infoKey,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        super(type, SLabel.get(loc, infoKey));

        _tableAttr = tableAttr;
        _colAttr = colAttr;
        _tables = tables;
        _cols = cols;
    }

    protected ColumnSelector[] getColumnSelectors()
    {
        return _cols;
    }

    public MappingValueComponent newComponent()
    {
        // Example: an editor that adds nothing to the list gets one reference, returned directly.
        // The collection editor, with order and meta set, gets four components and returns a
        // composite.
        Collection all = newComponents();
        MappingValueComponent[] components = (MappingValueComponent[])
            all.toArray(new MappingValueComponent[all.size()]);
        if (components.length == 1)
            return components[0];
        return new MultipleComponent(getMappingType(), components);
    }

    protected Collection newComponents()
    {
        Collection all = new LinkedList();
        ReferenceComponent ref = new ReferenceComponent(getMappingType(),
            _tableAttr, _colAttr, _tables, _cols);

        // This is skipped when the field is null, so the source label of the reference component
        // is never set to null here.
        if (_sourceLabel != null)
            ref.setSourceLabel(_sourceLabel);

        all.add(ref);
        return all;
    }

    /**
     * Returns null when no inverse owner is named, when the type code is neither TYPE_FCO nor
     * TYPE_COLLECTION, or when the related class has no metadata.
     */
    protected FieldMetaData getInverseOwnerMetaData(JDOMetaDataRepository
        repos, FieldMetaData fmd)
    {
        String inverse = fmd.getInverseOwner();
        if (inverse == null)
            return null;

        ClassMetaData meta = null;
        switch (fmd.getTypeCode())
        {
            // TYPE_FCO looks up the field's own type, and TYPE_COLLECTION its element type, each
            // through that type's own class loader.
            case JDOTypes.TYPE_FCO:
                meta = repos.getMetaData(fmd.getType(), 
                    fmd.getType().getClassLoader(), false);
                break;
            case JDOTypes.TYPE_COLLECTION:
                meta = repos.getMetaData(fmd.getElementType(), 
                    fmd.getElementType().getClassLoader(), false);
                break;
            default:
                break;
        }

        // The null check covers a related class that has no metadata. Otherwise the inverse name
        // is looked up among that class's fields.
        return (meta == null) ? null : meta.getField(inverse);
    }
}
