/*
 * Ant task that runs Kodo2Migrator over the task's files with the task's JDBC configuration and a
 * fresh JDBCSimpleConfiguration, sending output to a named file or to standard output.
 */
package kodo.jdbc.ant;

import com.belridex.ant.TaskBase;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.migration.kodo2.Kodo2Migrator;
import kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration;

public class Kodo2MigratorTask
    extends TaskBase
{
    protected String file = null;

    public void setFile (String file)
    {
        this.file = file;
    }

    protected Configuration newConfiguration ()
    {
        return new JDBCConfigurationImpl ();
    }

    protected void executeOn (String[] files)
        throws IOException
    {
        ClassLoader loader = getClassLoader ();

        Writer out = null;

        // The literal "stdout" selects System.out, and any other name is resolved through
        // Configurations.getFile with the task's class loader; with no file set, out stays null
        // and is passed to the migrator as is.
        if ("stdout".equals (file))
            out = new PrintWriter (System.out);
        else if (file != null)
            out = new FileWriter (Configurations.getFile (file, loader));

        try
        {
            Kodo2Migrator.run ((JDBCConfiguration) conf,
                new JDBCSimpleConfiguration (), files, out, loader);
        }
        finally
        {
            // Only a writer this task opened on a file is closed, so System.out is left open.
            if (out instanceof FileWriter)
                out.close ();
        }
    }
}
