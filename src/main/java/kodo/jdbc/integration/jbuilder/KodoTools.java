/*
 * Collects shared state and helpers for the JBuilder integration. initOpenTool installs the
 * logging system property, registers the lazily created configuration property group, registers
 * the .jdo and .mapping file node types, and installs actions. The typed node helpers all go
 * through filterNodes. saveProperties resolves kodo.properties at the project's default source
 * root and writes only the settings that differ from defaults, with keys in sorted order. It then
 * refreshes the project and the project view. Node classes are looked up by name and cached in
 * static Class fields.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.paths.ProjectPathSet;
import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyGroup;
import com.borland.primetime.properties.PropertyManager;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.vfs.VFSException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.Icons;

import serp.util.Localizer;

/**
 * General place to store stuff that is used in various places within the
 * Kodo IDE integration.
 *
 */
public class KodoTools {

    /**
     * Must be declared before _loc, since _loc's initializer fills this cache with the class
     * itself.
     */
    static Class kodoToolsClass;

    /**
     * kodo.jdbc.integration.jbuilder resource localizer.
     */
    private static final Localizer _loc = Localizer.forPackage
        ((kodoToolsClass == null) ? (kodoToolsClass = classForName
                ("kodo.jdbc.integration.jbuilder.KodoTools"))
            : kodoToolsClass);

    public static final String PROP_FILE_NAME = "kodo.properties";

    /**
     * Shared instance, passed as the first constructor argument by MappingFileCreateAction.
     */
    public static KodoTools KODO_TOOLS = new KodoTools();
    public static Object KODO_PROPERTY_TOPIC = "kodo.topic";
    public static String KODO_PROPERTY_CATEGORY = "kodo.props";

    public static final Icon KODO_ICON =
        Icons.getIde().getIcon("kodosmall.gif");
    /**
     * Every Kodo action icon shares the one small Kodo image.
     */
    public static final Icon KODO_ENHANCE_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_GLOBAL_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_PROJECT_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_JDO_ICON = KODO_ICON;

    public static final Icon JDO_ICON =
        Icons.getMetaData().getIcon("metadata.gif");

    public static final Icon MAPPING_ICON =
        Icons.getMetaData().getIcon("mapping.gif");

    /**
     * Created on the first call to getPropertyGroup and reused after that.
     */
    private static JBuilderKodoConfiguration group;

    public static void initOpenTool(byte majorVersion, byte minorVersion) {
        // Each step's failures, including errors, are caught and logged, so a failed step skips
        // the steps after it but never stops the IDE from loading the tool.
        try {
            // install any system properties needed for logging
            JBuilderLog.installSystemProperty();
            registerKodoPropertyGroup();
            registerJDOFileNodeClass();
            Actions.installActions();
        } catch (Throwable t) {
            t.printStackTrace();
            JBLog.log("Error initializing Kodo tool", t);
        }
    }

    private static void registerKodoPropertyGroup() {
        PropertyManager.registerPropertyGroup(getPropertyGroup());
    }

    /**
     * Registers JDO File Node class with the node manager
     */
    private static void registerJDOFileNodeClass() {
        // Associates the "jdo" and "mapping" extensions with their node classes, localized
        // descriptions and icons.
        FileNode.registerFileNodeClass("jdo", _loc.get
                ("jdo-node-desc"), (jdoFileNodeClass == null)
                ? (jdoFileNodeClass =
                    classForName("kodo.jdbc.integration.jbuilder.JDOFileNode"))
                : jdoFileNodeClass, JDO_ICON);

        FileNode.registerFileNodeClass("mapping", _loc.get("mapping-node-desc"),
            (mappingFileNodeClass == null)
                ? (mappingFileNodeClass =
                    classForName("kodo.jdbc.integration." +
                        "jbuilder.MappingFileNode"))
                : mappingFileNodeClass, MAPPING_ICON);
    }

    /**
     * Returns only {@link JavaFileNode}s from the given nodes.
     */
    static JavaFileNode[] getJavaFileNodes(Node[] nodes) {
        Collection javas = filterNodes(nodes, (javaFileNodeClass == null)
                ? (javaFileNodeClass =
                    classForName("com.borland.jbuilder.node.JavaFileNode"))
                : javaFileNodeClass);
        // The result array is empty, not null, when no node matches.
        return (JavaFileNode[]) javas.toArray
                (new JavaFileNode[javas.size()]);
    }

    /**
     * Returns only {@link JDOFileNode}s from the given nodes.
     */
    static JDOFileNode[] getJDOFileNodes(Node[] nodes) {
        Collection jdos = filterNodes(nodes, (jdoFileNodeClass == null)
                ? (jdoFileNodeClass =
                    classForName("kodo.jdbc.integration.jbuilder.JDOFileNode"))
                : jdoFileNodeClass);
        return (JDOFileNode[]) jdos.toArray(new JDOFileNode[jdos.size()]);
    }

    /**
     * Returns only {@link MappingFileNode}s from the given nodes.
     */
    static MappingFileNode[] getMappingFileNodes(Node[] nodes) {
        Collection mappings = filterNodes(nodes,
                (mappingFileNodeClass == null)
                ? (mappingFileNodeClass =
                    classForName("kodo.jdbc.integration." +
                        "jbuilder.MappingFileNode"))
                : mappingFileNodeClass);
        return (MappingFileNode[]) mappings.toArray
            (new MappingFileNode[mappings.size()]);
    }

