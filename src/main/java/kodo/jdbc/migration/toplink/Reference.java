package kodo.jdbc.migration.toplink;

/**
 *  A reference can be holds a source column to a destination column
 *  or a source to a target table.
 *
 */
public class Reference {
    private String _source;
    private String _target;

    /**
     * Names are stored as given; either one may be a column or a table name.
     */
    public Reference(String src, String target) {
        _source = src;
        _target = target;
    }

    public String getSrc() {
        return _source;
    }

    public String getTarget() {
        return _target;
    }

    /**
     * Debug form, for example "S:ID->T:EMP_ID".
     */
    public String toString() {
        return "S:" + _source + "->T:" + _target;
    }
}
