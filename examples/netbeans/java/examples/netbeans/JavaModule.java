/*
 * Bridges the NetBeans data-object and compiler APIs to two real compilers. mount walks a folder
 * and turns each .java file into a JavaSource, whose constructor runs javac's analysis to build
 * the source model of the types and fields declared in that file, then attaches a Compile cookie.
 * Compilation goes through Group, which gathers the sources of its compilers and runs ecj once
 * over all their files. The boot class directory is static state, copied at most once per
 * successful attempt and reused by every later compile.
 */
package examples.netbeans;

import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.netbeans.modules.java.JavaDataObject;
import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerGroup;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.src.ClassElement;
import org.openide.src.FieldElement;
import org.openide.src.Identifier;
import org.openide.src.SourceElement;
import org.openide.src.Type;

/**
 * The host's Java module: parses the Java sources of a mounted folder into
 * the source model and compiles them beside themselves (class files of
 * version 49, which the enhancer handles).
 */
public class JavaModule
{
    /**
     * Caches the directory made by bootClassPath; null until the first successful copy.
     */
    private static File _boot;

    /**
     * Make the data objects of the Java sources below the folder.
     */
    public static void mount (FileObject folder)
        throws IOException
    {
        // Each subfolder is mounted before the later siblings, and every .java file gets a
        // JavaSource, which parses the file in its constructor, so mounting costs one javac
        // analysis per file.
        FileObject[] kids = folder.getChildren ();
        for (int i = 0; i < kids.length; i++)
            if (kids[i].isFolder ())
                mount (kids[i]);
            else if ("java".equals (kids[i].getExt ()))
                new JavaSource (kids[i]);
    }

    /**
     * The root of the mounted file system of a file.
     */
    private static File root (FileObject fo)
    {
        // This root serves both as the source path for parsing and as the output and source path
        // for compiling.
        return FileUtil.toFile (fo.getFileSystem ().getRoot ());
    }

    /**
     * The VM class name of a type (java.lang.String, [I), or null if
     * primitive.
     */
    private static String vmName (TypeMirror type, Elements elems)
    {
        // Primitives have no class name of their own; returning null lets the array case below
        // pick a one-letter descriptor instead.
        if (type.getKind ().isPrimitive ())
            return null;
        if (type.getKind () == TypeKind.ARRAY)
        {
            TypeMirror comp = ((ArrayType) type).getComponentType ();
            String name = vmName (comp, elems);
            // The letter is chosen by the component kind's position in the list: int[] has kind
            // INT at index 4, giving 'I' and so "[I".
            if (name == null)
                return "[" + "ZBCSIJFD".charAt (Arrays.asList (new TypeKind[]{
                    TypeKind.BOOLEAN, TypeKind.BYTE, TypeKind.CHAR,
                    TypeKind.SHORT, TypeKind.INT, TypeKind.LONG,
                    TypeKind.FLOAT, TypeKind.DOUBLE }).indexOf
                    (comp.getKind ()));
            // Nested arrays gain another bracket, so int[][] becomes "[[I"; object components are
            // wrapped, so String[] becomes "[Ljava.lang.String;".
            return (name.startsWith ("[")) ? "[" + name : "[L" + name + ";";
        }
        // Binary names spell nested classes with a dollar sign, for example java.util.Map$Entry,
        // which matches the VM form.
        return elems.getBinaryName ((TypeElement) ((DeclaredType) type).
            asElement ()).toString ();
    }

