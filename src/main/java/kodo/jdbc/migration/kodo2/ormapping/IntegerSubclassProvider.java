package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.schema.SQLTypes;

/**
 * Subclass strategy that uses integer indicator columns. Use
 * {@link #INDICATOR_VALUE} to set the indicator column to a specific
 * value for each class in your inheritance hierarchy.
 */
public class IntegerSubclassProvider
        extends SubclassProviderImpl {

    /**
     * The extension key for the integer indicator value to use
     * for persisting a specific class.
     */
    public static final String INDICATOR_VALUE =
            "subclass-indicator-value";

    protected int getIndicatorColumnSQLType() {
        // Indicator columns use SQLTypes.INTEGER and hold the values given by INDICATOR_VALUE.
        return SQLTypes.INTEGER;
    }
}
