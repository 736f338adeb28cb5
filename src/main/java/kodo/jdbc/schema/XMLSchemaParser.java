/*
 * Builds schema objects from schema XML by streaming each document through a SAX handler that
 * turns every element into an addition to the current schema, table or constraint. Each parse call
 * feeds one document to a fresh Handler, which remembers the element it is inside, so elements
 * must nest as schema, then table, then the columns before the pk, index and fk elements that name
 * them. Foreign keys are recorded during the parse and resolved only after the document ends,
 * against every table in the shared group, including tables added by earlier documents.
 */
package kodo.jdbc.schema;

import com.belridex.meta.MetaDataParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;
import serp.xml.XMLFactory;

/**
 * Reads the schema XML that {@link XMLSchemaSerializer} writes into a
 * schema group, without validating. Foreign keys are joined at the end of
 * each document, so they may name tables that come later.
 */
public class XMLSchemaParser
    implements MetaDataParser
{
    private static final Localizer _loc = Localizer.forPackage
        (XMLSchemaParser.class);
    /**
     * Delete action names in numeric order: a name at index i becomes action i + 1, so "cascade"
     * at index 2 gives action 3, which lines up with the serializer's table that starts with a
     * null entry.
     */
    private static final String[] ACTIONS = new String[]{
        "none", "restrict", "cascade", "null", "default",
    };

    private final JDBCConfiguration _conf;
    /**
     * Every parse adds to this group until it is replaced, so several documents can fill one
     * group.
     */
    private SchemaGroup _group = null;
    /**
     * Set only while parse(File) runs, so tables read from a plain Reader get a null source file.
     */
    private File _file = null;

    public XMLSchemaParser (JDBCConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * The group filled; a new one by default.
     */
    public SchemaGroup getSchemaGroup ()
    {
        // Made lazily so that a caller who sets its own group first never creates one that goes
        // unused.
        if (_group == null)
            _group = new SchemaGroup ();
        return _group;
    }

    public void setSchemaGroup (SchemaGroup group)
    {
        _group = group;
    }

    /**
     * Parse the given file; its tables take it as their source file.
     */
    public void parse (File file)
        throws IOException
    {
        // The stream is opened before _file is set, so a missing file throws without touching
        // parser state.
        Reader in = new InputStreamReader (new FileInputStream (file),
            "UTF-8");
        _file = file;
        try
        {
            parse (in, file.getPath ());
        }
        finally
        {
            // Cleared even when parsing fails, so a later Reader parse does not inherit this file
            // as its source.
            _file = null;
            in.close ();
        }
    }

    public void parse (Reader in, String sourceName)
        throws IOException
    {
        Handler handler = new Handler ();
        try
        {
            // A new parser and handler on each call; the handler matches elements by their
            // qualified names.
            XMLFactory.getSAXParser (false, false).parse
                (new InputSource (in), handler);
        }
        catch (SAXException se)
        {
            // SAX errors, including the missing-column errors the handler raises itself, surface
            // as an IOException that names the source and keeps the SAX error as its cause.
            IOException ioe = new IOException (_loc.get ("bad-schema-xml",
                sourceName, se.getMessage ()));
            ioe.initCause (se);
            throw ioe;
        }
        // Runs only after a complete parse, so foreign keys may name tables that are defined later
        // in the same document; a failed parse throws before this point and leaves its recorded
        // keys unjoined.
        handler.joinForeignKeys ();
    }

    /**
     * Builds the schema components of one document.
     */
    private class Handler
        extends DefaultHandler
    {
        /**
         * One entry per fk element: the key, the target table name, and a list of pending joins,
         * each a pair of local Column and primary key column name.
         */
        private final List _fks = new ArrayList ();
        private Schema _schema = null;
        private Table _table = null;
        private Constraint _cons = null;
        /**
         * The entry of the fk element being read; the join elements that follow add to its list.
         */
        private Object[] _fk = null;

        public void startElement (String uri, String local, String qName,
            Attributes attrs)
            throws SAXException
        {
            // The name attribute is read up front for every element; elements without one get
            // null.
            String name = attrs.getValue ("name");
            if ("schema".equals (qName))
                _schema = getSchemaGroup ().addSchema (name);
            else if ("table".equals (qName))
            {
                // Column, pk, index and fk elements all use the table set here, so they rely on an
                // enclosing table element having been read.
                _table = _schema.addTable (name);
                // _file is null unless parse(File) is running.
                _table.setSourceFile (_file);
            }
            else if ("column".equals (qName))
                column (_table.addColumn (name), attrs);
            else if ("pk".equals (qName))
                _cons = _table.addPrimaryKey (name);
            else if ("index".equals (qName))
            {
                Index idx = _table.addIndex (name);
                // Only the exact value "true" makes the index unique; absent or other values give
                // false.
                idx.setUnique ("true".equals (attrs.getValue ("unique")));
                _cons = idx;
            }
            else if ("on".equals (qName))
                on (column (attrs.getValue ("column")));
            else if ("fk".equals (qName))
            {
                ForeignKey fk = _table.addForeignKey (name);
                String action = attrs.getValue ("delete-action");
                // Unknown or missing action names match nothing and leave the key's own default
                // action.
                for (int i = 0; i < ACTIONS.length; i++)
                    if (ACTIONS[i].equals (action))
                        fk.setDeleteAction (i + 1);
                fk.setDeferred ("true".equals (attrs.getValue ("deferred")));
                // The target is kept by name because that table may not exist yet; joinForeignKeys
                // resolves it.
                _fk = new Object[]{ fk, attrs.getValue ("to-table"),
                    new ArrayList () };
                _fks.add (_fk);
            }
            else if ("join".equals (qName))
                ((List) _fk[2]).add (new Object[]{
                    column (attrs.getValue ("column")),
                    attrs.getValue ("pk-column") });
        }

        /**
         * Looks a column up in the current table by name, so on and join elements must follow the
         * column elements they name or a SAXException aborts the parse.
         */
        private Column column (String name)
            throws SAXException
        {
            Column col = _table.getColumn (name);
            if (col == null)
                throw new SAXException (_loc.get ("no-schema-column", name,
                    _table));
            return col;
        }

        private void column (Column col, Attributes attrs)
        {
            col.setType (Schemas.getJDBCType (attrs.getValue ("type")));
            col.setTypeName (attrs.getValue ("type-name"));
            // Size and decimal digits are set only when present; the serializer leaves them out
            // when zero or less, so such columns keep whatever Column starts with.
            if (attrs.getValue ("size") != null)
                col.setSize (Integer.parseInt (attrs.getValue ("size")));
            if (attrs.getValue ("decimal-digits") != null)
                col.setDecimalDigits (Integer.parseInt
                    (attrs.getValue ("decimal-digits")));
            col.setNotNull ("true".equals (attrs.getValue ("not-null")));
            col.setAutoIncrement ("true".equals
                (attrs.getValue ("auto-increment")));
            col.setDefault (attrs.getValue ("default"));
        }

        private void on (Column col)
        {
            // _cons is the pk or index element opened last; each on element adds its column to it.
            if (_cons instanceof PrimaryKey)
                ((PrimaryKey) _cons).addColumn (col);
            else
            {
                // An index takes a whole array, so the column is appended by copying: columns [A]
                // plus B become [A, B].
                Index idx = (Index) _cons;
                Column[] cols = idx.getColumns ();
                Column[] added = new Column[cols.length + 1];
                System.arraycopy (cols, 0, added, 0, cols.length);
                added[cols.length] = col;
                idx.setColumns (added);
            }
        }

        /**
         * Join the foreign keys read to their tables; keys to a table not
         * in the group are dropped.
         */
        void joinForeignKeys ()
            throws IOException
        {
            for (int i = 0; i < _fks.size (); i++)
            {
                Object[] fk = (Object[]) _fks.get (i);
                ForeignKey key = (ForeignKey) fk[0];
                // Searched across the whole group, so the target may come from this document or an
                // earlier one.
                Table to = getSchemaGroup ().findTable ((String) fk[1]);
                if (to == null)
                {
                    // A key whose target table is absent is removed from its table rather than
                    // left without joins.
                    key.getTable ().removeForeignKey (key);
                    continue;
                }
                List joins = (List) fk[2];
                for (int j = 0; j < joins.size (); j++)
                {
                    Object[] join = (Object[]) joins.get (j);
                    // Unlike a missing table, a missing primary key column fails the whole parse.
                    Column pk = to.getColumn ((String) join[1]);
                    if (pk == null)
                        throw new IOException (_loc.get ("no-schema-column",
                            join[1], to));
                    key.join ((Column) join[0], pk);
                }
            }
        }
    }
}
