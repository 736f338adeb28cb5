/*
 * Maps a map field whose values reference first-class objects and whose keys are simple values.
 * The superclass install supplies the ref columns. This class then looks up or creates the value
 * class's mapping, keeps that class's primary key columns as the relation PK columns, and adds
 * matching data columns to the same table.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Mapping for maps whose values are relations.
 *
 */
public class NToManyMapMapping
    extends AbstractMapMapping implements Relation {

    private Column[] _relPKColumns = null;

    public Class getRelationType() {
        return getMetaData().getElementType();
    }

    public Column[] getRelationPKColumns() {
        return _relPKColumns;
    }

    public void setRelationPKColumns(Column[] val) {
        _relPKColumns = val;
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        if (!super.canMap(fmd, resolver)) {
            return false;
        }
        // The element type must be TYPE_FCO, and the key type neither TYPE_FCO nor TYPE_OBJECT.
        if (fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO) {
            return false;
        }
        if (fmd.getKeyTypeCode() == FieldMetaData.TYPE_FCO || fmd.getKeyTypeCode()
            == FieldMetaData.TYPE_OBJECT) {
            return false;
        }
        return true;
    }

    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        // relMeta must resolve to metadata, because createMapping throws on a null meta.
        ClassMetaData relMeta = ClassMetaData.getInstance(fmd.getElementType(),
            resolver);
        ClassMapping relCM = createMapping(relMeta,
            conf, resolver, dict);
        setRelationPKColumns(relCM.getPKColumns());
        // The value columns go into the table of the first ref column, so the superclass must have
        // set at least one ref column.
        Table table = getRefColumns()[0].getTable();
        setDataColumns(addPKColumns(relMeta, fmd, conf, table, "data-column", 
            fmd.getName(), resolver, dict));
    }
}
