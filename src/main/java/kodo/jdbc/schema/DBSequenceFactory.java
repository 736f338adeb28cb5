package kodo.jdbc.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.DBDictionary;

/**
 * Makes values from a table row that holds the next free value. Blocks of
 * <code>Increment</code> values are taken at a time, each in a statement
 * of its own, so other factories sharing the table never get the same
 * value. The table is made on first use when the database lacks it.
 */
public class DBSequenceFactory
    implements SequenceFactory, Configurable
{
    private JDBCConfiguration _conf = null;
    private String _tableName = "JDO_SEQUENCE";
    private String _seqColName = "SEQUENCE_VALUE";
    private String _pkColName = "ID";
    private int _inc = 50;
    private final Seq _seq = new Seq ();
    private Table _table = null;
    private Column _seqCol = null;

    public JDBCConfiguration getConfiguration ()
    {
        return _conf;
    }

    public void setConfiguration (Configuration conf)
    {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration ()
    {
    }

    public void endConfiguration ()
    {
    }

    /**
     * The sequence table, which may be qualified by a schema;
     * JDO_SEQUENCE by default.
     */
    public String getTableName ()
    {
        return _tableName;
    }

    public void setTableName (String name)
    {
        _tableName = name;
    }

    /**
     * The column of the next free value; SEQUENCE_VALUE by default.
     */
    public String getSequenceColumn ()
    {
        return _seqColName;
    }

    public void setSequenceColumn (String name)
    {
        _seqColName = name;
    }

    /**
     * The primary key column; ID by default.
     */
    public String getPrimaryKeyColumn ()
    {
        return _pkColName;
    }

    public void setPrimaryKeyColumn (String name)
    {
        _pkColName = name;
    }

    /**
     * How many values are taken at a time; 50 by default.
     */
    public int getIncrement ()
    {
        return _inc;
    }

    public void setIncrement (int inc)
    {
        _inc = inc;
    }

    public void addSchema (ClassMapping mapping, SchemaGroup group)
    {
        // A table already in the group keeps its own definition.
        if (group.findTable (_tableName) != null)
            return;

        DBDictionary dict = _conf.getDBDictionaryInstance ();
        // The name splits at the first dot: "S.T" gives schema S and table T. With no dot, dot + 1
        // is 0, so the whole name is the table in the default schema.
        int dot = _tableName.indexOf ('.');
        Schema schema = group.addSchema ((dot == -1) ? null
            : _tableName.substring (0, dot));
        Table table = schema.addTable (_tableName.substring (dot + 1));
        // The sequence column is added first; getTable relies on it being column 0.
        Column seqCol = table.addColumn (dict.getValidColumnName
            (_seqColName, table));
        seqCol.setType (dict.getPreferredType (Types.BIGINT));
        Column pkCol = addPrimaryKeyColumn (table);
        table.addPrimaryKey (dict.getValidPrimaryKeyName (table.getName (),
            table)).setColumns (new Column[]{ pkCol });
    }

    public synchronized long getNext (ClassMapping mapping, DataSource ds)
        throws SQLException
    {
        Seq seq = getSeq (mapping);
        // A new Seq has next and max both 0, so the first call allocates. Values run from next to
        // max - 1.
        if (seq.next >= seq.max)
            allocate (mapping, seq, ds);
        return seq.next++;
    }

    /**
     * The values of the given class; one for all classes by default.
     */
    protected Seq getSeq (ClassMapping mapping)
    {
        return _seq;
    }

    /**
     * Add the primary key column to the sequence table.
     */
    protected Column addPrimaryKeyColumn (Table table)
    {
        DBDictionary dict = _conf.getDBDictionaryInstance ();
        Column col = table.addColumn (dict.getValidColumnName (_pkColName,
            table));
        col.setType (dict.getPreferredType (Types.INTEGER));
        return col;
    }

    /**
     * The primary key of the given class's row; 0 by default.
     */
    protected Object getPrimaryKey (ClassMapping mapping)
    {
        return Integer.valueOf (0);
    }

    /**
     * Take the next block of values for the given class, making its row,
     * and the table, when missing.
     */
    private void allocate (ClassMapping mapping, Seq seq, DataSource ds)
        throws SQLException
    {
        Table table = getTable ();
        // The key has exactly one column, as addSchema makes it.
        Column pkCol = table.getPrimaryKey ().getColumns ()[0];
        String name = _conf.getDBDictionaryInstance ().getFullName (table);
        String select = "SELECT " + _seqCol + " FROM " + name
            + " WHERE " + pkCol + " = ?";
        String insert = "INSERT INTO " + name + " (" + pkCol + ", "
            + _seqCol + ") VALUES (?, ?)";
        String update = "UPDATE " + name + " SET " + _seqCol + " = ? WHERE "
            + pkCol + " = ? AND " + _seqCol + " = ?";
        // Every class shares row 0 unless a subclass gives each its own key.
        Object pk = getPrimaryKey (mapping);

        Connection conn = ds.getConnection ();
        try
        {
            boolean created = false;
            boolean inserted = false;
            while (true)
            {
                Long cur;
                try
                {
                    // A failing select is taken as a missing table. It is rolled back, the table
                    // is made once and the select retried. A second failure, or a table that can't
                    // be made, throws.
                    cur = (Long) run (conn, select, new Object[]{ pk }, true);
                }
                catch (SQLException se)
                {
                    if (created)
                        throw se;
                    end (conn, false);
                    created = true;
                    if (!new SchemaTool (_conf).createTable (table))
                        throw se;
                    continue;
                }

                // No row yet: insert one starting at 1 and read again. One failed insert is
                // tolerated, since another factory may have made the row; the loop then reads that
                // row.
                if (cur == null)
                {
                    try
                    {
                        run (conn, insert, new Object[]{ pk, Long.valueOf (1) },
                            false);
                        end (conn, true);
                    }
                    catch (SQLException se)
                    {
                        // another factory may have made the row first
                        end (conn, false);
                        if (inserted)
                            throw se;
                    }
                    inserted = true;
                    continue;
                }

                // Claim cur up to next, not including next: with cur 1 and increment 50, this
                // takes 1 to 50 and stores 51. An increment below 1 counts as 1.
                long next = cur.longValue () + Math.max (_inc, 1);
                Object[] params = new Object[]{ Long.valueOf (next), pk, cur };
                // Compare and set. The update matches only while the value is still cur. A count
                // other than 1 means another factory moved it first, so the transaction is ended
                // and the value read again.
                if (((Integer) run (conn, update, params, false)).intValue ()
                    == 1)
                {
                    if (!conn.getAutoCommit ())
                        conn.commit ();
                    seq.next = cur.longValue ();
                    seq.max = next;
                    return;
                }
                end (conn, true);
            }
        }
        catch (SQLException se)
        {
            // Any failure rolls back before the connection closes.
            end (conn, false);
            throw se;
        }
        finally
        {
            // Close failures are dropped so they never hide the real error.
            try
            {
                conn.close ();
            }
            catch (SQLException se)
            {
            }
        }
    }

    /**
     * The sequence table as this factory makes it.
     */
    private Table getTable ()
    {
        // Only reached under getNext's lock, so the table is built once.
        if (_table == null)
        {
            SchemaGroup group = new SchemaGroup ();
            addSchema (null, group);
            _table = group.findTable (_tableName);
            _seqCol = _table.getColumns ()[0];
        }
        return _table;
    }

    /**
     * Run the given SQL: a query gives the first column of its first row
     * as a Long (null when there is none), an update its count.
     */
    private static Object run (Connection conn, String sql, Object[] params,
        boolean query)
        throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement (sql);
        try
        {
            for (int i = 0; i < params.length; i++)
                ps.setObject (i + 1, params[i]);
            if (!query)
                return Integer.valueOf (ps.executeUpdate ());
            ResultSet rs = ps.executeQuery ();
            try
            {
                // A SQL NULL reads as 0 through getLong.
                return (rs.next ()) ? Long.valueOf (rs.getLong (1)) : null;
            }
            finally
            {
                rs.close ();
            }
        }
        finally
        {
            ps.close ();
        }
    }

    /**
     * Commit or roll back, unless the connection commits by itself.
     */
    private static void end (Connection conn, boolean commit)
    {
        try
        {
            // An auto-commit connection has nothing to end.
            if (conn.getAutoCommit ())
                return;
            if (commit)
                conn.commit ();
            else
                conn.rollback ();
        }
        catch (SQLException se)
        {
        }
    }

    /**
     * The current block of values: <code>next</code> up to, not
     * including, <code>max</code>.
     */
    protected static class Seq
    {
        public long next;
        public long max;
    }
}
