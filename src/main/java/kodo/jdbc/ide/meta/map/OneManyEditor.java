/*
 * Offers a one-to-many editor for collection and array fields that sit on the inverse side of a
 * reference. install looks up the field's inverse owner through getInverseOwnerMetaData, using the
 * stored repository. It adds the editor only when that lookup returns a field whose type code is
 * TYPE_FCO. The editor adds an ordering column and a meta column to the components that
 * AbstractCollectionEditor provides.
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
 * Editor for TYPE_COLLECTION or TYPE_ARRAY fields whose inverse owner field is TYPE_FCO.
 */
public class OneManyEditor
    extends AbstractCollectionEditor
    implements InstallFactory
{

    private static final Localizer _loc = Localizer.forPackage
        (OneManyEditor.class);

    /**
     * This is the repository handed to getInverseOwnerMetaData. The constructor without a
     * repository leaves it null, while getInstallFactory passes in the caller's repository.
     */
    private JDOMetaDataRepository _repos;

    public OneManyEditor(TableSelector[] tables, ColumnSelector[] cols) {
        this(null, tables, cols);
    }

    public OneManyEditor(JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        super("one-many", "table", "ref-column", _loc, "onemany", tables,
            cols);
        setOrderingInfo("order-column", SLabel.get(_loc, "collection-order"));
        setMetaInfo("meta-column", SLabel.get(_loc, "collection-meta"));
        _repos = repos;
    }

    public void install(Object uo, Collection installed) {
        // A null object or any object other than FieldMetaData leaves installed unchanged.
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;

        // Only TYPE_COLLECTION and TYPE_ARRAY fields count; any other field returns without a change.
        if (fmd.getTypeCode() != JDOTypes.TYPE_COLLECTION
            && fmd.getTypeCode() != JDOTypes.TYPE_ARRAY)
            return;

        // may have no inverse...
        FieldMetaData inverse = getInverseOwnerMetaData(_repos, fmd);
        if (inverse != null && inverse.getTypeCode() == JDOTypes.TYPE_FCO)
            installed.add(this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols) {
        return new OneManyEditor(repos, tables, cols);
    }
}
