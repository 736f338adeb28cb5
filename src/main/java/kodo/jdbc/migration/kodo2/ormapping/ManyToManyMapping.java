package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.FatalUserException;

/**
 * Mapping for many-to-many relations.
 *
 */
public class ManyToManyMapping
    extends AbstractCollectionMapping implements Relation, SecondaryTable {

    private Column[] _relPKColumns = null;
    private boolean _readOnly = false;

    public Class getRelationType() {
        return getMetaData().getElementType();
    }

    public Column[] getRelationPKColumns() {
        return _relPKColumns;
    }

    public void setRelationPKColumns(Column[] val) {
        _relPKColumns = val;
    }

    /**
     * Return whether this relation is read-only.
     */
    public boolean isReadOnly() {
        return _readOnly;
    }

    /**
     * Set whether this relation is read-only.
     */
    public void setReadOnly(boolean ro) {
        _readOnly = ro;
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        if (!super.canMap(fmd, resolver)) {
            return false;
        }
        // The element type code must be TYPE_FCO, and any inverse must have type code TYPE_ARRAY
        // or TYPE_COLLECTION; otherwise the next candidate mapping is tried.
        if (fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO) {
            return false;
        }
        FieldMetaData imd = getInverse(fmd, resolver);
        if (imd != null && imd.getTypeCode() != FieldMetaData.TYPE_ARRAY
            && imd.getTypeCode() != FieldMetaData.TYPE_COLLECTION) {
            return false;
        }
        return true;
    }

    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        // in a bidirectional relation, the field whose qualified name
        // compares later reuses the columns of its inverse

        FieldMetaData imd = getInverse(fmd, resolver);
        // set read-only
        boolean readOnly = isReadOnly(fmd, imd);
        setReadOnly(readOnly);
        
        if (imd != null) { 
            // Each name is the owner type's string form followed by the field name. Only the side
            // whose name compares later reuses the inverse's columns, and the earlier side creates
            // the join table, so a bidirectional pair shares one table.
            String name1 = fmd.getOwner().getDescribedType() + fmd.getName();
            String name2 = imd.getOwner().getDescribedType() + imd.getName();

            if (name1.compareTo(name2) > 0) {
                // This cast requires the inverse field to map to a ManyToManyMapping as well. Data
                // and ref columns are swapped because each side's ref columns hold its own owner's
                // keys.
                ManyToManyMapping mmm = (ManyToManyMapping) createMapping(imd,
                    conf, resolver, dict);
                setDataColumns(mmm.getRefColumns());
                setRefColumns(mmm.getDataColumns());
                setRelationPKColumns(mmm.getPKColumns());
                return;
            }
        }

        // we're the owning side, so create the join table
        ClassMetaData relMeta = ClassMetaData.getInstance(fmd.getElementType(),
            resolver);
        ClassMapping relCM = createMapping(relMeta,
            conf, resolver, dict);

        setRelationPKColumns(relCM.getPKColumns());

        // The default table name is the unqualified owner class name, an underscore and the field
        // name (Person and tags give Person_tags), passed through the dictionary's validation. A
        // "table" extension overrides it.
        Table table = getTable(checkExtension(fmd, TABLE, dict.
            getValidTableName(getClassName(fmd.getOwner()) + "_"
                + fmd.getName())));

        setDataColumns(addPKColumns(relMeta, fmd, conf, table,
            "data-column", fmd.getName(), resolver, dict));
        setRefColumns(addPKColumns(fmd.getOwner(), fmd, conf, table,
            "ref-column", "jdoId", resolver, dict));
    }

    /**
     * Return whether the given field is the readonly mapping in a
     * bi-directional many-to-many.
     */
    protected static boolean isReadOnly(FieldMetaData fmd, FieldMetaData imd)
    {
        // Only the exact strings "true" and "false" count, so any other value is treated as unset.
        // Without an inverse the result is always false.
        String readOnlyString = checkExtension(fmd, "read-only", null);
        String inverseOnlyString = null;
        if (imd != null) {
            inverseOnlyString = checkExtension(imd, "read-only", null);
        }
        
        if (("true".equals(inverseOnlyString) && "true".equals(readOnlyString))
            || ("false".equals(inverseOnlyString) && "false".equals(
            readOnlyString))) {
            // both sides declare the same read-only value
            Object[] args = { fmd.getOwner().getDescribedType() 
                + "." + fmd.getName(), 
                imd.getOwner().getDescribedType() + "." + imd.getName(),
                inverseOnlyString };
            throw new FatalUserException(_loc.get("both-read-only-same", 
                args));
        }
        
        /* Only a field with an inverse can be read-only. It is read-only
         * if its own extension is true or the inverse's is false, not
         * read-only if its own extension is false or the inverse's is true,
         * and otherwise read-only if its qualified name compares later
         * than the inverse's.
         */
        boolean readOnly = false;
        if (imd != null ) {
            if ("true".equals(readOnlyString) 
                || "false".equals(inverseOnlyString)) {
                readOnly = true;
            } else if ("false".equals(readOnlyString) 
                || "true".equals(inverseOnlyString)) {
                readOnly = false;
            } else {
                String name1 = fmd.getOwner().getDescribedType() + fmd.getName();
                String name2 = imd.getOwner().getDescribedType() + imd.getName();
                if (name1.compareTo(name2) > 0) {
                    readOnly = true;
                } else {
                    readOnly = false;
                }
            }
        }
        return readOnly;        
    }

    public Table getSecondaryTable() {
        // This relies on install having set at least one ref column; an empty array throws.
        return getRefColumns()[0].getTable();
    }
}
