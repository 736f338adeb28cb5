/*
 * Ant task that runs JDOMetaDataTool over the task's file list. It uses the JDO configuration
 * built by newConfiguration and picks an output target from the file attribute. executeOn writes
 * to the named file, which is resolved through the task's class loader. It writes to standard
 * output when no file is set or the name is "stdout".
 */
package kodo.ant;

import com.belridex.ant.TaskBase;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.IOException;
import java.io.PrintWriter;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.meta.JDOMetaDataTool;

/**
 * Runs the JDO meta data tool on a list of files.
 *
 * @see     JDOMetaDataTool
 */
public class JDOMetaDataToolTask
    extends TaskBase
{
    protected String fileName = null;
    protected boolean verbose = false;

    public void setFile (String fileName)
    {
        this.fileName = fileName;
    }

    public void setVerbose (boolean verbose)
    {
        this.verbose = verbose;
    }

    protected Configuration newConfiguration()
    {
        return new JDOConfigurationImpl();
    }

    protected void executeOn (String [] files)
        throws IOException
    {
        // A null file name and the literal "stdout" both fall through to the System.out branch
        // below.
        if ((fileName != null) && !("stdout".equals (fileName)))
        {
            ClassLoader loader = this.getClassLoader();
            JDOMetaDataTool.run ((JDOConfiguration) conf, files, verbose,
                Configurations.getFile(fileName, loader), loader);
        }
        else
        {
            JDOMetaDataTool.run ((JDOConfiguration) conf, files, verbose,
                new PrintWriter (System.out), getClassLoader());
        }
    }
}
