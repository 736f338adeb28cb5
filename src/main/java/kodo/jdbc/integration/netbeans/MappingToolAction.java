package kodo.jdbc.integration.netbeans;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;

import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Generic action to run the MappingTool.
 *
 */
public abstract class MappingToolAction extends AbstractAction {

    private static Localizer _loc =
        Localizer.forPackage(MappingToolAction.class);

    private String _start;

    /**
     * Construct with the action name, icon, and start message for
     * executing this action.
     */
    public MappingToolAction(String name, String icon, String startMsg) {
	super(name, icon);
	_start = startMsg;
    }

    /**
     * Return this action's status message.
     */
    protected String getStartString() {
	return _start;
    }

    /**
     * Only .jdo nodes: handleNodes parses each node's metadata file.
     */
    protected boolean enableNode(Node node) {
	return node.getCookie(JDODataObject.class) != null;
    }

    /**
     * Call the tool on the nodes.	Subclasses determine the action
     * of the tool.
     */
    protected final void handleNodes(Node[] nodes, InputOutput io)
	throws Exception {
	KodoSettings.getDefault();
	JDBCConfiguration conf = KodoSettings.getJDBCConfiguration();

	// register a dynamic resolver so that we can load the open
	// classes
	conf.setClassResolver(NbDynamicClassLoader.getResolver());

	// configure the mapping tool, passing the default action string to
	// the dialog
	MappingTool tool = new MappingTool(conf);
	// Returns without work if the schema dialog is cancelled.
	if (!MappingSchemaSelect.configureByDialog(null, tool,
	    getDefaultSchemaAction()))
	    return;

	// parse the classes for entry to the tool
	JDOMetaDataParser parser = new JDOMetaDataParser(conf);
	parser.setClassLoader(
	    conf.getClassResolverInstance().getClassLoader(null, null));
	parser.setPMClassLoader(
	    conf.getClassResolverInstance().getClassLoader(null, null));
	// Parsing into the tool's innermost repository lets the tool see the parsed metadata directly.
	parser.setRepository(tool.getRepository().getInnermostDelegate());
	for (int i = 0; i < nodes.length; i++) {
	    // enableNode let only nodes with a JDODataObject cookie through.
	    JDODataObject jdo = (JDODataObject) nodes[i].getCookie(
                JDODataObject.class);
	    parser.parse(FileUtil.toFile(jdo.getPrimaryFile()));
	}

	// invoke the tool
	ClassMetaData[] metas = parser.getRepository().getMetaDatas();
	Class[] classes = new Class[metas.length];
	for (int i = 0; i < metas.length; i++)
	    classes[i] = metas[i].getDescribedType();

	// record the results
	if (handleTool(tool, classes))
	    tool.record();
    }

    /**
     * Override to define which default action string will be used by the
     * schema action configuration dialog.	The default is "refresh".
     */
    protected String getDefaultSchemaAction() {
	return "refresh";
    }

    /**
     * Runs the tool on the given classes.  Should return true if the
     * tool's results are to be recorded.
     */
    protected abstract boolean handleTool(MappingTool tool, Class[] classes);

    /**
     * Performs the tool's buildSchema() action.
     */
    public static class BuildSchema extends MappingToolAction {

        public BuildSchema() {
            super(_loc.get("buildschema-action-name"),
                _loc.get("buildschema-action-icon"),
                _loc.get("buildschema-action-start"));
        }

	protected boolean handleTool(MappingTool tool, Class[] classes) {
	    for (int i = 0; i < classes.length; i++)
		tool.buildSchema(classes[i]);
	    return true;
	}
    }

    /**
     * Performs the tool's drop() action.
     */
    public static class Drop extends MappingToolAction {

        public Drop() {
            super(_loc.get("drop-action-name"),
                _loc.get("drop-action-icon"),
                _loc.get("drop-action-start"));
        }

	protected boolean handleTool(MappingTool tool, Class[] classes) {
	    for (int i = 0; i < classes.length; i++)
		tool.drop(classes[i]);
	    return true;
	}
    }

    /**
     * Performs the tool's refresh() action.
     */
    public static class Refresh extends MappingToolAction {

        public Refresh() {
            this(_loc.get("refresh-action-name"),
                _loc.get("refresh-action-icon"),
                _loc.get("refresh-action-start"));
        }

	/**
	 * Lets subclasses reuse the refresh handling under their own name, icon and start message.
	 */
	protected Refresh(String name, String icon, String start) {
	    super(name, icon, start);
	}

	protected boolean handleTool(MappingTool tool, Class[] classes) {
	    for (int i = 0; i < classes.length; i++)
		tool.refresh(classes[i]);
	    return true;
	}
    }
}
