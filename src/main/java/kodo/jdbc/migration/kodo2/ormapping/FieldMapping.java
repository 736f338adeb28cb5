package kodo.jdbc.migration.kodo2.ormapping;

import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.SQLTypes;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.FatalUserException;

import serp.util.Localizer;

/**
 * How a particular Java field maps to the database.
 */
public abstract class FieldMapping
        extends Mapping {

    /**
     * Field extension key for custom name of the data column(s).
     */
    public static final String DATA_COL = "data-column";

    /**
     * Field extension key for whether to create an index for the field's
     * columns.
     */
    public static final String COL_INDEX = "column-index";

    /**
     * Field extension key for custom length to give to columns, if applicable.
     */
    public static final String COL_LENGTH = "column-length";

    private Column[] _dataColumns = null;
    private FieldMetaData _fmd = null;
    private static Localizer _local = Localizer.forPackage(FieldMapping.class);

    /**
     * Helper method to get the mapping for an already parsed metadata type.
     * Not thread-safe.
     */
    public static FieldMapping getInstance(FieldMetaData fmd) {
        return (FieldMapping) Mapping.getInstance(fmd);
    }

    /**
     * Helper method to get the mapping for an already parsed metadata type.
     * Not thread-safe.
     *
     * @param required if true, ensures that the mapping is present; otherwise,
     *                 this method will return null if there is no instance
     * @throws FatalUserException if required is true but no mapping instance
     *                            could be found
     */
    public static FieldMapping getInstance(FieldMetaData fmd, boolean required) {
        FieldMapping fm = getInstance(fmd);
        if (fm == null && required)
            throw new FatalUserException(_loc.get("no-fmd", fmd));
        return fm;
    }

    /**
     * The data columns for the meta-data.
     */
    public Column[] getDataColumns() {
        return _dataColumns;
    }

    /**
     * Set the data columns for the meta-data.
     */
    public void setDataColumns(Column[] data) {
        _dataColumns = data;
    }

    /**
     * Return the original metadata represented by this mapping, if any.
     */
    public FieldMetaData getMetaData() {
        return _fmd;
    }

    /**
     * Return whether this mapping can handle the given field metadata.
     *
     * @param resolver a possibly multi-loader based resolver for finding
     *                 related metadata
     */
    abstract boolean canMap(FieldMetaData fmd, ClassResolver resolver);

    void install(FieldMetaData meta, JDBCConfiguration conf,
                 ClassResolver resolver, DBDictionary dict) {
        super.install(meta, conf, resolver, dict);
        _fmd = meta;
    }

    /**
     * Add columns for fmd field as primary keys.
     *
     * @param meta    class whose primary key is referenced
     * @param extName extension key for single-val name override
     * @param defName default single-val name (prepended with field name
     *                in multi-val)
     */
    static Column[] addPKColumns(ClassMetaData meta, FieldMetaData fmd,
                                 JDBCConfiguration conf, Table table,
                                 String extName, String defName,
                                 ClassResolver resolver, DBDictionary dict) {
        // for application identity, map to columns of related objects
        if (meta.getIdentityType() != ClassMetaData.ID_DATASTORE) {
            // Application identity adds one indexed column per key field, typed and sized like
            // that field's first data column. For key field id with "ref-column" and "jdoId", the
            // extension key is "id-ref-column" and the default name is "id_jdoId".
            FieldMetaData[] fmds = meta.getFields();
            int pkCount = 0;
            Column col, pkCol;
            String ext, def;
            Collection cols = new LinkedList();
            for (int i = 0; i < fmds.length; i++)
                if (fmds[i].isPrimaryKey()) {
                    FieldMapping mapping = createMapping(fmds[i], conf, resolver, dict);
                    pkCol = mapping.getDataColumns()[0];
                    ext = fmds[i].getName() + "-" + extName;
                    def = fmds[i].getName() + "_" + defName;
                    col = addColumn(fmd, dict, table,
                            ext, def, null, null, pkCol.getType(), false);
                    // No length extension is passed, so the length starts at 0 and is replaced
                    // here by the referenced column's length.
                    col.setLength(pkCol.getLength());
                    col.addIndex(dict.getValidIndexName
                            (table.getName() + col.getName()));
                    cols.add(col);
                    pkCount++;
                }

            // Checked after the loop, so a class with no key fields adds no columns before the
            // exception.
            if (pkCount == 0)
                throw new FatalUserException
                        (_local.get("no-pk",
                                meta.getDescribedType().getName()));
            return (Column[]) cols.toArray(new Column[cols.size()]);
        }

        // for data store identity, just add a single long column
        Column col = addColumn(fmd, dict, table,
                extName, defName, null, null, 6, false);
        col.addIndex(dict.getValidIndexName(table.getName() + defName));
        return new Column[]{col};
    }

    /**
     * Add a dependent, persistent field column for the given metadata.
     * The column does not have to match the field type in size (eg varchar
     * for object).
     *
     * @param extName custom metadata extension key for the column
     * @param defName default column name if the metadata does not specify
     *                one
     * @param extLen  extension key for column length
     * @param extIndex extension key for the index; "true" creates a default
     *                 index name, "false" creates no index, any other value
     *                 is used as the index name
     * @param type     column constant type if you want a specific one (-1
     *                 means use default mapping)
     */
    static Column addColumn(FieldMetaData fmd, DBDictionary dict,
                            Table table, String extName, String defName, String extLen,
                            String extIndex, int type, boolean key) {
        // for sized types get length
        int length = 0;
        // The length stays 0 unless a length extension key is given.
        if (extLen != null)
            length = fmd.getIntExtension(extLen);

        // get type if not given
        if (type == -1) {
            // For TYPE_ARRAY and TYPE_COLLECTION the element type decides the column type. TYPE_MAP
            // uses the key type when key is true and the element type otherwise.
            switch (fmd.getTypeCode()) {
                case FieldMetaData.TYPE_ARRAY:
                case FieldMetaData.TYPE_COLLECTION:
                    type = SQLTypes.getTypeConstant
                            (fmd.getElementTypeCode(), length);
                    break;
                case FieldMetaData.TYPE_MAP:
                    type = SQLTypes.getTypeConstant((key) ?
                            fmd.getKeyTypeCode() : fmd.getElementTypeCode(),
                            length);
                    break;
                default:
                    type = SQLTypes.getTypeConstant(fmd.getTypeCode(), length);
            }
        }

        // The dictionary-valid default is the fallback. An extension value, when present, names
        // the column.
        String name = dict.getValidColumnName(defName);
        if (extName != null)
            name = Mapping.checkExtension(fmd, extName, name);

        String index = null;
        if (extIndex != null) {
            index = fmd.getStringExtension(extIndex);
            // With "true", the index name is the owner's class name followed by the field name.
            // For Person and name that gives a valid form of "Personname".
            if ("true".equals(index)) {
                index = getClassName(fmd.getOwner());
                index += fmd.getName();
                index = dict.getValidIndexName(index);
            } else if ("false".equals(index))
                index = null;
        }

        Column col = table.addColumn(name, type);
        // The length is set even when it is 0.
        col.setLength(length);
        if (index != null)
            col.addIndex(index);
        return col;
    }
}
