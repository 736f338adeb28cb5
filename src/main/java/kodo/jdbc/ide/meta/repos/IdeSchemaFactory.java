package kodo.jdbc.ide.meta.repos;

import com.belridex.ide.IdeException;

import java.io.File;
import java.io.IOException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.schema.EventSchemaGroup;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.XMLSchemaParser;
import kodo.jdbc.schema.XMLSchemaSerializer;

import serp.util.Localizer;

/**
 * Schema factory for the workbench's virtual schema: an
 * {@link EventSchemaGroup} kept in a <code>.schema</code> file.
 */
public class IdeSchemaFactory
    implements SchemaFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (IdeSchemaFactory.class);

    /**
     * Label of the menu that mirrors the schema explorer's actions.
     */
    public static final String SCHEMA_MENU = _loc.get ("schema-menu");

    private final JDBCConfiguration _conf;
    private final File _file;

    public IdeSchemaFactory (JDBCConfiguration conf, File file)
    {
        _conf = conf;
        _file = file;
    }

    /**
     * The stored schema; an empty group when the file does not exist yet.
     */
    public SchemaGroup readSchema ()
    {
        XMLSchemaParser parser = new XMLSchemaParser (_conf);
        // Parsing into an EventSchemaGroup means the returned group is always of that type, even
        // when no file exists yet.
        parser.setSchemaGroup (new EventSchemaGroup ());
        try
        {
            // A missing file is not an error; the result is then an empty group.
            if (_file.exists ())
                parser.parse (_file);
        }
        catch (IOException ioe)
        {
            // Read failures become unchecked IdeExceptions that name the file.
            throw new IdeException (_loc.get ("schema-read", _file), ioe);
        }
        return parser.getSchemaGroup ();
    }

    public void storeSchema (SchemaGroup group)
    {
        XMLSchemaSerializer ser = new XMLSchemaSerializer (_conf);
        ser.addTables (group);
        try
        {
            ser.serialize (_file, false, true);
        }
        catch (IOException ioe)
        {
            // Write failures become unchecked IdeExceptions that name the file.
            throw new IdeException (_loc.get ("schema-write", _file), ioe);
        }
    }
}
