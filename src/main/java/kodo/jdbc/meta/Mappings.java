package kodo.jdbc.meta;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOTypes;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Utility methods pertaining to mappings.
 *
 */
public class Mappings
{
    // common mapping constants
    public static final int DEFAULT = 0;
    /**
     * These index codes are parsed and printed by getIndexedConstant. In checkIndex, DEFAULT means
     * "use the caller's default".
     */
    public static final int TRUE    = 1;
    public static final int FALSE   = 2;
    public static final int UNIQUE  = 3;
    public static final int LOB     = -1;

    /**
     * Return values of isForeignKeyObjectId. They are a separate set: FKOID_ALL shares the value 0
     * with DEFAULT.
     */
    public static final int FKOID_ALL   = 0;
    public static final int FKOID_TRUE  = 1;
    public static final int FKOID_FALSE = 2;

    /**
     * Empty column array.
     */
    public static final Column[] EMPTY_COLUMNS = new Column[0];

    /**
     * Log a usage warning.
     *
     * @param msg the resource key
     */
    public static void log(String msg, Mapping mapping, Class forClass)
    {
        log(msg, mapping, forClass, null);
    }
    
    /**
     * Log a usage warning.
     *
     * @param msg the resource key
     * @param params additional message parameters
     */
    public static void log(String msg, Mapping mapping, Class forClass,
        Object[] params)
    {
        MappingRepository repos = mapping.getMappingRepository();
        Log log = repos.getLog();
        // The check comes first so the message is only localized and formatted when warnings will
        // actually be logged.
        if (log.isWarnEnabled())
            log.warn(getMsg(msg, mapping, forClass, params));
    }

    /**
     * Generate an exception for an invalid mapping to use as needed.
     *
     * @param msg the resource key
     */
    public static MappingInfoNotFoundException invalidMapping(String msg,
        Mapping mapping, Class forClass)
    {
        return invalidMapping(msg, mapping, forClass, null);
    }
    
    /**
     * Generate an exception for an invalid mapping to use as needed.
     *
     * @param msg the resource key
     * @param params additional message parameters
     */
    public static MappingInfoNotFoundException invalidMapping(String msg,
        Mapping mapping, Class forClass, Object[] params)
    {
        return new MappingInfoNotFoundException(
            getMsg(msg, mapping, forClass, params));
    }

    /**
     * Get the given message.
     */
    private static String getMsg(String msg, Mapping mapping, Class forClass, 
        Object[] params)
    {
        mapping.getMappingRepository();
        // The mapping is always message argument 0. Extra params shift up by one, e.g. {"a", "b"}
        // becomes {mapping, "a", "b"}.
        if (params == null || params.length == 0)
            return Localizer.forPackage(forClass).get(msg, mapping);

        Object[] allParams = new Object[params.length + 1];
        allParams[0] = mapping;
        System.arraycopy(params, 0, allParams, 1, params.length);
        return Localizer.forPackage(forClass).get(msg, allParams);
    }

    /**
     * Create a new table in a default schema.
     */
    public static Table createTable(ClassMapping mapping, Schema schema)
    {
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration)repos.getConfiguration();

        // determine the table's schema
        if (schema == null)
        {
            // The configured schema list is consulted only when no schema is passed in. An
            // existing schema with that name is reused rather than added again.
            String schemaName = Schemas.getNewTableSchema(conf.getSchemasList());
            SchemaGroup group = repos.getSchemaGroup();
            if ((schema = group.getSchema(schemaName)) == null)
                schema = group.addSchema(schemaName);
        }

        DBDictionary dict = conf.getDBDictionaryInstance();
        // The table name is the unqualified class name with '$' replaced, e.g. "a.b.Outer$Inner"
        // gives "Outer_Inner". With no package, lastIndexOf returns -1, so the whole name is kept.
        // The dictionary may still alter the result.
        String name = mapping.getDescribedType().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        name = name.replace('$', '_');
        Table table = schema.addTable(dict.getValidTableName(name, schema));