    /**
     * The java.* classes of the running JDK, copied out once as the
     * compiler's boot class path.
     */
    private static synchronized File bootClassPath ()
        throws IOException
    {
        // The check sits inside the synchronized method so that concurrent compiles cannot both
        // start a copy.
        if (_boot != null)
            return _boot;
        File boot = Files.createTempDirectory ("nbboot").toFile ();
        Path root = FileSystems.getFileSystem (URI.create ("jrt:/")).
            getPath ("/modules/java.base");
        // Files.walk visits a directory before its contents, so each target directory exists
        // before the files inside it are copied; only the java package tree of java.base is
        // copied, not its javax or jdk packages.
        Iterator itr = Files.walk (root.resolve ("java")).iterator ();
        while (itr.hasNext ())
        {
            Path p = (Path) itr.next ();
            // Relative paths keep the package layout, for example java/lang/Object.class under the
            // temporary directory.
            Path to = boot.toPath ().resolve (root.relativize (p).toString ());
            if (Files.isDirectory (p))
                Files.createDirectories (to);
            else
                Files.copy (p, to);
        }
        // Set only after the whole copy succeeds, so a copy that throws leaves the cache empty and
        // the next call starts over in a new directory.
        _boot = boot;
        return _boot;
    }

    /**
     * The data object of a Java source, with its parsed classes and its
     * compiler.
     */
    public static class JavaSource
        extends JavaDataObject
    {
        private final SourceElement _source;

        JavaSource (FileObject pf)
            throws IOException
        {
            super (pf, null);
            // Parsing runs eagerly in the constructor; the Compile cookie is registered only after
            // the source model exists.
            _source = new SourceElement (this, parse ());
            getCookieSet ().add (new Compile (this));
        }

        /**
         * The classes of the file, resolved against its source path.
         */
        private ClassElement[] parse ()
            throws IOException
        {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler ();
            StandardJavaFileManager fm = javac.getStandardFileManager (null,
                null, null);
            // -proc:none skips annotation processing; the mounted root as source path lets javac
            // resolve other classes of the tree, such as a field's type declared in a sibling
            // file.
            JavacTask task = (JavacTask) javac.getTask (null, fm, null,
                Arrays.asList (new String[]{ "-proc:none", "-sourcepath",
                root (getPrimaryFile ()).getPath () }), null,
                fm.getJavaFileObjects (new File[]{
                FileUtil.toFile (getPrimaryFile ()) }));
            Elements elems = task.getElements ();
            List classes = new ArrayList ();
            for (Iterator itr = task.analyze ().iterator (); itr.hasNext ();)
            {
                TypeElement type = (TypeElement) itr.next ();
                // Keeps only types whose compilation unit is this very file, so classes resolved
                // through the source path do not end up in this file's model.
                if (!new File (Trees.instance (task).getPath (type).
                    getCompilationUnit ().getSourceFile ().toUri ()).equals
                    (FileUtil.toFile (getPrimaryFile ())))
                    continue;
                List fields = new ArrayList ();
                for (Iterator f = ElementFilter.fieldsIn (type.
                    getEnclosedElements ()).iterator (); f.hasNext ();)
                {
                    VariableElement field = (VariableElement) f.next ();
                    // Each field records its source type text and its VM name, for example int[]
                    // as "[I", while a plain int gets a null VM name.
                    fields.add (new FieldElement (Identifier.create (field.
                        getSimpleName ().toString ()), mods (field),
                        new Type (field.asType ().toString (), vmName
                        (field.asType (), elems))));
                }
                // A superclass of kind NONE, as for java.lang.Object or an interface, gives a null
                // superclass identifier.
                classes.add (new ClassElement (this, Identifier.create
                    (elems.getBinaryName (type).toString ()), mods (type),
                    (type.getSuperclass ().getKind () == TypeKind.NONE) ? null
                    : Identifier.create (vmName (type.getSuperclass (), elems)),
                    (FieldElement[]) fields.toArray
                    (new FieldElement[fields.size ()])));
            }
            return (ClassElement[]) classes.toArray
                (new ClassElement[classes.size ()]);
        }

        private static int mods (Element elem)
        {
            int mods = 0;
            // Matches keywords in the modifier set's text form; only these four map to
            // java.lang.reflect.Modifier bits and the rest, such as private, are dropped, so
            // private static final yields STATIC|FINAL = 8|16 = 24.
            String all = elem.getModifiers ().toString ();
            if (all.indexOf ("public") != -1)
                mods |= Modifier.PUBLIC;
            if (all.indexOf ("static") != -1)
                mods |= Modifier.STATIC;
            if (all.indexOf ("final") != -1)
                mods |= Modifier.FINAL;
            if (all.indexOf ("transient") != -1)
                mods |= Modifier.TRANSIENT;
            return mods;
        }

        public SourceElement getSource ()
        {
            return _source;
        }

        /**
         * The class files beside the source whose names start with its
         * classes' names.
         */
        public Collection getCompiledClasses ()
        {
            // For Person.java this accepts Person.class, Person$1.class and Person$Inner.class but
            // not PersonList.class; they are found only if the compile wrote them into the
            // source's own folder, which holds when the package matches the folder under the
            // mounted root.
            List compiled = new ArrayList ();
            FileObject[] kids = getPrimaryFile ().getParent ().getChildren ();
            for (int i = 0; i < kids.length; i++)
                if ("class".equals (kids[i].getExt ()) && (kids[i].getName ().
                    equals (getPrimaryFile ().getName ()) || kids[i].getName ().
                    startsWith (getPrimaryFile ().getName () + "$")))
                    compiled.add (kids[i]);
            return compiled;
        }
    }

