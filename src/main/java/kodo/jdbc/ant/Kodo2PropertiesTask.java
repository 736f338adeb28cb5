/*
 * Ant task that runs Kodo2Properties over the task's files with the task's JDBC configuration,
 * writing its output to a named file or to standard output.
 */
package kodo.jdbc.ant;

import com.belridex.ant.TaskBase;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.FileOutputStream;
import java.io.OutputStream;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.migration.kodo2.Kodo2Properties;

public class Kodo2PropertiesTask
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
        throws Exception
    {
        ClassLoader loader = getClassLoader ();

        OutputStream out;

        // An unset file and the literal "stdout" both write to System.out; any other name is
        // resolved through Configurations.getFile with the task's class loader.
        if (file == null || "stdout".equals(file))
            out = System.out;
        else
            out = new FileOutputStream (Configurations.getFile (file, loader));

        try
        {
            Kodo2Properties.run ((JDBCConfiguration) conf, files, out, loader);
        }
        finally
        {
            // System.out is never closed here; only a stream this task opened on a file is.
            if (out != System.out)
                out.close ();
        }
    }
}
