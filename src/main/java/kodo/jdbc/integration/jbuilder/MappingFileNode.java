/*
 * Represents a .mapping XML file in the project, shown with the mapping icon and created as a
 * sibling of a .jdo file. createNewNode derives its URL from the .jdo name, parents it under the
 * .jdo node and makes it persistent. It then fills the file in one of two ways. writeDefault
 * parses the .jdo metadata, refreshes mappings with the MappingTool under user-chosen schema
 * options and records them. exportDefault runs the tool's "export" action with the .jdo path,
 * writing into this node's file. Finally the node is saved and the project and views are
 * refreshed.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.build.CopiedResource;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.node.XMLFileNode;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.FileMappingFactory;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;

public class MappingFileNode
    extends XMLFileNode
    implements CopiedResource {

    private JavaFileNode[] _files;

    public MappingFileNode
        (Project proj, Node parent, Url url)
        throws DuplicateNodeException {
        super(proj, parent, url);
    }

    public Icon getDisplayIcon() {
        return KodoTools.MAPPING_ICON;
    }

    /**
     * Both the tool and the parser use one configuration whose class resolver and file-based
     * mapping factory are set first, and the dialog fixes the tool's options before any refresh
     * runs.
     */
    public void writeDefault(JDOFileNode file,
        Browser browser) throws IOException {
        // use the project class resolver and a file-based mapping factory
        JDBCConfiguration conf = ConfigurationPage.
            getConfiguration();
		conf.setClassResolver(JBClassLoader.getResolver());
		FileMappingFactory factory = new FileMappingFactory();
		conf.setMappingFactory(factory);
		factory.setConfiguration(conf);

        MappingTool tool = new MappingTool(conf);

        // let the user pick the schema options for the refresh action
        MappingSchemaSelect.configureByDialog
            (browser, tool, "refresh");

        JDOMetaDataParser parser = new JDOMetaDataParser(conf);
        // Both loaders come from the configured resolver, called with null arguments.
        parser.setClassLoader(conf.getClassResolverInstance().getClassLoader((Class)null, null));
        parser.setPMClassLoader(conf.getClassResolverInstance().getClassLoader((Class)null, null));
        // The parser fills the tool's innermost repository, so the metadata found by the parse are
        // the ones the tool refreshes.
        parser.setRepository(tool.getRepository().
            getInnermostDelegate());
        parser.parse((File) ((FileNode) file).getUrl().getFileObject());
        ClassMetaData[] metas = parser.getRepository().getMetaDatas();
        // Each described type is refreshed in turn; record runs only after all refreshes, so an
        // exception from one refresh skips recording.
        for (int i = 0; i < metas.length; i++)
            tool.refresh(metas[i].getDescribedType());
        tool.record();
    }

    public void exportDefault(JDOFileNode file) throws Exception {
        JDBCConfiguration conf = ConfigurationPage.
            getConfiguration();

        // The same loader is passed to the resolver and to MappingTool.run, so both resolve
        // classes the same way.
        JBClassLoader loader = new JBClassLoader();
        conf.setClassResolver(JBClassLoader.getResolver(loader));

        // The single argument is the absolute path of the .jdo file.
        String[] args = new String[]{((FileNode) file).getUrl().getFileObject().
            getAbsolutePath()};

        // Exports mappings for the .jdo file into this node's file through the writer, closed after.
        Writer writer = new FileWriter(getUrl().getFileObject());
        try {
            MappingTool.run(conf, "export", args, writer,
                "none", false, false, false, false, false, false,
                null, loader);
        } finally {
            writer.close();
        }
    }

    static MappingFileNode createNewNode(Browser browser, JDOFileNode file,
        boolean metaDataFile)
        throws Exception {
        Project project = file.getProject();

        Url url = assignUrl(file);

        // The node is fetched by URL from the project and cast, so the project must map that URL
        // to a MappingFileNode.
        MappingFileNode mapping =
            (MappingFileNode) project.getNode(url);

        (mapping).setParent(file);

        (mapping).makePersistent();
        ProjectView view =
            (ProjectView) (browser.getProjectView());
        view.showNode((Node) mapping);

        // true exports mappings from the metadata file; false parses and refreshes them instead.
        if (metaDataFile)
            mapping.exportDefault(file);
        else
            mapping.writeDefault(file, browser);
        ((FileNode) mapping).save();

        //open it
        browser.setActiveNode(mapping, true);
        ((FileNode) file).getProject().fireChildrenChanged
            (mapping.getParent());

        project.fireNodeChanged((Node) mapping);
        project.check();
        project.refresh();
        view.refreshTree();
        return mapping;
    }

    protected static Url assignUrl(JDOFileNode file) {
        File fileObject = (File) ((FileNode) file).getUrl().getFileObject();

        File dir = fileObject.getParentFile();

        String name = fileObject.getName();
        // Strips the last four characters as the .jdo suffix: /src/a/Foo.jdo becomes
        // /src/a/Foo.mapping. Names shorter than four characters throw
        // StringIndexOutOfBoundsException.
        name = name.substring(0, name.length() - ".jdo".length());

        return new Url(new File(dir, name + ".mapping"));
    }
}
