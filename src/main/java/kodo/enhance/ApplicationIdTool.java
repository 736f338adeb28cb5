/*
 * Builds the source of an application identity class as one string: field declarations, the two
 * constructors, toString, hashCode and equals. Each part is emitted by a loop over the primary key
 * fields in the metadata's order. The string constructor and toString are written as inverses.
 * toString joins each key's text with "::", and parse turns each text back into the key's type, so
 * an id that is printed and then parsed gets the same keys. generate returns null for classes that
 * need no id class, and the inherited writeCode then writes nothing.
 */
package kodo.enhance;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.util.UserException;

import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;

/**
 * Generates the Java source of the application identity class of a
 * persistent class, as JDO asks for it: a public field per primary key
 * field, a no-arg constructor, a constructor parsing the
 * <code>toString</code> form (keys joined by <code>::</code>), and
 * <code>equals</code> and <code>hashCode</code> over the keys. Only the
 * least-derived class of an application identity hierarchy gets one.
 */
public class ApplicationIdTool
    extends CodeGenerator
{
    private static final Localizer _loc = Localizer.forPackage
        (ApplicationIdTool.class);

    public ApplicationIdTool (JDOConfiguration conf, ClassMetaData meta)
    {
        super (conf, meta);
    }

    /**
     * Overridden so the inherited writeCode names the file and package after the object id class
     * rather than the persistent class.
     */
    protected Class getGeneratedType ()
    {
        return getMetaData ().getObjectIdClass ();
    }

    protected String generate ()
    {
        ClassMetaData meta = getMetaData ();
        Class type = meta.getObjectIdClass ();
        if (meta.getIdentityType () != ClassMetaData.ID_APPLICATION
            || type == null || meta.getPCSuperclass () != null)
            return null;

        FieldMetaData[] pks = meta.getPrimaryKeyFields ();
        // typeName writes types in this package, and java.lang types, by their short name.
        String pkg = packageName (type);
        String name = shortName (type);
        StringBuffer buf = header (type, _loc.get ("id-comment",
            meta.getDescribedType ().getName ()),
            "implements java.io.Serializable");
        for (int i = 0; i < pks.length; i++)
            buf.append ("    public ").append (typeName
                (pks[i].getDeclaredType (), pkg)).append (' ').
                append (pks[i].getName ()).append (";\n");

        buf.append ("\n    public ").append (name).append (" ()\n    {\n")
            .append ("    }\n\n    public ").append (name).
            append (" (String str)\n    {\n");
        // With more than one key, the split limit is the key count, so any further "::" stays in
        // the last part: two keys and "a::b::c" give "a" and "b::c". A single key takes the whole
        // string unsplit.
        if (pks.length > 1)
            buf.append ("        String[] parts = str.split (\"::\", ").
                append (pks.length).append (");\n");
        for (int i = 0; i < pks.length; i++)
            buf.append ("        ").append (pks[i].getName ()).append (" = ").
                append (parse (pks[i], (pks.length > 1) ? "parts[" + i + "]"
                : "str")).append (";\n");

        buf.append ("    }\n\n    public String toString ()\n    {\n")
            .append ("        return ");
        for (int i = 0; i < pks.length; i++)
        {
            if (i > 0)
                buf.append ("\n            + \"::\" + ");
            buf.append ("String.valueOf (").append (pks[i].getName ());
            // A date is written as its millisecond count, which the Date branch of parse reads
            // back with Long.parseLong.
            if (pks[i].getDeclaredType () == Date.class)
                buf.append (".getTime ()");
            buf.append (')');
        }

        // hashCode starts at 17 and multiplies by 31 before adding each key; one int key of 5
        // gives 17 * 31 + 5 = 532. A null object key adds 0.
        buf.append (";\n    }\n\n    public int hashCode ()\n    {\n")
            .append ("        int hash = 17;\n");
        for (int i = 0; i < pks.length; i++)
        {
            Class pk = pks[i].getDeclaredType ();
            String field = pks[i].getName ();
            buf.append ("        hash = hash * 31 + ");
            if (pk.isPrimitive ())
                buf.append ("new ").append (wrapper (pk)).append (" (").
                    append (field).append (").hashCode ();\n");
            else
                buf.append ("((").append (field).append (" == null) ? 0 : ").
                    append (field).append (".hashCode ());\n");
        }

        // The chain starts from true so that each key can append an && clause the same way;
        // primitives compare with == and objects compare null-safely with equals.
        buf.append ("        return hash;\n    }\n\n    public boolean ")
            .append ("equals (Object other)\n    {\n        if (!(other ")
            .append ("instanceof ").append (name).append ("))\n")
            .append ("            return false;\n        ").append (name)
            .append (" _other = (").append (name).append (") other;\n")
            .append ("        return true");
        for (int i = 0; i < pks.length; i++)
        {
            String field = pks[i].getName ();
            buf.append ("\n            && ");
            if (pks[i].getDeclaredType ().isPrimitive ())
                buf.append (field).append (" == _other.").append (field);
            else
                buf.append ("((").append (field).append (" == null) ? _other.").
                    append (field).append (" == null : ").append (field).
                    append (".equals (_other.").append (field).append ("))");
        }
        return buf.append (";\n    }\n}\n").toString ();
    }

    /**
     * The expression turning the string <code>str</code> into a key value.
     */
    private static String parse (FieldMetaData pk, String str)
    {
        // The checks run in order, so char and Character are handled before the generic branches;
        // Character has no valueOf that takes a string.
        Class type = pk.getDeclaredType ();
        if (type == String.class)
            return str;
        if (type == char.class)
            return str + ".charAt (0)";
        if (type == Character.class)
            return "new Character (" + str + ".charAt (0))";
        if (type == boolean.class)
            return "Boolean.valueOf (" + str + ").booleanValue ()";
        // Other primitives call their wrapper's parse method: long gives "Long.parseLong (s)" and
        // int gives "Integer.parseInt (s)".
        if (type.isPrimitive ())
            return wrapper (type) + ".parse" + StringUtils.capitalize
                (type.getName ()) + " (" + str + ")";
        if (type == BigDecimal.class || type == BigInteger.class)
            return "new " + type.getName () + " (" + str + ")";
        if (type == Date.class)
            return "new java.util.Date (Long.parseLong (" + str + "))";
        // Remaining java.lang types such as Long or Boolean use their static valueOf; Object and
        // Number are excluded because they have none that takes a string. Any other type throws,
        // which stops generate before any source is kept.
        if (type.getName ().startsWith ("java.lang.")
            && type != Object.class && type != Number.class)
            return typeName (type, "") + ".valueOf (" + str + ")";
        throw new UserException (_loc.get ("bad-pk-type", pk, type));
    }

    /**
     * The simple name of the wrapper of a primitive type.
     */
    private static String wrapper (Class prim)
    {
        // int and char are the only primitives whose wrapper name is not the capitalized primitive
        // name.
        if (prim == int.class)
            return "Integer";
        if (prim == char.class)
            return "Character";
        return StringUtils.capitalize (prim.getName ());
    }
}