    /**
     * Returns only the given type of nodes from the given array.
     */
    static Collection filterNodes(Node[] nodes, Class filter) {
        Collection all = new ArrayList();
        // Throws NullPointerException on a null array. isAssignableFrom also keeps subclasses of
        // the filter type, and input order is preserved.
        for (int i = 0; i < nodes.length; i++)
            if (filter.isAssignableFrom(nodes[i].getClass()))
                all.add(nodes[i]);
        return all;
    }

    /**
     * Gets the property group for the Kodo object
     *
     * @return Kodo's property group object
     */
    protected static PropertyGroup getPropertyGroup() {
        // Lazy, unsynchronized initialization: the same instance is returned on every later call.
        if (group == null) {
            group = new JBuilderKodoConfiguration();
        }
        return group;
    }

    /**
     * Gets the kodo properties file
     *
     * @return Kodo's properties file
     */
    private static FileNode getPropertiesNode(Project proj) {
        if (proj == null)
            return null;

        // Assumes a JBProject; any other Project type fails with ClassCastException here.
        ProjectPathSet src = ((JBProject) proj).getPaths();

        Url root = src.getDefaultSourcePath();

        // For example, with a default source root of /proj/src this resolves
        // /proj/src/kodo.properties.
        Url propUrl = root.getRelativeUrl(PROP_FILE_NAME);

        FileNode node = (FileNode) (proj.getNode(propUrl));

        return node;
    }

    /**
     * Save or create a project Kodo properties file
     *
     * @param proj  the project in which to store the properties file
     * @param conf the configuration to save
     */
    public static void saveProperties(Project proj, JDBCConfiguration conf)
        throws IOException, VFSException {
        FileNode propNode = getPropertiesNode(proj);
        // getPropertiesNode returns null only for a null project, so the exception reports a
        // missing project.
        if (propNode == null)
            throw new IOException("Could not create Kodo properties");

        propNode.save();

        // The file gets a localized header line, then the properties written by Properties.store,
        // which adds its own timestamp comment because the comment argument is null.
        OutputStream stream = ((OutputStream) propNode.getOutputStream());

        PrintStream ps = new PrintStream(stream);

        ps.println(_loc.get("kodo-properties-header", PROP_FILE_NAME));

        Properties props = getWriteableProperties(conf);

        props.store(ps, null);

        ps.flush();

        // The stream is closed before the second save so the node saves the written content.
        stream.close();

        propNode.save();

        // A node that is not yet in the project tree is attached to the project root before it is
        // made persistent and the change events are fired.
        if (propNode.getParent() == null)
            propNode.setParent(propNode.getProject());

        propNode.makePersistent();
        propNode.getProject().fireChildrenChanged
            (propNode.getParent());
        propNode.getProject().fireNodeChanged((Node) propNode);
        propNode.getProject().check();
        // Refreshes the project and the active browser's tree so the new or changed file appears;
        // this requires an active browser.
        proj.refresh();
        Browser.getActiveBrowser().getProjectView().
            refreshTree();
        JBLog.debug(20, "saveProperties: done: " + propNode);
        proj.fireNodeChanged(propNode);
    }

    private static Properties getWriteableProperties(JDBCConfiguration conf) {
        // A fresh configuration built with false serves as the baseline of default values.
        JDBCConfiguration defaultConf = new JDBCConfigurationImpl(false);
        Properties defaults = defaultConf.toProperties();

        Properties props = conf.toProperties();

        // Drop properties that equal their defaults, but always keep the
        // PersistenceManagerFactoryClass entry.
        for (Iterator i = props.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = props.get(key);
            Object def = defaults.get(key);
            if (key.toString().equals(
                "javax.jdo.PersistenceManagerFactoryClass"))
                continue;
            // For example, with defaults {A=1, B=2} and a configuration of {A=1, B=3,
            // PersistenceManagerFactoryClass=X}, A is removed and B and the factory class are
            // kept. A value whose key has no default is kept, because equals(null) is false.
            if (value != null && value.equals(def))
                i.remove();
        }


        // Overriding keys() makes enumeration yield the keys in TreeSet order, so any writer that
        // walks keys() lists the entries sorted. The keys must be mutually comparable for TreeSet.
        Properties sortableProperties = new Properties() {
            public Enumeration keys() {
                Enumeration keys = super.keys();
                SortedSet ts = new TreeSet();
                while (keys.hasMoreElements()) {
                    ts.add(keys.nextElement());
                }
                return new Vector(ts).elements();
            }
        };

        sortableProperties.putAll(props);
        return sortableProperties;
    }

    protected static HelpTopic getHelpTopic(final String anchor) {
        return new HelpTopic() {
            public String getUrlString() {
                // The manual URL is built from this fixed version string and the given anchor.
                String version = "3.0.0";
                return "http://docs.example/Software/Documentation/"
                    + version + "/docs/manual.html#" + anchor;
            }
        };
    }

    /**
     * Lazily filled caches for the node classes looked up by classForName.
     */
    static Class jdoFileNodeClass;
    static Class mappingFileNodeClass;
    static Class javaFileNodeClass;

    /**
     * Behaves like {@link Class#forName} but converts checked
     * exceptions to unchecked ones.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Only the message is carried over; the original exception is not kept as a cause.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