        // make a primary key
        table.addPrimaryKey(dict.getValidPrimaryKeyName(name, table));
        return table;
    }

    /**
     * Create a new column.
     */
    public static Column createColumn(Mapping mapping, String name,
        int jdbcType, int size, Table table)
    {
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration)repos.getConfiguration();
        DBDictionary dict = conf.getDBDictionaryInstance();
        Column col = table.addColumn(dict.getValidColumnName(name, table));
        col.setType(jdbcType);
        // A size of 0 on a VARCHAR column takes the dictionary's maximum length. Negative sizes,
        // or 0 on other types, leave the column's size as the table gave it.
        if (size == 0 && col.getType() == Types.VARCHAR)
            col.setSize(dict.getMaxCharacterFieldLength());
        else if (size > 0)
            col.setSize(size);
        return col;
    }

    /**
     * Get a foreign key from the given mapping info. Returns null if the
     * info does not specify a valid foreign key, or if a matching foreign
     * key does not exist.
     */
    public static ForeignKey getForeignKey(MappingInfo info, String attrPrefix,
        Table table, Table toTable)
    {
        Collection fromList = new ArrayList(3);
        Collection toList = new ArrayList(3);
        Collection constColList = new ArrayList(3);
        Collection constList = new ArrayList(3);
        // Each attribute "<prefix>.<toColumn>" holds either a local column name or a constant. For
        // example, "fk.ID" = "OWNER_ID" joins OWNER_ID to toTable's ID.
        String prefix = attrPrefix + ".";
        String[] names = info.getAttributeNames();

        for (int i = 0; i < names.length; i++)
        {
            if (names[i].startsWith(prefix))
            {
                Column toCol = toTable.getColumn(names[i].substring
                    (prefix.length()));
                // One unknown target column or empty value rejects the whole key. Nothing is
                // partially built.
                if (toCol == null)
                    return null;

                String val = info.getAttribute(names[i]);
                if (val == null || val.length() == 0)
                    return null;

                // allow constant joins
                if ("null".equals(val))
                {
                    constColList.add(toCol);
                    constList.add(null);
                }
                else if (val.charAt(0) == '\'')
                {
                    constColList.add(toCol);
                    constList.add(val.substring(1, val.length() - 1));
                }
                else if (Character.isDigit(val.charAt(0)))
                {
                    constColList.add(toCol);
                    constList.add(val);
                }
                else
                {
                    Column fromCol = table.getColumn(info.getAttribute
                        (names[i]));
                    if (fromCol == null)
                        return null;
                    fromList.add(fromCol);
                    toList.add(toCol);
                }
            }
        }

        // At least one join, to a column or a constant, is required.
        if (fromList.size() == 0 && constColList.size() == 0)
            return null;

        Column[] fromCols = (Column[]) fromList.toArray(new Column[fromList.
            size()]);
        Column[] toCols = (Column[]) toList.toArray(new Column[toList.size()]);
        Column[] constCols = (Column[]) constColList.toArray(new Column[
            constColList.size()]);
        Object[] consts = constList.toArray();

        // make sure that all columns are compatible; if one isn't valid,
        // abort
        for (int i = 0; i < fromCols.length; i++)
            if (!fromCols[i].isCompatible(toCols[i].getType(), toCols[i].
                getSize()))
                return null;

        // try to find a matching foreign key
        ForeignKey[] fks = table.getForeignKeys();
        for (int i = 0; i < fks.length; i++)
            if (fks[i].columnsMatch(fromCols, toCols, constCols))
                return fks[i];

        // found no matching foreign key; try to add one
        ForeignKey fk = table.addForeignKey();
        fk.setJoins(fromCols, toCols);
        fk.setConstantJoins(consts, constCols);
        return fk;
    }

    /**
     * Save the given foreign key to the given mapping info.
     */
    public static void setForeignKey(MappingInfo info, String attrPrefix,
        ForeignKey fk)
    {
        // This writes the same attribute form that getForeignKey reads: "<prefix>.<toColumn>" =
        // local column. The key's column arrays are paired by index.
        Column[] fromCols = fk.getColumns();
        Column[] toCols = fk.getPrimaryKeyColumns();
        String prefix = attrPrefix + ".";
        for (int i = 0; i < toCols.length; i++)
            info.addAttribute(prefix + toCols[i].getName(), fromCols[i].
                getName());
        toCols = fk.getConstantPrimaryKeyColumns();
        for (int i = 0; i < toCols.length; i++)
        {
            Object val = fk.getConstant(toCols[i]);
            // Constants are written as null, then quoted Strings, then other values via toString.
            // This way getForeignKey recognizes them again as constants.
            if (val == null)
                val = "null";
            else if (val instanceof String)
                val = "'" + val + "'";

            info.addAttribute(prefix + toCols[i].getName(), val.toString());
        }
    }

    /**
     * Indicates whether the given foreign key points to an object id.
     *
     * @return one of {@link #FKOID_ALL}, {@link #FKOID_TRUE}, or
     * {@link #FKOID_FALSE}, to indicate whether the columns of the foreign key
     * comprise the primary key columns of the foreign table, only some of them,
     * or none
     */
    public static int isForeignKeyObjectId(ClassMapping mapping, ForeignKey fk)
    {
        // If the mapping's primary key is not its object id, no foreign key can point to it.
        if (!mapping.isPrimaryKeyObjectId(false))
            return FKOID_FALSE;

        Column[] cols;
        // For datastore identity, only a single-column key whose column is the same instance as the
        // mapping's first primary key column counts. There is no partial result.
        if (mapping.getIdentityType() == ClassMetaData.ID_DATASTORE)
        {
            cols = fk.getPrimaryKeyColumns();
            if (cols.length == 1 && cols[0] == mapping.getPrimaryKeyColumns()[0])
                return FKOID_ALL;
            return FKOID_FALSE;
        }

        // Every target column must belong to a primary key field. A key that includes any other
        // column is FKOID_FALSE.
        cols = fk.getPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++)
            if (!mapping.getJoinableMapping(cols[i]).getFieldMapping().
                isPrimaryKey())
                return FKOID_FALSE;

        // FKOID_ALL requires the full object id and a column count equal to the primary key's.
        // Fewer columns give FKOID_TRUE.
        if (mapping.isPrimaryKeyObjectId(true)
            && cols.length == mapping.getPrimaryKeyColumns().length)
            return FKOID_ALL;
        return FKOID_TRUE;
    }

    /**
     * Create an index in the given table if necessary. The index is taken
     * from the given parameters.
     *
     * @param name the name of the index, if it is to be generated
     * @param index the user-specified indexing
     * @param idxCols the columns to use for the index
     * @param defaultIndexed the default indexing to use if the indexing is
     * not specified
     */
    public static void checkIndex(Mapping mapping, String name, int index,
        Column[] idxCols, int defaultIndexed)
    {
        // With no columns there is nothing to index.
        if (idxCols.length == 0)
            return;

        // An explicit setting wins over the default. When both are DEFAULT, the table is left
        // untouched.
        int indexed = (index != Mappings.DEFAULT) ? index : defaultIndexed;
        if (indexed == Mappings.DEFAULT)
            return;

        Table table = idxCols[0].getTable();
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++)
        {
            // For an existing index on the same columns: UNIQUE marks it unique, FALSE removes it,
            // and TRUE keeps it unchanged, including any unique flag it already has.
            if (idxs[i].columnsMatch(idxCols))
            {
                // if there's already an index for these columns, make sure
                // the uniqueness is accurate
                if (indexed == Mappings.UNIQUE)
                    idxs[i].setUnique(true);
                else if (indexed == Mappings.FALSE)
                    table.removeIndex(idxs[i]);
                return;
            }
        }

        // FALSE with no matching index needs no action.
        if (indexed != Mappings.FALSE)
        {
            // add an index on the table
            MappingRepository repos = mapping.getMappingRepository();
            JDBCConfiguration conf = (JDBCConfiguration)
                repos.getConfiguration();
            DBDictionary dict = conf.getDBDictionaryInstance();
            Index idx = table.addIndex(dict.getValidIndexName(name, table));
            idx.setUnique(indexed == Mappings.UNIQUE);
            idx.setColumns(idxCols);
        }
    }

    /**
     * Return whether the given delete action is deferred.
     */
    public static boolean isDeleteActionDeferred(String action)
    {
        // Deferral is carried only as a "-deferred" suffix on the action string.
        return action != null && action.endsWith("-deferred");
    }

    /**
     * Return the delete action given by a string, defaulting to 0.
     */
    public static int getDeleteActionConstant(String action)
    {
        // Matching is by prefix, so "cascade-deferred" gives 3 just like "cascade". Null or
        // unknown strings give 0.
        if (action == null)
            return 0;
        if (action.startsWith("exception"))
            return 2;
        if (action.startsWith("cascade"))
            return 3;
        if (action.startsWith("null"))
            return 4;
        if (action.startsWith("default"))
            return 5;
        if (action.startsWith("none"))
            return 1;
        return 0;
    }

    /**
     * Return the delete action given by a constant.
     */
    public static String getDeleteActionConstant(int code, boolean deferred)
    {
        String name = null;
        switch (code)
        {
            case 1:
                name = "none";
                break;
            case 2:
                name = "exception";
                break;
            case 3:
                name = "cascade";
                break;
            case 4:
                name = "null";
                break;
            case 5:
                name = "default";
                break;
            default:
                return null;
        }

        // "none" never gets the suffix, so code 1 maps to "none" whether deferred or not. Code 0
        // and unknown codes give null.
        if (deferred && !"none".equals(name))
            name += "-deferred";
        return name;
    }

    /**
     * Return the indexed constant given by a string, defaulting to
     * {@link #DEFAULT}.
     */
    public static int getIndexedConstant(String indexed)
    {
        // Only exact, case-sensitive matches count. Null or anything else gives DEFAULT.
        if ("unique".equals(indexed))
            return Mappings.UNIQUE;
        if ("true".equals(indexed))
            return Mappings.TRUE;
        if ("false".equals(indexed))
            return Mappings.FALSE;
        return Mappings.DEFAULT;
    }

    /**
     * Return a string indexed descriptor.
     */
    public static String getIndexedConstant(int indexed)
    {
        // DEFAULT, LOB and other values give null, so no descriptor is written for them.
        switch (indexed)
        {
            case Mappings.TRUE:
                return "true";
            case Mappings.FALSE:
                return "false";
            case Mappings.UNIQUE:
                return "unique";
            default:
                return null;
        }
    }

    /**
     * Return whether the given type code represents a non-relation object.
     */
    public static boolean isValue(int type)
    {
        // Only the listed type codes count as values. Every other code, including negatives,
        // returns false.
        switch (type)
        {
            case JDOTypes.TYPE_BOOLEAN:
            case JDOTypes.TYPE_BYTE:
            case JDOTypes.TYPE_CHAR:
            case JDOTypes.TYPE_DOUBLE:
            case JDOTypes.TYPE_FLOAT:
            case JDOTypes.TYPE_INT:
            case JDOTypes.TYPE_LONG:
            case JDOTypes.TYPE_NUMBER:
            case JDOTypes.TYPE_SHORT:
            case JDOTypes.TYPE_STRING:
            case JDOTypes.TYPE_DATE:
            case JDOTypes.TYPE_BOOLEAN_OBJ:
            case JDOTypes.TYPE_BYTE_OBJ:
            case JDOTypes.TYPE_CHAR_OBJ:
            case JDOTypes.TYPE_DOUBLE_OBJ:
            case JDOTypes.TYPE_FLOAT_OBJ:
            case JDOTypes.TYPE_INT_OBJ:
            case JDOTypes.TYPE_LONG_OBJ:
            case JDOTypes.TYPE_SHORT_OBJ:
            case JDOTypes.TYPE_BIGDECIMAL:
            case JDOTypes.TYPE_BIGINTEGER:
            case JDOTypes.TYPE_LOCALE:
                return true;
            default:
                return false;
        }
    }
}
