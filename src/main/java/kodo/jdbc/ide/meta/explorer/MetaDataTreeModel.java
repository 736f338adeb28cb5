/*
 * Arranges the repository's class meta-data as a three-level Swing tree: a localized root, one
 * node per package name, and one leaf per class. Package nodes are also indexed by name in
 * _pkgMap, which add and remove consult to find or create the parent, so the map must stay in step
 * with the root's children. Structural edits fire nodeStructureChanged on the narrowest affected
 * node. The explorer uses isRoot and getMetaData to classify a selection and turn its paths back
 * into ClassMetaData.
 */
package kodo.jdbc.ide.meta.explorer;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Tree model for meta-data entries.
 */
class MetaDataTreeModel
    extends DefaultTreeModel
{

    private static final Localizer _loc = Localizer.forPackage
        (MetaDataTreeModel.class);

    /**
     * Node kinds returned by getType and switched on by the cell renderer.
     */
    public static final int ROOT = 0;
    public static final int PACKAGE = 1;
    public static final int META = 2;

    private JDOMetaDataRepository _repos;
    /**
     * Package name to its node, for every package child of the root.
     */
    private Map _pkgMap;

    public MetaDataTreeModel (JDOMetaDataRepository repos)
    {
        super (new DefaultMutableTreeNode (_loc.get ("meta-tree-root")));
        _repos = repos;
        init ();
    }

    DefaultMutableTreeNode root ()
    {
        return (DefaultMutableTreeNode) getRoot ();
    }

    /**
     * Initialize our tree.
     */
    private void init ()
    {
        // get packages
        _pkgMap = new HashMap ();
        ClassMetaData[] metas = _repos.getMetaDatas ();
        // The TreeSet orders package names, so packages built here appear alphabetically; packages
        // created later by add are appended after them.
        SortedSet pkgs = new TreeSet ();
        Collection toProcess = new LinkedList ();
        for (int i = 0; i < metas.length; i++)
        {
            toProcess.add (metas[i]);
            pkgs.add (Strings.getPackageName
                (metas[i].getDescribedType ()));
        }

        // map packages to meta-datas
        Iterator i = pkgs.iterator ();
        while (i.hasNext ())
        {
            Package pkg = new Package (this, i.next ().toString ());
            _pkgMap.put (pkg.getPackage (), pkg);
            root ().add (pkg);

            // put meta-datas in pkgs
            Iterator j = toProcess.iterator ();
            while (j.hasNext ())
            {
                ClassMetaData meta = (ClassMetaData) j.next ();
                String name = Strings.getPackageName
                    (meta.getDescribedType ());
                if (pkg.getPackage ().equals (name))
                    pkg.add (new MetaData (this, meta));
            }
        }
    }

    /**
     * Return node type.
     */
    public int getType (TreeNode node)
    {
        // Anything that is neither a package nor a class node, which here is the root, counts as
        // ROOT.
        if (node instanceof Package)
            return PACKAGE;
        if (node instanceof MetaData)
            return META;
        return ROOT;
    }

    /**
     * Add a meta-data to the tree.
     */
    public synchronized void add (ClassMetaData meta)
    {
        boolean newPackage = false;
        String name = Strings.getPackageName
            (meta.getDescribedType ());
        Package pkg = (Package) _pkgMap.get (name);
        if (pkg == null)
        {
            newPackage = true;
            pkg = new Package (this, name);
            _pkgMap.put (pkg.getPackage (), pkg);
            root ().add (pkg);
        }
        pkg.add (new MetaData (this, meta));

        // A new package changes the root's children, so the whole tree is refreshed; otherwise
        // only that package's subtree is.
        if (newPackage)
            nodeStructureChanged (root ());
        else
            nodeStructureChanged (pkg);
    }

    /**
     * Remove the given meta-data.
     */
    public synchronized void remove (ClassMetaData meta)
    {
        String name = Strings.getPackageName
            (meta.getDescribedType ());
        Package pkg = (Package) _pkgMap.get (name);
        if (pkg == null)
            return;

        boolean removed = false;
        MetaData m = null;
        for (Enumeration e = pkg.children (); e.hasMoreElements (); )
        {
            m = (MetaData) e.nextElement ();
            // Matches by the described class name rather than by object identity, and removes only
            // the first match.
            if (meta.getDescribedType ().getName ().equals
                (m._meta.getDescribedType ().getName ()))
            {
                pkg.remove (m);
                removed = true;
                break;
            }
        }

        // A package left with no classes is dropped from both the map and the root, and the root
        // is refreshed.
        if (pkg.getChildCount () <= 0)
        {
            _pkgMap.remove (name);
            root ().remove (pkg);
            nodeStructureChanged (root ());
        }
        else if (removed)
            nodeStructureChanged (pkg);
    }

    /**
     * Returns true if the single selected path is the root element.
     */
    public boolean isRoot (TreePath[] paths)
    {
        // a selection of more than one path never counts as root
        if (paths == null || paths.length > 1)
            return false;

        // Only the last component of the single path decides. Callers must pass at least one path;
        // the explorer checks for an empty selection before calling.
        TreeNode node = (TreeNode) paths[0].getPathComponent (paths[0].
            getPathCount () - 1);
        return !(node instanceof Package) && !(node instanceof MetaData);
    }

    /**
     * Return the meta-datas for the selected paths.
     */
    public ClassMetaData[] getMetaData (TreePath[] paths, boolean only)
    {
        // With only true any non-class node makes the result null; with only false such nodes are
        // skipped. Selecting package a and class X gives null for true and [X] for false.
        Collection metas = new LinkedList ();
        for (int i = 0; i < paths.length; i++)
        {
            TreeNode node = (TreeNode) paths[i].getPathComponent
                (paths[i].getPathCount () - 1);
            if (node instanceof MetaData)
                metas.add (((MetaData) node)._meta);
            else if (only)
                return null;
        }
        return (ClassMetaData[]) metas.toArray
            (new ClassMetaData[metas.size ()]);
    }

    /**
     * Tree node for a package.
     */
    private static class Package
        extends DefaultMutableTreeNode
    {
        String pkg;
        private final MetaDataTreeModel model;

        public Package (MetaDataTreeModel model, String name)
        {
            this.model = model;
            // A null name is stored as the empty string, so getPackage, toString and hashCode
            // never see null.
            if (name == null)
                name = "";
            pkg = name;
        }

        public String getPackage ()
        {
            return pkg;
        }

        public String toString ()
        {
            return pkg;
        }

        /**
         * Equality and hash use the package name alone, so two nodes for the same package compare
         * equal.
         */
        public int hashCode ()
        {
            return pkg.hashCode ();
        }

        public boolean equals (Object o)
        {
            if (!(o instanceof Package))
                return false;
            return pkg.equals (((Package) o).pkg);
        }
    }

    /**
     * Simplified node for meta-datas without children.
     */
    private static class MetaData
        extends DefaultMutableTreeNode
    {
        /**
         * The class meta-data this leaf stands for; read directly by getMetaData and remove.
         */
        ClassMetaData _meta;
        private final MetaDataTreeModel model;

        MetaData (MetaDataTreeModel model, ClassMetaData meta)
        {
            this.model = model;
            _meta = meta;
        }

        /**
         * The default renderer uses this as the node's label.
         */
        public String toString ()
        {
            return Strings.getClassName (_meta.getDescribedType ());
        }
    }
}
