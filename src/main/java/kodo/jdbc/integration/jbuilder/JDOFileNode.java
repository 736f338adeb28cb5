package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.build.CopiedResource;
import com.borland.jbuilder.jot.JotClass;
import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.jot.JotSourceFile;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.node.XMLFileNode;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;
import serp.util.Strings;

public class JDOFileNode
    extends XMLFileNode
    implements CopiedResource
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOFileNode.class);

    public JDOFileNode (Project project, Node parent, Url url)
        throws DuplicateNodeException
    {
        super (project, parent, url);
    }

    public Icon getDisplayIcon()
    {
        return KodoTools.JDO_ICON;
    }

    /**
     * Writes default metadata for every class of the given Java files into this node's file. Each
     * class is loaded and initialized through the IDE class loader, and any load failure is
     * rethrown as an IOException.
     */
    public void writeDefault( JavaFileNode[] files )
        throws IOException
    {
        // generate metadatas for classes and set as the default values in the
        // xml repository
        JDOConfiguration conf =
            ConfigurationPage.getConfiguration ();

        // generate the metadata
        JDOMetaDataGenerator gen = new JDOMetaDataGenerator (conf);
        JDOMetaDataRepository repos = 
            new JDOMetaDataRepositoryImpl (conf);
        // The same validation level, VALIDATE_NONE, is used wherever this integration parses or
        // generates metadata.
        repos.setValidate (ClassMetaData.VALIDATE_NONE);
        gen.setUseImplHelper (false);
        gen.setAssumePCSuperclass (false);

        JBClassLoader loader = new JBClassLoader ();
        // need to get each of the classes as a reference
        for (int i = 0; i < files.length; i++)
        {
            Class type;
            try
            {
                // getClassName returns null for a source file declaring no class, which makes this
                // load fail and aborts the whole write.
                type = Class.forName (getClassName (files[i]), true, loader);
            }
            catch (Exception e)
            {
                throw new IOException (e.toString ());
            }
            ClassMetaData meta = gen.generateMetaData (type);
            // Ties each metadata to this file so the serializer writes it here.
            meta.setSourceFile (this.getUrl ().getFileObject ());
            meta.setValidate (ClassMetaData.VALIDATE_NONE);
            repos.addMetaData (meta);
        }
        
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer (conf);
        ser.addMetaDatas (repos);
        ser.serialize ();
    }

    private void touchJavaFile()
        throws IOException
    {
    }
    
    // marks the java source file modified so that it gets compiled even if
    // its timestamp hasn't changed
    private static void modifyBuffer(JavaFileNode jNode)
        throws IOException
    {
        ((FileNode)jNode).getBuffer().setModified(true);
    }

    public void save ()
        throws InvalidUrlException, IOException
    {
        try
        {
            // A failure here is only logged so it can never stop the save itself.
            touchJavaFile ();
        }
        catch (Exception e)
        {
            JBLog.log (e.getMessage (), e);
        }

        super.save ();
    }

    public void saveAs (Url url)
        throws InvalidUrlException, IOException, DuplicateNodeException
    {
        try
        {
            touchJavaFile ();
        }
        catch (Exception e)
        {
            JBLog.log (e.getMessage (), e);
        }

        super.saveAs (url);
    }

    /**
     * Returns the described class of each metadata in file order. The result is empty when the
     * file describes none.
     */
    public Class[] parseClasses (ClassLoader loader)
        throws IOException
    {
        JDOMetaDataRepository repos = parse (loader);
        ClassMetaData[] metas = repos.getMetaDatas ();

        Class[] classes = new Class[metas.length];
        for (int i = 0; i < metas.length; i++)
        {
            classes[i] = metas[i].getDescribedType ();
        }

        return classes;
    }

    public JDOMetaDataRepository parse (ClassLoader loader)
        throws IOException
    {
        JDOMetaDataParser parser = new JDOMetaDataParser
            (ConfigurationPage.getConfiguration ());
        // Both loaders are set to the same one so the parser resolves persistent classes and their
        // types alike.
        parser.setPMClassLoader (loader);
        parser.setClassLoader (loader);
        parser.getRepository ().setValidate (ClassMetaData.VALIDATE_NONE);
        parser.parse (this.getUrl ().getFileObject ());
        return parser.getRepository ();
    }

    /**
     * Create a jdo file node based on the specified java file nodes, write
     * default metadata for their classes into it and save it. Throws an
     * exception if one occurs.
     */
    static JDOFileNode createNewNode(Browser browser, JavaFileNode[] files)
        throws InvalidUrlException, IOException, DuplicateNodeException, Exception
    {
        // Get the project that these files reside in
        Project project = files[0].getProject();

        // Get a URL to the JDOFile.  If the parent .java file is called foo/bar/my.java
        // the url should be foo/bar/my.jdo
        Url jdoUrl = assignUrl(files);

        JBLog.debug(10, "Creating JDO:  [" + jdoUrl + "]");

        // get the node for the url and make it part of the project
        JDOFileNode jdo = (JDOFileNode)project.getNode(jdoUrl);
        // Must come before saving so the new file becomes a persistent part of the project.
        jdo.makePersistent ();

        ProjectView view = browser.getProjectView ();
        view.showNode (jdo);
        jdo.writeDefault (files);
        jdo.save ();

        // store this as the active node in the browser and refresh the project
        browser.setActiveNode (jdo, true);
        project.fireNodeChanged (jdo);
        project.check ();
        project.refresh ();
        view.refreshTree ();
        return jdo;
    }

    /**
     * Retrieve the location to save the jdo file.
     *
     * @param files The java files the jdo file is associated with
     */
    protected static Url assignUrl(JavaFileNode[] files)
    {
        // if there is more than one java file, then assign the default JDO file
        // with package.jdo -- if they are from the same package, else system.jdo
        File dir = files[0].getUrl ().getFileObject ().getParentFile ();

        // if there is just one file, then name it <classname without
        // package>.jdo
        if (files.length == 1)
        {
            return new Url (
                new File (dir, Strings.getClassName (
                    getClassName (files[0])) + ".jdo"));
        }
        else
        {
            Set packages = new HashSet ();
            for (int i = 0; i < files.length; i++)
            {
                packages.add (Strings.getPackageName (getClassName (files[i])));
            }
            if (packages.size () == 1)
            {
                return new Url (new File (dir, "package.jdo"));
            } else
            {
                return new Url (new File (dir, "system.jdo"));
            }
        }
    }

    static JotSourceFile getSourceFile(JavaFileNode node)
    {
        Project project = Browser.getActiveBrowser().getActiveProject();
        JotPackages jpackages = ((JBProject)project).getJotPackages ();
        Url jurl = ((FileNode)node).getUrl ();
        JotSourceFile jsf = jpackages.getSourceFile (jurl);
        // Re-reads the parsed source if it changed, so the class name matches the current text.
        jpackages.checkReread (jsf);
        return jsf;
    }

    static String getClassName(JotSourceFile jsf)
    {
        jsf.getPackage ();
        JotClass[] classes = jsf.getClasses ();
        if( classes.length == 0 )
            return null;
        
        // Only the first declared class is used, even when the file declares several.
        return classes[0].getName ();
    }

    static String getClassName (JavaFileNode node)
    {
        return getClassName( getSourceFile( node ));
    }
}
