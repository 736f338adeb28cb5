/*
 * Stores the whole schema as one XML document in row ID 0. Reading selects that row and parses it.
 * Storing serializes the schema and updates the row, creating the table if the update throws, then
 * inserts the row when the update matched nothing. column builds the table model lazily, and each
 * statement runs on its own connection.
 */
package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLExceptions;

/**
 * A schema factory that keeps the schema XML in one row of the
 * <code>JDO_SCHEMA</code> table, made when first stored. No table or row
 * reads as an empty schema.
 */
public class DBSchemaFactory
    implements SchemaFactory, Configurable
{
    private JDBCConfiguration _conf = null;
    private Column _xml = null;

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

    public SchemaGroup readSchema ()
    {
        XMLSchemaParser parser = new XMLSchemaParser (_conf);
        String xml = null;
        try
        {
            // Any SQLException, not only a missing table, leaves xml null and so yields an empty
            // schema.
            xml = (String) run ("SELECT " + column () + " FROM "
                + table () + " WHERE ID = ?", null);
        }
        catch (SQLException se)
        {
            // no table yet
        }
        try
        {
            if (xml != null)
                parser.parse (new StringReader (xml), table ());
        }
        catch (IOException ioe)
        {
            throw SQLExceptions.getFatalDataStore (ioe);
        }
        return parser.getSchemaGroup ();
    }

    public void storeSchema (SchemaGroup schema)
    {
        XMLSchemaSerializer ser = new XMLSchemaSerializer (_conf);
        ser.addTables (schema);
        StringWriter out = new StringWriter ();
        try
        {
            ser.serialize (out, true);
            String xml = out.toString ();
            Integer count;
            try
            {
                count = (Integer) run ("UPDATE " + table () + " SET "
                    + column () + " = ? WHERE ID = ?", xml);
            }
            catch (SQLException se)
            {
                // If the table cannot be created, the original error is rethrown, and the outer
                // catch wraps it as a fatal data store exception.
                if (!new SchemaTool (_conf).createTable (_xml.getTable ()))
                    throw se;
                count = Integer.valueOf (0);
            }
            // A count of zero means the row does not exist yet, so it is inserted with the same
            // XML.
            if (count.intValue () == 0)
                run ("INSERT INTO " + table () + " (" + column ()
                    + ", ID) VALUES (?, ?)", xml);
        }
        catch (Exception e)
        {
            throw SQLExceptions.getFatalDataStore (e);
        }
    }

    private String table ()
    {
        // Calling column builds the table model first, so the name is available before any
        // statement has run.
        return _conf.getDBDictionaryInstance ().getFullName
            (column ().getTable ());
    }

    /**
     * The schema column of the table model, built on first use.
     */
    private synchronized Column column ()
    {
        if (_xml != null)
            return _xml;
        DBDictionary dict = _conf.getDBDictionaryInstance ();
        // The table goes in the schema chosen for new tables from the configured list. ID is an
        // integer primary key, and SCHEMA_DEF takes the dictionary's preferred type for CLOB.
        Table table = new SchemaGroup ().addSchema (Schemas.getNewTableSchema
            (_conf.getSchemasList ())).addTable ("JDO_SCHEMA");
        Column id = table.addColumn ("ID");
        id.setType (Types.INTEGER);
        id.setNotNull (true);
        table.addPrimaryKey ().addColumn (id);
        _xml = table.addColumn ("SCHEMA_DEF");
        _xml.setType (dict.getPreferredType (Types.CLOB));
        return _xml;
    }

    /**
     * Run the statement on an auto-commit connection with the row id as its
     * last parameter, after the XML when given.
     *
     * @return the XML selected, or the update count
     */
    private Object run (String sql, String xml)
        throws SQLException
    {
        DBDictionary dict = _conf.getDBDictionaryInstance ();
        // When the preferred type stays CLOB, the XML is bound and read through the dictionary's
        // CLOB helpers; otherwise it is a plain string.
        boolean clob = column ().getType () == Types.CLOB;
        Connection conn = _conf.getDataSource2 (null).getConnection ();
        try
        {
            // Auto-commit commits each statement on its own.
            conn.setAutoCommit (true);
            PreparedStatement stmnt = conn.prepareStatement (sql);
            try
            {
                // Parameters follow the statement text: for UPDATE and INSERT the XML is parameter
                // 1 and the ID parameter 2; for SELECT the ID is parameter 1.
                int idx = 1;
                if (xml != null && clob)
                    dict.setClobString (stmnt, idx++, xml);
                else if (xml != null)
                    dict.setString (stmnt, idx++, xml);
                // The ID is always 0, so every read and write targets the same single row.
                dict.setInt (stmnt, idx, 0);
                if (sql.startsWith ("SELECT"))
                {
                    ResultSet rs = stmnt.executeQuery ();
                    if (!rs.next ())
                        return null;
                    return (clob) ? dict.getClobString (rs, 1)
                        : dict.getString (rs, 1);
                }
                // Other statements return their update count, which storeSchema tests for zero.
                return Integer.valueOf (stmnt.executeUpdate ());
            }
            finally
            {
                stmnt.close ();
            }
        }
        finally
        {
            conn.close ();
        }
    }
}
