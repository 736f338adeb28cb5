package kodo.enhance;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Generates the Java source of a persistent class from its metadata: the
 * class with its persistent superclass, a private field and a bean getter
 * and setter for each declared field, and a public no-arg constructor.
 */
public class CodeGenerator
{
    private static final Localizer _loc = Localizer.forPackage
        (CodeGenerator.class);

    private final JDOConfiguration _conf;
    private final ClassMetaData _meta;
    private File _dir = null;
    /**
     * Null until generateCode runs, and also when generate returns null. In both cases writeCode
     * writes nothing.
     */
    private String _code = null;

    public CodeGenerator (JDOConfiguration conf, ClassMetaData meta)
    {
        _conf = conf;
        _meta = meta;
    }

    /**
     * The source root to write to; null for the current directory.
     */
    public void setDirectory (File dir)
    {
        _dir = dir;
    }

    /**
     * Generate the source, to be written by {@link #writeCode}.
     */
    public void generateCode ()
    {
        // Must run before writeCode; each call regenerates and replaces the earlier source.
        _code = generate ();
    }

    /**
     * Write the generated source to its package directory under the
     * source root; nothing when no source was generated.
     */
    public void writeCode ()
        throws IOException
    {
        if (_code == null)
            return;
        Class type = getGeneratedType ();
        // Missing package directories are created. For example, com.example.Foo under root src is
        // written to src/com/example/Foo.java. An existing file is overwritten.
        File dir = Files.getPackageFile ((_dir == null) ? new File (".")
            : _dir, packageName (type), true);
        File file = new File (dir, shortName (type) + ".java");
        Log log = _conf.getLog ("kodo.Tool");
        if (log.isInfoEnabled ())
            log.info (_loc.get ("write-code", file));
        Writer out = new FileWriter (file);
        try
        {
            out.write (_code);
        }
        finally
        {
            out.close ();
        }
    }

    /**
     * The metadata the source is generated from.
     */
    protected ClassMetaData getMetaData ()
    {
        return _meta;
    }

    /**
     * The class whose source is generated.
     */
    protected Class getGeneratedType ()
    {
        return _meta.getDescribedType ();
    }

    /**
     * The source of the class, or null for none.
     */
    protected String generate ()
    {
        Class type = getGeneratedType ();
        String pkg = packageName (type);
        StringBuffer buf = header (type, _loc.get ("code-comment",
            type.getName ()), (_meta.getPCSuperclass () == null) ? null
            : "extends " + typeName (_meta.getPCSuperclass (), pkg));

        // The TreeSet drops duplicates and fixes one order for both the field and accessor loops.
        // It needs FieldMetaData to be comparable, or adding throws ClassCastException.
        TreeSet fields = new TreeSet (Arrays.asList
            (_meta.getDeclaredFields ()));
        fields.addAll (Arrays.asList (_meta.getDeclaredUnmanagedFields ()));
        FieldMetaData fmd;
        for (Iterator itr = fields.iterator (); itr.hasNext ();)
        {
            fmd = (FieldMetaData) itr.next ();
            buf.append ("    private ").append (typeName
                (fmd.getDeclaredType (), pkg)).append (' ').
                append (fmd.getName ()).append (";\n");
        }
        buf.append ("\n    public ").append (shortName (type)).
            append (" ()\n    {\n    }\n");

        String name;
        String cap;
        for (Iterator itr = fields.iterator (); itr.hasNext ();)
        {
            fmd = (FieldMetaData) itr.next ();
            name = fmd.getName ();
            // "name" gives getName and setName.
            cap = StringUtils.capitalize (name);
            buf.append ("\n    public ").append (typeName
                (fmd.getDeclaredType (), pkg)).append (" get").append (cap).
                append (" ()\n    {\n        return ").append (name).
                append (";\n    }\n");
            buf.append ("\n    public void set").append (cap).append (" (").
                append (typeName (fmd.getDeclaredType (), pkg)).append (' ').
                append (name).append (")\n    {\n        this.").append (name).
                append (" = ").append (name).append (";\n    }\n");
        }
        return buf.append ("}\n").toString ();
    }

    /**
     * The package line, the class comment and the class line with the
     * given extends/implements clause, up to the opening brace.
     */
    protected static StringBuffer header (Class type, String comment,
        String clause)
    {
        StringBuffer buf = new StringBuffer ();
        String pkg = packageName (type);
        // A type in the default package gets no package line.
        if (pkg.length () > 0)
            buf.append ("package ").append (pkg).append (";\n\n");
        buf.append ("/**\n * ").append (comment).append ("\n */\n");
        buf.append ("public class ").append (shortName (type)).append ('\n');
        if (clause != null)
            buf.append ("    ").append (clause).append ('\n');
        return buf.append ("{\n");
    }

    /**
     * The source name of a type, short for java.lang and package types.
     */
    protected static String typeName (Class type, String pkg)
    {
        if (type.isArray ())
            return typeName (type.getComponentType (), pkg) + "[]";
        // Nested types turn '$' into '.'. A name is shortened only for java.lang or the same
        // non-empty package, e.g. java.lang.String gives String, p.Outer$Inner in package p gives
        // Outer.Inner, and java.util.Date stays in full.
        String name = type.getName ().replace ('$', '.');
        String typePkg = packageName (type);
        if ("java.lang".equals (typePkg) || typePkg.equals (pkg)
            && pkg.length () > 0)
            return name.substring (typePkg.length () + 1);
        return name;
    }

    protected static String packageName (Class type)
    {
        int dot = type.getName ().lastIndexOf ('.');
        // A name without a dot, e.g. "Foo" or "int", gives "".
        return (dot == -1) ? "" : type.getName ().substring (0, dot);
    }

    protected static String shortName (Class type)
    {
        return type.getName ().substring (type.getName ().lastIndexOf ('.')
            + 1);
    }
}
