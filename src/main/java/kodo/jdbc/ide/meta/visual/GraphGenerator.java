/*
 * Builds an unlaid-out graph from persistent class metadata, with nodes for classes, tables and
 * non-column fields, and a labelled ConstantEdge for each relation between them. generateGraph
 * first creates a ClassNode for every given class, with table, primary-key and superclass edges.
 * It then walks the collected nodes and adds edges for their field mappings. The GraphDetail flags
 * decide which kinds of edges appear. The node map and graph are fields that are rebuilt on each
 * generateGraph call, so one instance should not serve two calls at once.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ColumnFieldMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.NoneFieldMapping;
import kodo.jdbc.meta.ReferenceFieldMapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOTypes;

/**
 * Generates a set of objects contained in the graph, without laying them out.
 */
public class GraphGenerator {
    /**
     * Maps each described Class to its one ClassNode, so that a class reached again as a
     * superclass or field type reuses its existing node.
     */
    private Map _clss;
    private MappingRepository _repos;
    private Graph _graph;
    private GraphDetail _detail;

    public GraphGenerator(MappingRepository repos) {
        this(repos, new GraphDetail());
    }

    public GraphGenerator(MappingRepository repos, GraphDetail detail) {
        _repos = repos;
        _detail = detail;
    }

    /**
     * Generates a graph for the given class metadata.
     */
    public Graph generateGraph(ClassMetaData[] metas) {
        // Both are replaced on every call, so nodes from an earlier graph never leak into this
        // one.
        _graph = new Graph();
        _clss = new HashMap();

        // Classes must come first, because generateFields only visits nodes that are already in
        // _clss.
        generateClasses(metas);
        generateFields();
        return _graph;
    }

    private void generateClasses(ClassMetaData[] metas) {
        ClassNode cls;
        for (int i = 0; i < metas.length; i++) {
            cls = addNode(metas[i].getDescribedType());
            cls.setMapping(_repos.getMapping
                (metas[i], false));

            // getMapping can return null here, and such a node gets no table, key or field edges.
            if (cls.getMapping() != null && _detail.getShowSchema()) {
                // show class to table mapping
                ClassMapping mapping = cls.getMapping();
                _graph.addNode(mapping.getTable());
                _graph.addEdge(new ConstantEdge(cls, mapping.getTable(),
                    Utilities.DIRECTED, "class-map"));

                // primary key mapping
                if (metas[i].getIdentityType() == ClassMetaData.ID_DATASTORE && 
                    _detail.getShowPrimaryKey()) {
                    Column[] cols = mapping.getPrimaryKeyColumns();
                    // Adds one "pk" edge per primary key column, so a two-column datastore key
                    // gives two edges from the class to the same table.
                    for (int j = 0; j < cols.length; j++)
                        _graph.addEdge(new ConstantEdge(cls,
                            mapping.getTable(), null, cols[j],
                            true, "pk"));
                }
            }

            Class superClass = metas[i].getPCSuperclass();
            // addNode can create a superclass node that is not among metas; it has no mapping, so
            // generateFields skips it.
            if (superClass != null && _detail.getShowSuperclass())
                _graph.addEdge(new ConstantEdge(cls, addNode(superClass),
                    Utilities.DIRECTED, "inherit"));
        }
    }

    private void generateFields() {
        // The values are copied because addReferenceMapping calls addNode, which can put new
        // entries into _clss while this loop runs.
        Collection classes = new LinkedList(_clss.values());
        Iterator itr = classes.iterator();
        ClassNode cls;
        while (itr.hasNext()) {
            cls = (ClassNode) itr.next();
            if (cls.getMapping() != null)
                generateFieldsFromMapping(cls);
        }
    }

