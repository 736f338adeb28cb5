/*
 * Extends the inherited type codes with SQL- and JDBC-specific codes, from arrays and streams to
 * dates and a JDBC default.
 */
package kodo.jdbc.meta;

import kodo.meta.JDOTypes;

/**
 * Extended types for use with ORM metadata.
 *
 */
public interface JDBCTypes extends JDOTypes {

    /**
     * The codes run contiguously from 1000 to 1012, with one code per constant.
     */
    public static final int TYPE_SQL_ARRAY = 1000;
    public static final int TYPE_ASCII_STREAM = 1001;
    public static final int TYPE_BINARY_STREAM = 1002;
    public static final int TYPE_BLOB = 1003;
    public static final int TYPE_BYTES = 1004;
    public static final int TYPE_CHAR_STREAM = 1005;
    public static final int TYPE_CLOB = 1006;
    public static final int TYPE_SQL_DATE = 1007;
    public static final int TYPE_SQL_OBJECT = 1008;
    public static final int TYPE_REF = 1009;
    public static final int TYPE_TIME = 1010;
    public static final int TYPE_TIMESTAMP = 1011;
    public static final int TYPE_JDBC_DEFAULT = 1012;
}
