/*
 * Maps a collection of first-class objects whose inverse is a single-valued reference in the
 * element class, so it creates no table of its own. install takes the inverse owner's primary key
 * columns as data columns and the inverse field's data columns as ref columns, creating either
 * mapping if it is not yet registered.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Mapping for one-to-many relations.
 *
 */
public class OneToManyMapping
    extends AbstractCollectionMapping implements Relation {

    public Class getRelationType() {
        return getMetaData().getElementType();
    }

    /**
     * Aliases the data columns, so setting the relation PK columns replaces the data columns too.
     */
    public Column[] getRelationPKColumns() {
        return getDataColumns();
    }

    public void setRelationPKColumns(Column[] val) {
        setDataColumns(val);
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        if (!super.canMap(fmd, resolver)) {
            return false;
        }
        if (fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO) {
            return false;
        }
        // requires an inverse field
        FieldMetaData imd = getInverse(fmd, resolver);
        if (imd != null && imd.getTypeCode() == FieldMetaData.TYPE_FCO) {
            return true;
        }
        return false;
    }

    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);
        // imd must be non-null here, as canMap requires; the inverse's owner and field mappings
        // supply both column sets.
        FieldMetaData imd = getInverse(fmd, resolver);
        ClassMapping cm = createMapping(imd.getOwner(), conf, 
            resolver, dict);
        FieldMapping fm = createMapping(imd, conf, resolver, 
            dict);
        setDataColumns(cm.getPKColumns());
        setRefColumns(fm.getDataColumns());
    }
}
