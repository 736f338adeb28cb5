/*
 * Resolves a command-line argument to loaded classes: parseClasses picks how to find the class
 * names from the argument's suffix, then loads each name through the configured loader or the
 * thread's context loader. Source files are scanned token by token for the package and the public
 * top-level type. Metadata files are read with SAX, which collects each class element under the
 * package element before it. Any failure, checked or not, surfaces as an IllegalArgumentException
 * naming the argument.
 */
package com.belridex.meta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import serp.bytecode.Project;
import serp.util.Localizer;

/**
 * Turns a command-line argument into the classes it names: a class name, a
 * <code>.class</code> file, a <code>.java</code> file (its public class) or
 * a <code>.jdo</code> metadata file (every class it describes).
 */
public class ClassArgParser
{
    private static final Localizer _loc = Localizer.forPackage
        (ClassArgParser.class);

    private ClassLoader _loader = null;
    private EntityResolver _resolver = null;

    /**
     * The loader that classes are loaded with; the thread's context loader
     * by default.
     */
    public void setClassLoader (ClassLoader loader)
    {
        _loader = loader;
    }

    /**
     * Resolves the DTD of <code>.jdo</code> files; without one, DTDs are not
     * read.
     */
    public void setEntityResolver (EntityResolver resolver)
    {
        _resolver = resolver;
    }

    /**
     * The classes that <code>arg</code> names.
     *
     * @throws IllegalArgumentException if a file cannot be read or a class
     * cannot be loaded
     */
    public Class[] parseClasses (String arg)
    {
        try
        {
            String[] names;
            if (arg.endsWith (".class"))
                names = new String[] {
                    new Project ().loadClass (new File (arg)).getName () };
            else if (arg.endsWith (".java"))
                names = new String[] { javaClassName (new File (arg)) };
            else if (arg.endsWith (".jdo"))
                names = jdoClassNames (new File (arg));
            else
                names = new String[] { arg };

            ClassLoader loader = (_loader != null) ? _loader
                : Thread.currentThread ().getContextClassLoader ();
            Class[] classes = new Class[names.length];
            // Passing false to Class.forName loads each class without running its static
            // initializers.
            for (int i = 0; i < names.length; i++)
                classes[i] = Class.forName (names[i], false, loader);
            return classes;
        }
        catch (Exception e)
        {
            // Wraps every failure, including the IOException thrown when a source file declares no
            // type, and keeps the cause.
            throw new IllegalArgumentException (_loc.get ("bad-arg", arg,
                e.toString ()), e);
        }
    }

    /**
     * The package and the public (else the first) top-level type of a
     * source file.
     */
    private static String javaClassName (File file)
        throws IOException
    {
        Reader in = new BufferedReader (new FileReader (file));
        try
        {
            StreamTokenizer tok = new StreamTokenizer (in);
            // Making the slash ordinary means only the two Java comment forms, not a lone slash,
            // start comments; the default quote handling keeps braces inside literals out of the
            // depth count.
            tok.ordinaryChar ('/');
            tok.slashSlashComments (true);
            tok.slashStarComments (true);
            // Underscore and dollar become identifier characters; since digits and dots already
            // continue words, a dotted package name such as a.b arrives as one word.
            tok.wordChars ('_', '_');
            tok.wordChars ('$', '$');

            String pkg = null;
            String name = null;
            String prev = null;
            boolean pub = false;
            int depth = 0;
            while (tok.nextToken () != StreamTokenizer.TT_EOF)
            {
                String word = (tok.ttype == StreamTokenizer.TT_WORD)
                    ? tok.sval : null;
                if (tok.ttype == '{')
                    depth++;
                else if (tok.ttype == '}')
                    depth--;
                // A brace or semicolon ends a declaration, so a public modifier only counts for
                // the type named in that same declaration.
                if (tok.ttype == '{' || tok.ttype == ';')
                    pub = false;
                else if (depth == 0 && word != null)
                {
                    // Only tokens at depth 0 count, so nested types and members are ignored; for
                    // package a.b; public class C { the word a.b follows package, public sets the
                    // flag, and C follows class, giving a.b.C.
                    if ("package".equals (prev))
                        pkg = word;
                    else if ("public".equals (word))
                        pub = true;
                    else if ("class".equals (prev) || "interface".equals (prev)
                        || "enum".equals (prev))
                    {
                        // A non-public type is kept only if none was seen before; a public one
                        // replaces it and ends the scan, so class A {} public class B {} gives B.
                        if (pub || name == null)
                            name = word;
                        if (pub)
                            break;
                    }
                }
                // Non-word tokens reset prev to null, so a name only counts when it directly
                // follows the keyword.
                prev = word;
            }
            if (name == null)
                throw new IOException (_loc.get ("no-type", file));
            return (pkg == null) ? name : pkg + "." + name;
        }
        finally
        {
            in.close ();
        }
    }

    /**
     * The classes of the <code>class</code> elements of a metadata file,
     * qualified by their <code>package</code> elements.
     */
    private String[] jdoClassNames (File file)
        throws Exception
    {
        final List names = new ArrayList ();
        DefaultHandler handler = new DefaultHandler ()
        {
            private String _pkg = "";

            public void startElement (String uri, String local, String qName,
                Attributes attrs)
            {
                String name = attrs.getValue ("name");
                // Each package element sets the prefix for the class elements after it, so a
                // package named a followed by a class named B gives a.B; an empty prefix leaves
                // the name unqualified.
                if ("package".equals (qName))
                    _pkg = (name == null) ? "" : name;
                else if ("class".equals (qName))
                    names.add ((_pkg.length () == 0) ? name : _pkg + "." + name);
            }

            public InputSource resolveEntity (String pub, String sys)
                throws IOException, SAXException
            {
                // SAX asks this handler for entities because DefaultHandler is also an
                // EntityResolver; an empty input source is returned whenever the configured
                // resolver is absent or returns none.
                InputSource src = (_resolver == null) ? null
                    : _resolver.resolveEntity (pub, sys);
                return (src != null) ? src
                    : new InputSource (new StringReader (""));
            }
        };
        SAXParserFactory.newInstance ().newSAXParser ().parse (file, handler);
        return (String[]) names.toArray (new String[names.size ()]);
    }
}
