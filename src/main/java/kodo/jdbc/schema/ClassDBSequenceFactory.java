/*
 * Keeps one sequence per least-derived persistent class. getKey walks a mapping up its persistent
 * superclass chain to the root, and the root's class name serves both as the key for the lazily
 * filled map of Seq objects and as the primary-key value of that class's row in the sequence
 * table. The key column is therefore a character column sized to the dictionary's maximum.
 */
package kodo.jdbc.schema;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.DBDictionary;

/**
 * A {@link DBSequenceFactory} that keeps a separate sequence for each
 * least-derived persistent class, keyed by its class name.
 */
public class ClassDBSequenceFactory
    extends DBSequenceFactory {

    /**
     * Filled lazily by getSeq, one entry per root class name.
     */
    private final Map _seqs = new HashMap();

    protected Seq getSeq(ClassMapping mapping) {
        String key = getKey(mapping);

        Seq seq = (Seq) _seqs.get(key);
        if (seq == null) {
            seq = new Seq();
            _seqs.put(key, seq);
        }

        return seq;
    }

    protected Column addPrimaryKeyColumn(Table table) {
        DBDictionary dict =
            this.getConfiguration().getDBDictionaryInstance();

        Column pkColumn = table.addColumn(dict.getValidColumnName(
            this.getPrimaryKeyColumn(), table));
        // Holds the root class name from getKey, so it uses a VARCHAR at the longest length the
        // dictionary allows for a character field.
        pkColumn.setType(dict.getPreferredType(Types.VARCHAR));
        pkColumn.setSize(dict.getMaxCharacterFieldLength());

        return pkColumn;
    }

    protected Object getPrimaryKey(ClassMapping mapping) {
        return getKey(mapping);
    }

    private String getKey(ClassMapping mapping) {
        // If B extends A and A has no persistent superclass, a mapping for B resolves to A's name,
        // so A and B share one sequence.
        while (mapping.getPCSuperclass() != null)
            mapping = mapping.getPCSuperclassMapping();
        return mapping.getDescribedType().getName();
    }
}
