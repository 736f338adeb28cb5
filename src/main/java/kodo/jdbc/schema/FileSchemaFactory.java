/*
 * Keeps the schema in an XML file, reading it with XMLSchemaParser and writing it with
 * XMLSchemaSerializer, both built from the configuration. Every read and store resolves the file
 * name again, so a name set with setFileName applies from the next call.
 */
package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.File;
import java.io.IOException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.util.FatalDataStoreException;

/**
 * A schema factory that keeps the schema in an XML file, by default
 * <code>package.schema</code> (a path, or a resource found in a directory).
 * No file reads as an empty schema.
 */
public class FileSchemaFactory
    implements SchemaFactory, Configurable
{
    private JDBCConfiguration _conf = null;
    private String _fileName = "package.schema";

    public String getFileName ()
    {
        return _fileName;
    }

    public void setFileName (String fileName)
    {
        _fileName = fileName;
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

    public SchemaGroup readSchema ()
    {
        File file = Configurations.getFile (_fileName, null);
        XMLSchemaParser parser = new XMLSchemaParser (_conf);
        try
        {
            // A missing file is not parsed, and the parser's group is returned without any tables
            // read.
            if (file.exists ())
                parser.parse (file);
        }
        catch (IOException ioe)
        {
            // I/O errors become unchecked FatalDataStoreException errors, keeping the original as
            // the cause.
            throw new FatalDataStoreException (ioe.getMessage (), ioe);
        }
        return parser.getSchemaGroup ();
    }

    public void storeSchema (SchemaGroup schema)
    {
        XMLSchemaSerializer ser = new XMLSchemaSerializer (_conf);
        // All tables of the given group are written, replacing the file at the resolved path.
        ser.addTables (schema);
        try
        {
            ser.serialize (Configurations.getFile (_fileName, null), false,
                true);
        }
        catch (IOException ioe)
        {
            throw new FatalDataStoreException (ioe.getMessage (), ioe);
        }
    }
}
