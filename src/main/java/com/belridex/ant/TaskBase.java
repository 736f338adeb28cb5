package com.belridex.ant;

import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DynamicAttributeNS;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Base of the Ant tasks that run a tool over the files of nested
 * <code>fileset</code>s. Every attribute the task does not know is a
 * configuration property, as on the tool's command line (for example
 * <code>properties="kodo.properties"</code>); a nested <code>classpath</code>
 * gives the loader of the user's classes.
 */
public abstract class TaskBase
    extends Task
    implements DynamicAttributeNS
{
    private static final Localizer _loc = Localizer.forPackage (TaskBase.class);

    /**
     * The configuration of the current run.
     */
    protected Configuration conf = null;

    private final List _filesets = new ArrayList ();
    private final Options _opts = new Options ();
    private Path _classpath = null;
    private ClassLoader _loader = null;

    public void addFileset (FileSet set)
    {
        _filesets.add (set);
    }

    public Path createClasspath ()
    {
        // Every nested classpath adds a sub-path to one shared path, so several classpath elements
        // join into one loader path.
        if (_classpath == null)
            _classpath = new Path (getProject ());
        return _classpath.createPath ();
    }

    public void setDynamicAttribute (String uri, String name, String qName,
        String value)
    {
        _opts.setProperty (name, value);
    }

    /**
     * Make the configuration from the attributes, refusing any that set
     * nothing, check the set-up and run the tool on the files; the
     * configuration is closed afterwards.
     */
    public void execute ()
    {
        conf = newConfiguration ();
        try
        {
            Options opts = (Options) _opts.clone ();
            Configurations.populateConfiguration (conf, opts);
            // populateConfiguration takes out each option it uses. Any option left over matched
            // neither the properties option nor a value's key or short name, so that attribute
            // would set nothing.
            if (!opts.isEmpty ())
                throw new BuildException (_loc.get ("bad-attrs", opts.keySet ()),
                    getLocation ());
            assertValidConfiguration ();
            executeOn (getFiles ());
        }
        catch (BuildException be)
        {
            // Build exceptions pass through as they are and keep their own message and location.
            // Any other failure is wrapped with this task's location.
            throw be;
        }
        catch (Exception e)
        {
            throw new BuildException (e, getLocation ());
        }
        finally
        {
            // Runs on success and failure alike, so the logs the run cached are dropped either
            // way.
            conf.close ();
        }
    }

    /**
     * A new configuration for a run.
     */
    protected abstract Configuration newConfiguration ();

    /**
     * Run the tool on the absolute paths of the files of the filesets.
     */
    protected abstract void executeOn (String[] files)
        throws Exception;

    /**
     * Check the set-up before a run: by default, that files were given.
     */
    protected void assertValidConfiguration ()
    {
        if (_filesets.isEmpty ())
            throw new BuildException (_loc.get ("no-filesets"), getLocation ());
    }

    /**
     * The loader of the nested classpath, or else of the task.
     */
    protected ClassLoader getClassLoader ()
    {
        // Made on the first call and kept for later calls on the same task.
        if (_loader == null)
            _loader = (_classpath == null) ? getClass ().getClassLoader ()
                : getProject ().createClassLoader (getClass ().getClassLoader (),
                _classpath);
        return _loader;
    }

    private String[] getFiles ()
    {
        List files = new ArrayList ();
        for (Iterator i = _filesets.iterator (); i.hasNext ();)
        {
            FileSet set = (FileSet) i.next ();
            File dir = set.getDir (getProject ());
            // Included names are relative to the fileset's directory, so each is joined to that
            // directory before it is made absolute.
            String[] names = set.getDirectoryScanner (getProject ())
                .getIncludedFiles ();
            for (int j = 0; j < names.length; j++)
                files.add (new File (dir, names[j]).getAbsolutePath ());
        }
        return (String[]) files.toArray (new String[files.size ()]);
    }
}
