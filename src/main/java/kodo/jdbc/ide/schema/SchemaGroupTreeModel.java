package kodo.jdbc.ide.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * <p>TreeModel for viewing and making selections from a {@link SchemaGroup}.
 * </p>
 *
 */
public class SchemaGroupTreeModel
    extends DefaultTreeModel
    implements SchemaChangeListener {

    private static final Localizer _loc = Localizer.forPackage
        (SchemaGroupTreeModel.class);

    /**
     * ALL is a wildcard, not a node type. The others equal node depth (root 0, schema 1, table 2,
     * column 3), which findForSchemaObject relies on.
     */
    public static final int ALL = -1000;
    public static final int GROUP = 0;
    public static final int SCHEMA = 1;
    public static final int TABLE = 2;
    public static final int COLUMN = 3;

    private final SchemaGroup _group;

    public SchemaGroupTreeModel(SchemaGroup group, String label) {
        super(new SchemaNode(group, label));
        _group = group;
        // Only an EventSchemaGroup keeps the tree current; for any other group the tree is a
        // snapshot taken here.
        if (_group instanceof EventSchemaGroup)
            ((EventSchemaGroup) _group).addSchemaListener(this);
        // Built before any view is attached, so no insert events are fired.
        init();
    }

    private void init() {
        // add each schema
        Schema[] schemas = _group.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            SchemaNode schema = new SchemaNode(schemas[i]);
            ((SchemaNode) getRoot()).add(schema);

            // add each table for the schema
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                SchemaNode table = new SchemaNode(tabs[j]);
                schema.add(table);

                // add each column for the table
                Column[] cols = tabs[j].getColumns();
                for (int k = 0; k < cols.length; k++) {
                    SchemaNode col = new SchemaNode(cols[k]);
                    table.add(col);
                }
            }
        }
    }

    /////////
    // API
    /////////

    private SchemaNode getNode(TreePath path) {
        // The last path component is the addressed node. A path not built from this model fails
        // the cast.
        SchemaNode node = (SchemaNode) path.getPathComponent
            (path.getPathCount() - 1);
        return node;
    }

    /**
     * Return the type of the object at the given tree node.
     */
    public int getType(TreeNode value) {
        // Rejects nodes not built by this model; a null value throws NullPointerException.
        if (!(value instanceof SchemaNode))
            throw new IllegalArgumentException(value.getClass().getName());
        return ((SchemaNode) value).getType();
    }

    /**
     * Return the type of the object at the given tree path.
     */
    public int getType(TreePath path) {
        return getNode(path).getType();
    }

    /**
     * Return whether the given paths only contain the root.
     */
    public boolean isRoot(TreePath[] paths) {
        // True only for one path that is the root. A null array, an empty array or several paths
        // give false.
        if (paths == null || paths.length > 1)
            return false;
        return getSchemaObjects(GROUP, paths).length > 0;
    }

    /**
     * Return whether the node denoted by the given path matches the
     * given type.
     */
    public boolean isValidType(int type, TreePath path) {
        if (path == null)
            return false;
        // ALL matches any node once the path is non-null.
        if (type == ALL)
            return true;
        SchemaNode node = getNode(path);
        return node.getType() == type;
    }

    /**
     * Return the name (not fully-qualified) of the node at the given path.
     */
    public String getName(TreePath path) {
        return getNode(path).getName();
    }

    /**
     * Return the names of the given nodes.
     */
    public String[] getNames(TreePath[] paths) {
        return getNames(ALL, paths);
    }

    /**
     * Return the names of the given type of nodes.
     */
    public String[] getNames(int type, TreePath[] paths) {
        if (paths == null)
            return new String[0];

        Collection names = new LinkedList();
        for (int i = 0; i < paths.length; i++) {
            SchemaNode node = getNode(paths[i]);
            if (type == ALL || node.getType() == type)
                names.add(node.getName());
        }
        // Results keep path order, and nodes of other types are skipped. E.g. paths to a table and
        // a column with type TABLE give one name.
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Return the fully qualified name of the node at the given path.
     */
    public String getFullName(TreePath path) {
        return getNode(path).getFullName();
    }

    /**
     * Return the fully qualified names of the given nodes.
     */
    public String[] getFullNames(TreePath[] paths) {
        return getFullNames(ALL, paths);
    }

    /**
     * Return the fully qualified names of the given nodes. Each object
     * will be of the given type.
     */
    public String[] getFullNames(int type, TreePath[] paths) {
        if (paths == null)
            return new String[0];

        Collection names = new LinkedList();
        for (int i = 0; i < paths.length; i++) {
            SchemaNode node = getNode(paths[i]);
            if (type == ALL || node.getType() == type)
                names.add(node.getFullName());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Return the underlying model objects for the given paths.
     */
    public Object[] getSchemaObjects(int type, TreePath[] paths) {
        if (paths == null)
            return new Object[0];

        Collection selected = new ArrayList();
        for (int i = 0; i < paths.length; i++) {
            SchemaNode node = getNode(paths[i]);
            if (type == ALL || node.getType() == type)
                selected.add(node.getSchemaObject());
        }
        // A typed array lets callers cast the result, e.g. TABLE gives a Table[]. ALL and unknown
        // types give a plain Object[].
        switch (type) {
            case GROUP:
                return selected.toArray(new SchemaGroup[selected.size()]);
            case SCHEMA:
                return selected.toArray(new Schema[selected.size()]);
            case TABLE:
                return selected.toArray(new Table[selected.size()]);
            case COLUMN:
                return selected.toArray(new Column[selected.size()]);
            default:
                return selected.toArray();
        }
    }

    /**
     * Return the underlying model object for the given path.
     */
    public Object getSchemaObject(TreePath path) {
        return getNode(path).getSchemaObject();
    }

    /**
     * Return the underlying model object for the given path if the
     * node represents an instance of the given type.
     */
    public Object getSchemaObject(int type, TreePath path) {
        SchemaNode node = getNode(path);
        if (node == null)
            return null;
        // A node of another type yields null rather than an exception.
        if (type == ALL || node.getType() == type)
            return node.getSchemaObject();
        return null;
    }

    /**
     * Return the underlying model objects for the given paths.
     */
    public Object[] getSchemaObjects(TreePath[] paths) {
        return getSchemaObjects(ALL, paths);
    }

    /**
     * Return the corresponding node for the given schema, or null if no
     * node currently exists.
     */
    public TreeNode findForSchema(Schema schema) {
        return findForSchemaObject(SCHEMA, schema, false);
    }

    /**
     * Return the corresponding node for the given table, or null if no
     * node currently exists.
     */
    public TreeNode findForTable(Table table) {
        return findForSchemaObject(TABLE, table, false);
    }

    /**
     * Return the corresponding node for the given column, or null if no
     * node currently exists.
     */
    public TreeNode findForSchema(Column column) {
        // This overload is chosen by a Column argument and searches column nodes only.
        return findForSchemaObject(COLUMN, column, false);
    }

    /**
     * Find or create the node for the given model object.
     */
    private SchemaNode findForSchemaObject(int type, Object find,
        boolean create) {
        // Breadth-first order visits nodes by depth, and depth equals type. So shallower nodes are
        // skipped, and the search stops at the first deeper node. E.g. a TABLE search skips the
        // root and schemas and ends at the first column.
        Enumeration e = ((SchemaNode) getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            SchemaNode node = (SchemaNode) e.nextElement();
            if (node.getType() < type)
                continue;
            if (node.getType() > type)
                break;
            // Matches by identity, so an equal but distinct model object is not found.
            if (node.getType() == type && node.getSchemaObject() == find)
                return node;
        }

        // Missing ancestors are created recursively, e.g. a column whose table has no node first
        // gets table and schema nodes. Each of them fires its own insert event. GROUP or ALL reach
        // the default case and throw.
        if (create) {
            SchemaNode newNode;
            switch (type) {
                case SCHEMA:
                    SchemaNode schema = new SchemaNode(find);
                    ((SchemaNode) getRoot()).add(schema);
                    newNode = schema;
                    break;
                case TABLE:
                    schema = findForSchemaObject(SCHEMA, ((Table) find)
                        .getSchema(), true);
                    SchemaNode table = new SchemaNode(find);
                    schema.add(table);
                    newNode = table;
                    break;
                case COLUMN:
                    table = findForSchemaObject(TABLE, ((Column) find)
                        .getTable(), true);
                    SchemaNode col = new SchemaNode(find);
                    table.add(col);
                    newNode = col;
                    break;
                default:
                    throw new IllegalStateException();
            }

            // notify that the node was created
            int index = newNode.getParent().getIndex(newNode);
            nodesWereInserted(newNode.getParent(), new int[]{ index });
            return newNode;
        }

        // if we reach this point, then we didn't find a node
        return null;
    }

    //////////////////////////////////////////
    // SchemaChangeListener implementation
    //////////////////////////////////////////

    public void schemaAdded(Schema schema) {
        // If a node already exists it is reused, so a repeated event adds no duplicate.
        findForSchemaObject(SCHEMA, schema, true);
    }

    public void schemaRemoved(Schema schema) {
        SchemaNode node = findForSchemaObject(SCHEMA, schema, false);
        // Removing an object with no node does nothing.
        if (node != null)
            removeNodeFromParent(node);
    }

    public void tableAdded(Table table) {
        findForSchemaObject(TABLE, table, true);
    }

    public void tableRemoved(Table table) {
        SchemaNode node = findForSchemaObject(TABLE, table, false);
        if (node != null)
            removeNodeFromParent(node);
    }

    public void columnAdded(Column column) {
        findForSchemaObject(COLUMN, column, true);
    }

    public void columnRemoved(Column column) {
        SchemaNode node = findForSchemaObject(COLUMN, column, false);
        if (node != null)
            removeNodeFromParent(node);
    }

    private static class SchemaNode
        extends DefaultMutableTreeNode {

        private final int _type;

        private Object _object;
        private String _name;

        SchemaNode(Object object) {
            this(object, null);
        }

        /**
         * A name may be given only for the group node; any other object with a name, or of an
         * unknown class, throws.
         */
        SchemaNode(Object object, String name) {
            _object = object;
            _name = name;
            if (_object instanceof SchemaGroup) {
                _type = GROUP;
                _name = name;
                if (_name == null)
                    _name = _loc.get("schematree-name");
            } else if (name != null)
                throw new IllegalArgumentException();
            else if (_object instanceof Schema)
                _type = SCHEMA;
            else if (_object instanceof Table)
                _type = TABLE;
            else if (_object instanceof Column)
                _type = COLUMN;
            else
                throw new IllegalArgumentException();
        }

        String getName() {
            // Only the group node stores a name. Other nodes read it live from the model object,
            // so renames show without rebuilding.
            if (_name != null)
                return _name;
            if (_type == SCHEMA)
                return ((Schema) _object).getName();  
            else if (_type == TABLE)
                return ((Table) _object).getName();
            else
                return ((Column) _object).getName();
        }

        int getType() {
            return _type;
        }

        String getFullName() {
            if (_name != null)
                return _name;
            // A schema has no qualified form, so its full name is its plain name.
            if (_type == SCHEMA)
                return ((Schema) _object).getName();  
            else if (_type == TABLE)
                return ((Table) _object).getFullName();
            else
                return ((Column) _object).getFullName();
        }

        Object getSchemaObject() {
            return _object;
        }

        public String toString() {
            // A schema with a null name is shown with a localized label, because getName would
            // return null.
            if (_object instanceof Schema && ((Schema) _object).getName()
                == null)
                return _loc.get("schematree-default");
            return getName();
        }
    }
}
