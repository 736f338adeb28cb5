/*
 * Sets up the base dictionary for MySQL through setters in the constructor and overrides the
 * create and drop statements. The storage engine kept in _tableType is read by getCreateTableSQL,
 * which appends it to the CREATE TABLE statement. The drop methods build MySQL's own DROP INDEX
 * ... ON and ALTER TABLE ... DROP forms.
 */
package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Table;

/**
 * Dictionary for MySQL and MariaDB: transactional tables of the
 * {@link #getTableType} engine, AUTO_INCREMENT columns read back with
 * <code>LAST_INSERT_ID()</code>, and MySQL's forms of the drop statements.
 */
public class MySQLDictionary
    extends DBDictionary
{
    /**
     * This is changed through setTableType; null or an empty string leaves the ENGINE clause off.
     */
    private String _tableType = "InnoDB";

    public MySQLDictionary ()
    {
        setPlatform ("MySQL");
        setSupportsSelectForUpdate (Boolean.TRUE);
        setAutoIncrementClause ("AUTO_INCREMENT");
        setLastGeneratedKeyQuery ("SELECT LAST_INSERT_ID()");
        setSupportsDeferredConstraints (false);
        setValidationSQL ("SELECT NOW()");
        setSystemSchemas ("INFORMATION_SCHEMA,MYSQL,PERFORMANCE_SCHEMA,SYS");
        setBitTypeName ("BIT");
        setTinyintTypeName ("TINYINT");
        setRealTypeName ("FLOAT");
        setDoubleTypeName ("DOUBLE");
        setBlobTypeName ("LONGBLOB");
        setLongVarbinaryTypeName ("LONGBLOB");
        setClobTypeName ("LONGTEXT");
        setLongVarcharTypeName ("LONGTEXT");
        setVarcharTypeName ("VARCHAR{0}");
        // TIMESTAMP columns update themselves and end in 2038
        setTimestampTypeName ("DATETIME(3)");
        setSupportsLockingWithDistinctClause (false);
    }

    /**
     * The storage engine of created tables; InnoDB by default, since only
     * transactional engines keep foreign keys and rollbacks.
     */
    public String getTableType ()
    {
        return _tableType;
    }

    public void setTableType (String type)
    {
        _tableType = type;
    }

    public String[] getCreateTableSQL (Table table)
    {
        String[] sql = super.getCreateTableSQL (table);
        // Only the first statement gets the clause, so the base must return at least one statement
        // with the CREATE TABLE first. With InnoDB, CREATE TABLE T (...) becomes CREATE TABLE T
        // (...) ENGINE=InnoDB.
        if (_tableType != null && _tableType.length () > 0)
            sql[0] = sql[0] + " ENGINE=" + _tableType;
        return sql;
    }

    public String[] getDropIndexSQL (Index index)
    {
        return new String[]{ "DROP INDEX " + index.getName () + " ON "
            + getFullName (index.getTable ()) };
    }

    public String[] getDropPrimaryKeySQL (PrimaryKey pk)
    {
        // A table has at most one primary key, so the key's name is not needed.
        return new String[]{ "ALTER TABLE " + getFullName (pk.getTable ())
            + " DROP PRIMARY KEY" };
    }

    public String[] getDropForeignKeySQL (ForeignKey fk)
    {
        // An unnamed foreign key cannot be named in DROP FOREIGN KEY, so no statements are
        // returned for it.
        if (fk.getName () == null)
            return new String[0];
        return new String[]{ "ALTER TABLE " + getFullName (fk.getTable ())
            + " DROP FOREIGN KEY " + fk.getName () };
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // This is a whole-string match: VARCHAR{0}, CHAR(2), VARBINARY(8) and the NUMERIC and
        // DECIMAL forms take a size, while LONGBLOB and LONGTEXT do not.
        return type.toUpperCase ().matches ("(VAR)?(CHAR|BINARY).*|NUMERIC.*"
            + "|DECIMAL.*");
    }
}