    /**
     * The compiler of a Java source.
     */
    public static class Compile
        extends Compiler
        implements CompilerCookie.Build, CompilerCookie.Compile
    {
        private final JavaSource _source;

        Compile (JavaSource source)
        {
            _source = source;
        }

        public void addToJob (CompilerJob job, Compiler.Depth depth)
        {
            // Depth is ignored: each compiler contributes just its own source file.
            job.add (this);
        }

        public boolean isDepthSupported (Compiler.Depth depth)
        {
            return true;
        }

        public Class compilerGroupClass ()
        {
            return Group.class;
        }

        protected boolean isUpToDate ()
        {
            // Always reports stale, so no existing class files are consulted.
            return false;
        }
    }

    /**
     * Compiles its sources in one run, into the mounted root of the first.
     */
    public static class Group
        extends CompilerGroup
    {
        /**
         * Collected sources in the order their compilers were added, which is also their order on
         * the compiler's command line.
         */
        private final List _sources = new ArrayList ();

        public void add (Compiler c)
        {
            // Assumes every compiler handed in is a Compile from this module.
            _sources.add (((Compile) c)._source);
        }

        public boolean start ()
        {
            // Compliance and target 1.5 yield class files of version 49, while source 1.4 keeps
            // the accepted syntax at that level.
            List args = new ArrayList (Arrays.asList (new String[]{ "-1.5",
                "-source", "1.4", "-target", "1.5", "-nowarn", "-encoding",
                "UTF-8" }));
            try
            {
                args.add ("-bootclasspath");
                args.add (bootClassPath ().getPath ());
            }
            catch (IOException ioe)
            {
                // A failure to prepare the boot classes shows only as a failed start, with no
                // compiler output.
                return false;
            }
            // The first source's root serves as output and source path for all of them, so a group
            // needs at least one source and expects all of them under one mounted root.
            String root = root (((JavaSource) _sources.get (0)).
                getPrimaryFile ()).getPath ();
            args.addAll (Arrays.asList (new String[]{ "-d", root,
                "-sourcepath", root }));
            for (Iterator itr = _sources.iterator (); itr.hasNext ();)
                args.add (FileUtil.toFile (((JavaSource) itr.next ()).
                    getPrimaryFile ()).getPath ());
            StringWriter err = new StringWriter ();
            boolean ok = BatchCompiler.compile ((String[]) args.toArray
                (new String[args.size ()]), new PrintWriter (err),
                new PrintWriter (err), null);
            // Both compiler writers share one buffer, so errors and warnings are printed together
            // and only when the build fails.
            if (!ok)
                System.err.println (err);
            return ok;
        }
    }
}
