// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.jot;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.vfs.Url;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The source model of a project: its sources are read (with javac, which
 * compiles nothing here) again whenever one changed.
 */
public class JotPackages
{
    private final JBProject _project;
    private final Map _files = new HashMap ();
    private final Map _classes = new HashMap ();
    private long _read = -1;

    public JotPackages (JBProject project)
    {
        _project = project;
    }

    public JotSourceFile getSourceFile (Url url)
    {
        read ();
        return (JotSourceFile) _files.get (url.getFileObject ());
    }

    /**
     * The class of the given name declared in the sources, or null.
     */
    public JotClass getClass (String name, int flags)
    {
        read ();
        return (JotClass) _classes.get (name);
    }

    public void checkReread (JotSourceFile file)
    {
        read ();
    }

    private synchronized void read ()
    {
        List files = new ArrayList ();
        Url[] src = _project.getPaths ().getSourcePath ();
        long last = 0;
        for (int i = 0; i < src.length; i++)
            last = Math.max (last, list (src[i].getFileObject (), files));
        if (last <= _read || files.isEmpty ())
            return;
        _read = last;
        _files.clear ();
        _classes.clear ();

        JavaCompiler javac = ToolProvider.getSystemJavaCompiler ();
        StandardJavaFileManager fm = javac.getStandardFileManager (null, null,
            null);
        JavacTask task = (JavacTask) javac.getTask (null, fm,
            new DiagnosticCollector (), Arrays.asList (new String[]{ "-proc:none" }),
            null, fm.getJavaFileObjectsFromFiles (files));
        try
        {
            Iterable units = task.parse ();
            task.analyze ();
            for (Iterator i = units.iterator (); i.hasNext ();)
            {
                CompilationUnitTree unit = (CompilationUnitTree) i.next ();
                String pkg = (unit.getPackageName () == null) ? ""
                    : unit.getPackageName ().toString ();
                List classes = new ArrayList ();
                for (Iterator j = unit.getTypeDecls ().iterator (); j.hasNext ();)
                {
                    Object decl = j.next ();
                    if (!(decl instanceof ClassTree))
                        continue;
                    String name = ((pkg.length () == 0) ? "" : pkg + ".")
                        + ((ClassTree) decl).getSimpleName ();
                    JotClass cls = toJot (task.getElements ().getTypeElement (name));
                    classes.add (cls);
                    _classes.put (name, cls);
                }
                _files.put (new File (unit.getSourceFile ().toUri ()),
                    new JotSourceFile (pkg, (JotClass[]) classes.toArray
                    (new JotClass[classes.size ()])));
            }
        }
        catch (java.io.IOException ioe)
        {
            throw new IllegalStateException (ioe.toString ());
        }
    }

    private static long list (File dir, List files)
    {
        long last = 0;
        File[] all = dir.listFiles ();
        for (int i = 0; all != null && i < all.length; i++)
        {
            if (all[i].isDirectory ())
                last = Math.max (last, list (all[i], files));
            else if (all[i].getName ().endsWith (".java"))
            {
                files.add (all[i]);
                last = Math.max (last, all[i].lastModified ());
            }
        }
        return last;
    }

    private static JotClass toJot (TypeElement type)
    {
        List fields = new ArrayList ();
        for (Iterator i = type.getEnclosedElements ().iterator (); i.hasNext ();)
        {
            Element e = (Element) i.next ();
            if (e.getKind () == ElementKind.FIELD)
                fields.add (new JotField (e.getSimpleName ().toString (),
                    toJot (e.asType ()), modifiers (e.getModifiers ())));
        }
        TypeMirror sup = type.getSuperclass ();
        return new JotClass (type.getQualifiedName ().toString (),
            (sup.getKind () == TypeKind.NONE) ? null : toJot (sup),
            (JotField[]) fields.toArray (new JotField[fields.size ()]));
    }

    private static JotType toJot (TypeMirror type)
    {
        String name = type.toString ();
        int generic = name.indexOf ('<');
        return new JotType ((generic == -1) ? name : name.substring (0, generic));
    }

    private static int modifiers (Set mods)
    {
        String s = mods.toString ().toLowerCase ();
        int m = 0;
        String[] names = { "public", "private", "protected", "static", "final",
            "transient", "volatile" };
        int[] bits = { Modifier.PUBLIC, Modifier.PRIVATE, Modifier.PROTECTED,
            Modifier.STATIC, Modifier.FINAL, Modifier.TRANSIENT,
            Modifier.VOLATILE };
        for (int i = 0; i < names.length; i++)
            if (s.indexOf (names[i]) != -1)
                m |= bits[i];
        return m;
    }
}
