/*
 * Ant task that runs SchemaGenerator with the task's JDBC configuration and writes the result to a
 * named file or to standard output. It passes four boolean switches, set through its setters, for
 * primary keys, foreign keys, indexes and Kodo tables.
 */
package kodo.jdbc.ant;

import com.belridex.ant.TaskBase;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.SchemaGenerator;

public class SchemaGeneratorTask
    extends TaskBase
{
    /**
     * By default keys and indexes are on and Kodo tables are off, while an unset file means
     * standard output.
     */
    protected String  file       = null;
    protected boolean pks        = true;
    protected boolean fks        = true;
    protected boolean indexes    = true;
    protected boolean kodoTables = false;

    public void setFile (String file)
    {
        this.file = file;
    }

    public void setPrimaryKeys (boolean pks)
    {
        this.pks = pks;
    }

    public void setForeignKeys (boolean fks)
    {
        this.fks = fks;
    }

    public void setIndexes (boolean idxs)
    {
        this.indexes = idxs;
    }

    public void setKodoTables (boolean kodoTables)
    {
        this.kodoTables = kodoTables;
    }

    protected Configuration newConfiguration ()
    {
        return new JDBCConfigurationImpl ();
    }

    protected void assertValidConfiguration ()
    {
        // the configuration is not validated for this task
    }

    protected void executeOn (String[] files)
        throws Exception
    {
        ClassLoader loader = getClassLoader ();

        Writer out = null;

        // An unset file and the literal "stdout" both wrap System.out; any other name is resolved
        // through Configurations.getFile with the task's class loader.
        if (file == null || "stdout".equals (file))
            out = new PrintWriter (System.out);
        else
            out = new FileWriter (Configurations.getFile (file, loader));

        // The switches are passed in the order pks, indexes, fks, kodoTables, which differs from
        // the order the fields are declared in.
        SchemaGenerator.run ((JDBCConfiguration) conf, pks, indexes, fks,
            kodoTables, out);
    }
}
