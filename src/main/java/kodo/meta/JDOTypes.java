package kodo.meta;

/**
 * Constants for the various JDO types.
 *
 */
public interface JDOTypes {

    /**
     * Constant for the primitive boolean type.
     */
    public final static int TYPE_BOOLEAN = 0;

    /**
     * Constant for the primitive byte type.
     */
    public final static int TYPE_BYTE = 1;

    /**
     * Constant for the primitive char type.
     */
    public final static int TYPE_CHAR = 2;

    /**
     * Constant for the primitive double type.
     */
    public final static int TYPE_DOUBLE = 3;

    /**
     * Constant for the primitive float type.
     */
    public final static int TYPE_FLOAT = 4;

    /**
     * Constant for the primitive int type.
     */
    public final static int TYPE_INT = 5;

    /**
     * Constant for the primitive long type.
     */
    public final static int TYPE_LONG = 6;

    /**
     * Constant for the Number type.
     */
    public final static int TYPE_NUMBER = 7;

    /**
     * Constant for the primitive short type.
     */
    public final static int TYPE_SHORT = 8;

    /**
     * Constant for the String type.
     */
    public final static int TYPE_STRING = 9;

    /**
     * Constant for the object type.
     */
    public final static int TYPE_OBJECT = 10;

    /**
     * Constant for the array type.
     */
    public final static int TYPE_ARRAY = 11;

    /**
     * Constant for the collection type.
     */
    public final static int TYPE_COLLECTION = 12;

    /**
     * Constant for the map type.
     */
    public final static int TYPE_MAP = 13;

    /**
     * Constant for the Date type.
     */
    public final static int TYPE_DATE = 14;

    /**
     * Constant for FCO types.
     */
    public final static int TYPE_FCO = 15;

    /**
     * Constant for the object Boolean type.
     */
    public final static int TYPE_BOOLEAN_OBJ = 16;

    /**
     * Constant for the object Byte type.
     */
    public final static int TYPE_BYTE_OBJ = 17;

    /**
     * Constant for the object Char type.
     */
    public final static int TYPE_CHAR_OBJ = 18;

    /**
     * Constant for the object Double type.
     */
    public final static int TYPE_DOUBLE_OBJ = 19;

    /**
     * Constant for the object Float type.
     */
    public final static int TYPE_FLOAT_OBJ = 20;

    /**
     * Constant for the object Int type.
     */
    public final static int TYPE_INT_OBJ = 21;

    /**
     * Constant for the object Long type.
     */
    public final static int TYPE_LONG_OBJ = 22;

    /**
     * Constant for the object Short type.
     */
    public final static int TYPE_SHORT_OBJ = 23;

    /**
     * Constant for the BigDecimal type.
     */
    public final static int TYPE_BIGDECIMAL = 24;

    /**
     * Constant for the BigInteger type.
     */
    public final static int TYPE_BIGINTEGER = 25;

    /**
     * Constant for the Locale type.
     */
    public final static int TYPE_LOCALE = 26;
    
    /**
     * Constant for the persistence capable type.
     */
    public final static int TYPE_PC_OBJECT = 27;
}
