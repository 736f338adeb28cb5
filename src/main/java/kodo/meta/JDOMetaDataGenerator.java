/*
 * Derives default class metadata from a class alone, either from the field names and types an
 * enhanced class registered with JDOImplHelper or by reflecting on its declared fields.
 * getTypeCode maps a Java type to a JDOTypes code, and that code decides which reflected fields
 * are kept. isJava keeps java and javax types from being taken as persistent superclasses or user
 * interfaces. The two flags are read on each generateMetaData call, so changing them affects later
 * calls only.
 */
package kodo.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.util.ImplHelper;

/**
 * Builds default metadata for a class by the JDO rules: every field that is not static,
 * final or transient and whose type is not Object or an interface is persistent.
 */
public class JDOMetaDataGenerator
{
    private boolean _implHelper = true;
    private boolean _assumeSuper = true;

    /**
     * The configuration is not needed to generate defaults.
     */
    public JDOMetaDataGenerator (JDOConfiguration conf)
    {
    }

    /**
     * Whether the fields and persistent superclass of an enhanced, registered class are
     * taken from JDOImplHelper. Default true.
     */
    public void setUseImplHelper (boolean use)
    {
        _implHelper = use;
    }

    /**
     * Whether a superclass other than Object and java types is taken to be persistent
     * when nothing tells otherwise. Default true.
     */
    public void setAssumePCSuperclass (boolean assume)
    {
        _assumeSuper = assume;
    }

    public ClassMetaData generateMetaData (Class cls)
    {
        ClassMetaDataImpl meta = new ClassMetaDataImpl (cls);
        JDOImplHelper helper = ImplHelper.getJDOHelper ();
        // A registered class is answered from the helper alone and nothing is reflected. The name
        // and type arrays are read by the same index, so names[i] has type types[i].
        if (_implHelper && helper.getRegisteredClasses ().contains (cls))
        {
            meta.setPCSuperclass (helper.getPersistenceCapableSuperclass
                (cls));
            String[] names = helper.getFieldNames (cls);
            Class[] types = helper.getFieldTypes (cls);
            for (int i = 0; i < names.length; i++)
                meta.addDeclaredField (new FieldMetaDataImpl (names[i],
                    types[i]));
            return meta;
        }

        Class sup = cls.getSuperclass ();
        // With the flag on, any superclass outside java. and javax. becomes the PC superclass,
        // such as a user base class. A class that directly extends Object gets none.
        if (_assumeSuper && sup != null && !isJava (sup))
            meta.setPCSuperclass (sup);

        Field[] fields = cls.getDeclaredFields ();
        boolean enhanced = PersistenceCapable.class.isAssignableFrom (cls);
        for (int i = 0; i < fields.length; i++)
        {
            int mods = fields[i].getModifiers ();
            // On a class implementing PersistenceCapable, every declared field whose name starts
            // with jdo is skipped as well, whatever its modifiers.
            if (Modifier.isStatic (mods) || Modifier.isFinal (mods)
                || Modifier.isTransient (mods) || fields[i].isSynthetic ()
                || enhanced && fields[i].getName ().startsWith ("jdo"))
                continue;
            Class type = fields[i].getType ();
            int code = getTypeCode (type);
            // A user interface or PersistenceCapable type yields TYPE_PC_OBJECT and is skipped. A
            // java interface other than Collection or Map, such as java.io.Serializable, yields
            // TYPE_OBJECT and is skipped by the second test, as is a field typed Object itself.
            if (code == JDOTypes.TYPE_PC_OBJECT || code == JDOTypes.TYPE_OBJECT
                && (type == Object.class || type.isInterface ()))
                continue;
            meta.addDeclaredField (new FieldMetaDataImpl (fields[i].getName (),
                type));
        }
        return meta;
    }

    /**
     * The {@link JDOTypes} code of a class: 15 for persistence-capable classes, 27 for
     * PersistenceCapable itself and user interfaces, 10 for other objects.
     */
    public static int getTypeCode (Class cls)
    {
        if (cls.isPrimitive ())
        {
            if (cls == boolean.class)
                return JDOTypes.TYPE_BOOLEAN;
            if (cls == byte.class)
                return JDOTypes.TYPE_BYTE;
            if (cls == char.class)
                return JDOTypes.TYPE_CHAR;
            if (cls == double.class)
                return JDOTypes.TYPE_DOUBLE;
            if (cls == float.class)
                return JDOTypes.TYPE_FLOAT;
            if (cls == int.class)
                return JDOTypes.TYPE_INT;
            if (cls == long.class)
                return JDOTypes.TYPE_LONG;
            if (cls == short.class)
                return JDOTypes.TYPE_SHORT;
            // Among primitives only void reaches here.
            return JDOTypes.TYPE_OBJECT;
        }
        if (cls.isArray ())
            return JDOTypes.TYPE_ARRAY;
        // Types are matched by identity, not by assignability, so a field typed AtomicInteger is
        // not TYPE_NUMBER. The two arrays are parallel and must stay aligned entry for entry.
        Class[] objs = new Class[]{ String.class, Number.class,
            Boolean.class, Byte.class, Character.class, Double.class,
            Float.class, Integer.class, Long.class, Short.class,
            BigDecimal.class, BigInteger.class, Locale.class };
        int[] codes = new int[]{ JDOTypes.TYPE_STRING, JDOTypes.TYPE_NUMBER,
            JDOTypes.TYPE_BOOLEAN_OBJ, JDOTypes.TYPE_BYTE_OBJ,
            JDOTypes.TYPE_CHAR_OBJ, JDOTypes.TYPE_DOUBLE_OBJ,
            JDOTypes.TYPE_FLOAT_OBJ, JDOTypes.TYPE_INT_OBJ,
            JDOTypes.TYPE_LONG_OBJ, JDOTypes.TYPE_SHORT_OBJ,
            JDOTypes.TYPE_BIGDECIMAL, JDOTypes.TYPE_BIGINTEGER,
            JDOTypes.TYPE_LOCALE };
        for (int i = 0; i < objs.length; i++)
            if (cls == objs[i])
                return codes[i];
        if (Collection.class.isAssignableFrom (cls))
            return JDOTypes.TYPE_COLLECTION;
        if (Map.class.isAssignableFrom (cls))
            return JDOTypes.TYPE_MAP;
        if (Date.class.isAssignableFrom (cls))
            return JDOTypes.TYPE_DATE;
        // This test must precede the next one, since PersistenceCapable is assignable from itself
        // and would otherwise get TYPE_FCO.
        if (cls == PersistenceCapable.class
            || cls.isInterface () && !isJava (cls))
            return JDOTypes.TYPE_PC_OBJECT;
        if (PersistenceCapable.class.isAssignableFrom (cls))
            return JDOTypes.TYPE_FCO;
        return JDOTypes.TYPE_OBJECT;
    }

    private static boolean isJava (Class cls)
    {
        // This is a name prefix test only, so any class whose name begins java. or javax. counts.
        return cls.getName ().startsWith ("java.")
            || cls.getName ().startsWith ("javax.");
    }
}
