package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * <p>Map whose keys are value objects mapped onto a single column in the
 * join table.</p>
 *
 */
public class NToManyMapFieldMapping
    extends ColumnToManyMapFieldMapping
{
    public static final String TYPE = "n-many-map";

    /**
     * Constructor; supply field metadata.
     */
    public NToManyMapFieldMapping(FieldMetaData meta)
    {
        super(meta);
    }

    public String getMappingType()
    {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt)
    {
        // Keys must be value types according to Mappings.isValue. This method throws, while map()
        // just returns false.
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-nmany-map", this, NToManyMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map()
    {
        // check whether the key is a value
        if (!Mappings.isValue(getKeyTypeCode()))
            return false;
        return super.map();
    }

    /**
     * The key is just the value in the key column of the join table.
     */
    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        // The key comes straight from the join table's key column, read with the key's type code.
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null);
    }
}