    private void generateFieldsFromMapping(ClassNode cls) {
        ClassMapping mapping = cls.getMapping();
        FieldMapping[] fields = mapping.getFieldMappings();
        ForeignKey fk;
        for (int i = 0; i < fields.length; i++) {
            // Column fields become table edges, NoneFieldMapping fields are ignored, and every
            // other kind becomes a field node, with a foreign key only for ReferenceFieldMapping.
            if (fields[i] instanceof ColumnFieldMapping)
                addColumnMapping(cls, fields[i]);
            else if (!(fields[i] instanceof NoneFieldMapping)) {
                fk = null;
                if (fields[i] instanceof ReferenceFieldMapping)
                    fk = ((ReferenceFieldMapping) fields[i]).getRefForeignKey();
                addReferenceMapping(cls, fields[i], fk);
            }
        }
    }

    private void addColumnMapping(ClassNode cls, FieldMapping fm) {
        if (!_detail.getShowColumnMappings() || !_detail.getShowSchema())
            return;

        // Only the first column is drawn, so the mapping is expected to have at least one column.
        Column col = fm.getColumns()[0];
        _graph.addNode(col.getTable());
        _graph.addEdge(new ConstantEdge(cls, col.getTable(),
            fm.getName(), col, true, "data-col"));
    }

    private void addReferenceMapping(ClassNode cls, FieldMapping fm, 
        ForeignKey fk) {
        if (!_detail.getShowReferenceMappings())
            return;
        _graph.addNode(fm);
        _graph.addEdge(new ConstantEdge
            (cls, fm, fm.getName(), null, Utilities.DIRECTED, "field-map"));

        if (_detail.getShowFCOType()) {
            // TYPE_FCO marks a persistent class
            if (fm.getTypeCode() == JDOTypes.TYPE_FCO)
                _graph.addEdge(new ConstantEdge
                    (fm, addNode(fm.getType()),
                    true, "field-type"));
            else if (fm.getElementTypeCode() == JDOTypes.TYPE_FCO)
                _graph.addEdge(new ConstantEdge
                    (fm, addNode(fm.getElementType()),
                    true, "element-type"));
            // The key type is checked apart from the chain above, so a field with persistent
            // element and key types gets both an "element-type" and a "key-type" edge.
            if (fm.getKeyTypeCode() == JDOTypes.TYPE_FCO)
                _graph.addEdge(new ConstantEdge
                    (fm, addNode(fm.getKeyType()),
                    true, "key-type"));
        }

        if (!_detail.getShowSchema())
            return;

        Column[] cols;
        Table table;
        // Foreign key columns give "ref-target" edges and the primary key columns they refer to
        // give "ref-source" edges, each to that column's own table.
        if (fk != null) {
            cols = fk.getColumns();
            for (int i = 0; i < cols.length; i++) {
                table = cols[i].getTable();
                _graph.addNode(table);
                _graph.addEdge(new ConstantEdge(fm, table, fm,
                    cols[i], Utilities.DIRECTED, "ref-target"));
            }

            cols = fk.getPrimaryKeyColumns();
            for (int i = 0; i < cols.length; i++) {
                table = cols[i].getTable();
                _graph.addNode(table);
                _graph.addEdge(new ConstantEdge(fm, table, fm,
                    cols[i], Utilities.DIRECTED, "ref-source"));
            }
        }

        cols = fm.getColumns();
        // getColumns and getKeyColumns may return null here, and the loop guard then skips them.
        for (int i = 0; cols != null && i < cols.length; i++) {
            table = cols[i].getTable();
            _graph.addNode(table);
            _graph.addEdge(new ConstantEdge(fm, table, fm,
                cols[i], Utilities.DIRECTED, "data-col"));
        }

        cols = fm.getKeyColumns();
        for (int i = 0; cols != null && i < cols.length; i++) {
            table = cols[i].getTable();
            _graph.addNode(table);
            _graph.addEdge(new ConstantEdge(fm, table, fm,
                cols[i], Utilities.DIRECTED, "key-col"));
        }
    }

    /**
     * Looks up the node first, so each class is created and added to the graph only once per
     * generateGraph call.
     */
    private ClassNode addNode(Class c) {
        ClassNode node = (ClassNode) _clss.get(c);
        if (node == null) {
            node = new ClassNode(c);
            _clss.put(c, node);
            _graph.addNode(node);
        }
        return node;
    }

}
