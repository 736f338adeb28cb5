/*
 * Sets up the SQL dictionary for its platform by turning off deferred constraints, using strings
 * for CLOBs and getBytes for BLOBs, and using traditional implicit join syntax.
 */
package kodo.jdbc.sql;

/**
 * Dictionary for Borland JDataStore.
 *
 * @nojavadoc
 */
public class JDataStoreDictionary
    extends DBDictionary {

    public JDataStoreDictionary() {
        setPlatform("Borland JDataStore");
        setSupportsDeferredConstraints(false);
        setUseStringsForClobs(true);
        setUseGetBytesForBlobs(true);
        setJoinSyntaxConstant(Join.SYNTAX_TRADITIONAL);
        setBlobTypeName("VARBINARY");
        setClobTypeName("VARCHAR");
    }
}
