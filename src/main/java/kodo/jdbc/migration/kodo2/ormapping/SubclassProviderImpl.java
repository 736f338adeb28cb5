/*
 * Sets up the class-indicator column for a persistent class. One initialize adds a new VARCHAR
 * column to the given primary table unless the class-column extension is "none"; the other adopts
 * the first of existing columns. Both store the class mapping, which getIndicatorColumnName reads,
 * so initialize must come first.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.SQLTypes;
import kodo.jdbc.migration.kodo2.schema.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;

/**
 * Basic implementation of the {@link SubclassProvider} interface.
 *
 */
public class SubclassProviderImpl
    implements SubclassProvider
{
    private static Localizer _loc = Localizer.forPackage
    (SubclassProviderImpl.class);

    /**
     * Read on the class metadata: "none" suppresses the column, and any other value becomes its
     * name.
     */
    public static final String CLASS_COL = "class-column";
    
    private ClassMapping _cm = null;
    private Column _col = null;
    private boolean _classColumnInstantiated = false;

    private static final Log _log = LogFactory.getLog("kodo.MetaData");

    /**
     * Initialize the subclass provider.
     */
    public void initialize (ClassMapping cm, Table primaryTable) {
        _cm = cm;
        
        String classIndicator = Mapping.checkExtension(_cm.getMetaData(), CLASS_COL, null);
        // A missing extension (null) also passes this test, so the column is added under the
        // dictionary's default name.
        if (!"none".equals(classIndicator)) {
            String colname = getIndicatorColumnName();
            int sqlType = getIndicatorColumnSQLType();
            _col = primaryTable.addColumn(colname, sqlType);
        }
    }

    public void initialize (ClassMapping cm, Column[] cols) {
        _cm = cm;
        // A null or empty array leaves _col as it was, so getIndicatorColumns returns null unless
        // a column was set earlier.
        if (cols == null || cols.length <= 0)
            return;
        _col = cols[0];
    }
    
    public Column[] getIndicatorColumns() {
        if (_col == null)
            return null;
        return new Column[] { _col };
    }
    
    /**
     * Return the name of the indicator column; default to querying dictionary
     */
    protected String getIndicatorColumnName () {
        String classIndicator = Mapping.checkExtension(_cm.getMetaData(), CLASS_COL, null);
        // Example: with no class-column extension, "jdoClass" is passed through the dictionary's
        // getValidColumnName.
        if (classIndicator == null)
            classIndicator = _cm.getDictionary().getValidColumnName("jdoClass");

        return classIndicator;
    }

    protected int getIndicatorColumnSQLType () {
        return SQLTypes.VARCHAR;
    }
}
