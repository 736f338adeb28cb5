/*
 * Turns a set of tables into schema XML text, either as one document for all tables or as one file
 * per table source file. Tables are collected in insertion order by addTables; each write then
 * groups them by schema name and builds the whole document in a StringBuffer before writing it in
 * one call. Attribute values pass through attr, which drops nulls and escapes the characters that
 * would end a quoted attribute. Delete actions go through a lookup table that lines up with the
 * one the parser reads.
 */
package kodo.jdbc.schema;

import com.belridex.meta.MetaDataSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;

import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Writes tables as schema XML: <code>&lt;schemas&gt;&lt;schema name&gt;
 * &lt;table name&gt;</code> holding <code>column</code>, <code>pk</code>,
 * <code>index</code> and <code>fk</code> elements, which
 * {@link XMLSchemaParser} reads back.
 */
public class XMLSchemaSerializer
    implements SchemaSerializer, MetaDataSerializer
{
    private static final Localizer _loc = Localizer.forPackage
        (XMLSchemaSerializer.class);
    /**
     * Indexed by the key's delete action number: action 3 writes "cascade", and action 0 maps to
     * null, so attr leaves the attribute out.
     */
    private static final String[] ACTIONS = new String[]{
        null, "none", "restrict", "cascade", "null", "default",
    };

    private final JDBCConfiguration _conf;
    /**
     * Insertion ordered and free of duplicates, so adding a group twice writes each table once, in
     * first-added order.
     */
    private final Collection _tables = new LinkedHashSet ();

    public XMLSchemaSerializer (JDBCConfiguration conf)
    {
        _conf = conf;
    }

    public void addTables (SchemaGroup group)
    {
        if (group == null)
            return;
        // Each table of the group is added; tables already present keep their place.
        Table[] tables = SchemaTool.tables (group);
        for (int i = 0; i < tables.length; i++)
            _tables.add (tables[i]);
    }

    public void clear ()
    {
        _tables.clear ();
    }

    /**
     * Write each table to its source file, the tables of one file
     * together. Tables without a source file are skipped with a warning.
     */
    public void serialize ()
        throws IOException
    {
        // Tables grouped by source file; the order of files is unspecified, but within a file
        // tables keep the order they were added.
        Map files = new HashMap ();
        Table table;
        for (Iterator itr = _tables.iterator (); itr.hasNext ();)
        {
            table = (Table) itr.next ();
            if (table.getSourceFile () == null)
            {
                // A table with no source file, such as one parsed from a Reader, has nowhere to
                // go, so it is logged and left out.
                Log log = _conf.getLog ("kodo.jdbc.Schema");
                if (log.isWarnEnabled ())
                    log.warn (_loc.get ("no-schema-source", table));
                continue;
            }
            List list = (List) files.get (table.getSourceFile ());
            if (list == null)
                files.put (table.getSourceFile (), list = new ArrayList ());
            list.add (table);
        }
        Map.Entry entry;
        for (Iterator itr = files.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            // Each source file is overwritten without a backup.
            write ((File) entry.getKey (), (Collection) entry.getValue (),
                false);
        }
    }

    /**
     * Write all tables to <code>out</code> as one document.
     *
     * @param flush whether to flush <code>out</code> after
     */
    public void serialize (Writer out, boolean flush)
        throws IOException
    {
        // out is not closed here, and is flushed only when asked.
        write (_tables, out);
        if (flush)
            out.flush ();
    }

    /**
     * Write all tables to <code>file</code>, making its directory.
     *
     * @param backup whether to back up an existing file first
     * @param flush unused: the file is always closed
     */
    public void serialize (File file, boolean backup, boolean flush)
        throws IOException
    {
        write (file, _tables, backup);
    }

    private void write (File file, Collection tables, boolean backup)
        throws IOException
    {
        // The backup is taken before the file is reopened for writing, which truncates it.
        if (backup && file.exists ())
            Files.backup (file);
        // Made absolute first so that a relative name with no directory part still yields a parent
        // directory.
        File dir = file.getAbsoluteFile ().getParentFile ();
        if (dir != null)
            dir.mkdirs ();
        Writer out = new OutputStreamWriter (new FileOutputStream (file),
            "UTF-8");
        try
        {
            write (tables, out);
        }
        finally
        {
            out.close ();
        }
    }

    private void write (Collection tables, Writer out)
        throws IOException
    {
        // Linked map keeps schemas in the order their first table appears; tables with the same
        // schema name are grouped even when added apart.
        Map schemas = new LinkedHashMap ();
        Table table;
        for (Iterator itr = tables.iterator (); itr.hasNext ();)
        {
            table = (Table) itr.next ();
            String name = table.getSchema ().getName ();
            List list = (List) schemas.get (name);
            if (list == null)
                schemas.put (name, list = new ArrayList ());
            list.add (table);
        }

        // The document is built fully in memory and written in one call, so a failure while
        // building writes nothing to out.
        StringBuffer buf = new StringBuffer ();
        buf.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<schemas>\n");
        Map.Entry entry;
        for (Iterator itr = schemas.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            buf.append ("    <schema");
            attr (buf, "name", (String) entry.getKey ());
            buf.append (">\n");
            for (Iterator tabs = ((List) entry.getValue ()).iterator ();
                tabs.hasNext ();)
                writeTable ((Table) tabs.next (), buf);
            buf.append ("    </schema>\n");
        }
        buf.append ("</schemas>\n");
        out.write (buf.toString ());
    }

    private static void writeTable (Table table, StringBuffer buf)
    {
        buf.append ("        <table");
        attr (buf, "name", table.getName ());
        buf.append (">\n");
        Column[] cols = table.getColumns ();
        for (int i = 0; i < cols.length; i++)
        {
            buf.append ("            <column");
            attr (buf, "name", cols[i].getName ());
            attr (buf, "type", Schemas.getJDBCName (cols[i].getType ()));
            attr (buf, "type-name", cols[i].getTypeName ());
            // Zero or negative sizes and digit counts are left out, and the parser then sets
            // nothing for them.
            if (cols[i].getSize () > 0)
                attr (buf, "size", String.valueOf (cols[i].getSize ()));
            if (cols[i].getDecimalDigits () > 0)
                attr (buf, "decimal-digits",
                    String.valueOf (cols[i].getDecimalDigits ()));
            if (cols[i].isNotNull ())
                attr (buf, "not-null", "true");
            if (cols[i].isAutoIncrement ())
                attr (buf, "auto-increment", "true");
            // A null default leaves the attribute out.
            attr (buf, "default", cols[i].getDefault ());
            buf.append ("/>\n");
        }

        PrimaryKey pk = table.getPrimaryKey ();
        // Logical primary keys are not written, so parsing the file back yields no primary key for
        // them.
        if (pk != null && !pk.isLogical ())
            writeColumns ("pk", pk.getName (), null, pk.getColumns (), buf);
        Index[] idxs = table.getIndexes ();
        for (int i = 0; i < idxs.length; i++)
            writeColumns ("index", idxs[i].getName (), idxs[i].isUnique ()
                ? "true" : null, idxs[i].getColumns (), buf);

        ForeignKey[] fks = table.getForeignKeys ();
        for (int i = 0; i < fks.length; i++)
        {
            // A key with no primary key table has nothing to name in to-table and is skipped.
            if (fks[i].getPrimaryKeyTable () == null)
                continue;
            buf.append ("            <fk");
            attr (buf, "name", fks[i].getName ());
            attr (buf, "delete-action", ACTIONS[fks[i].getDeleteAction ()]);
            // The full name is written so the parser's group-wide lookup can find the table.
            attr (buf, "to-table", fks[i].getPrimaryKeyTable ().
                getFullName ());
            if (fks[i].isDeferred ())
                attr (buf, "deferred", "true");
            buf.append (">\n");
            Column[] locals = fks[i].getColumns ();
            Column[] pks = fks[i].getPrimaryKeyColumns ();
            // Local and primary key columns are paired by position, giving one join element per
            // local column.
            for (int j = 0; j < locals.length; j++)
            {
                buf.append ("                <join");
                attr (buf, "column", locals[j].getName ());
                attr (buf, "pk-column", pks[j].getName ());
                buf.append ("/>\n");
            }
            buf.append ("            </fk>\n");
        }
        buf.append ("        </table>\n");
    }

    /**
     * Writes a pk or index element with one on child per column, in column order.
     */
    private static void writeColumns (String elem, String name,
        String unique, Column[] cols, StringBuffer buf)
    {
        buf.append ("            <").append (elem);
        attr (buf, "name", name);
        attr (buf, "unique", unique);
        buf.append (">\n");
        for (int i = 0; i < cols.length; i++)
        {
            buf.append ("                <on");
            attr (buf, "column", cols[i].getName ());
            buf.append ("/>\n");
        }
        buf.append ("            </").append (elem).append (">\n");
    }

    /**
     * Append the attribute, unless its value is null.
     */
    private static void attr (StringBuffer buf, String name, String val)
    {
        if (val == null)
            return;
        // Only &, < and the double quote are escaped, the characters XML forbids raw in a
        // double-quoted attribute: a<b"c is written as a&lt;b&quot;c.
        buf.append (' ').append (name).append ("=\"");
        for (int i = 0; i < val.length (); i++)
        {
            char c = val.charAt (i);
            switch (c)
            {
                case '&':
                    buf.append ("&amp;");
                    break;
                case '<':
                    buf.append ("&lt;");
                    break;
                case '"':
                    buf.append ("&quot;");
                    break;
                default:
                    buf.append (c);
            }
        }
        buf.append ('"');
    }
}
