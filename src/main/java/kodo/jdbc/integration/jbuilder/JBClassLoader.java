/*
 * Makes classes of the active JBuilder project loadable whether or not they have been compiled.
 * Parent delegation runs first. findClass then tries a name lookup through a project loader that
 * searches the source path before the class path. If that lookup finds nothing, findClass builds a
 * stub class from JBuilder's parsed source model, carrying only the superclass and the declared
 * fields, and defines it. Resources are looked up through the same project loader. The Resolver
 * puts this loader behind a MultiClassLoader for use as a Kodo ClassResolver.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.jot.JotClass;
import com.borland.jbuilder.jot.JotField;
import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.jot.JotType;
import com.borland.jbuilder.jot.JotVariable;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;

import kodo.util.ClassResolver;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.BCField;
import serp.bytecode.Project;
import serp.util.MultiClassLoader;
import serp.util.Strings;

/**
 * Class loader that loads JBuilder-specific classes; simply delegates
 * to normal system class loader for other classes.
 *
 */
public final class JBClassLoader
    extends ClassLoader {
    /**
     * Bytecode project that holds each stub class built by findClass.
     */
    private final Project _project = new Project();
    private final BCClassLoader _loader;
    /**
     * Taken from the browser's active project at construction time, so switching projects later
     * does not change where names and resources are looked up.
     */
    private ClassLoader _resource;

    public JBClassLoader() {
        this(false);
    }

    public JBClassLoader(boolean useParent) {
        // The parent is the loader that loaded this class, so the standard loadClass asks it
        // first, and findClass runs only for names it cannot load.
        super(JBClassLoader.class.getClassLoader());
        if (useParent)
            _loader = new BCClassLoader(_project, getClass().getClassLoader());
        else
            _loader = new BCClassLoader(_project);

        // Exceptions from building the project loader are printed and swallowed, so construction
        // still succeeds.
        try {
            _resource = JBProjectLoader.getClassLoader
                (Browser.getActiveBrowser().getActiveProject(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected URL findResource(String name) {
        return _resource.getResource(name);
    }

    /**
     * The metadata parser looks its files up with getResources, so this must search the project too.
     */
    protected Enumeration findResources(String name)
        throws IOException {
        return _resource.getResources(name);
    }

    /**
     * Synchronized so two threads cannot build and define a stub for the same name at the same
     * moment. Unlike the resource loader, the project is read from the active browser at every
     * call.
     */
    protected synchronized Class findClass(String name)
        throws ClassNotFoundException {
        Class prim = checkSystemClass(name);
        if (prim != null)
            return prim;

        JBProject project = (JBProject) Browser.getActiveBrowser()
            .getActiveProject();

        JotPackages packages = project.getJotPackages();
        // If the parsed source model has no such class, ClassNotFoundException is thrown, as the
        // ClassLoader contract expects.
        JotClass clazz = packages.getClass(name, 2);
        if (clazz == null)
            throw new ClassNotFoundException(name);

        // build a stub class holding the superclass and fields of the source
        BCClass bc = _project.loadClass(name, null);
        JotType superType = clazz.getSuperclass();
        if (superType != null)
            bc.setSuperclass(superType.getFullName());

        JotField[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            BCField bfield = bc.declareField(((JotVariable) fields[i]).
                getName(), (((JotVariable) fields[i]).getType()).
                getFullName());
            // Only the static, transient and final flags are copied from the source modifiers onto
            // the stub field.
            int mod = fields[i].getModifiers();
            bfield.setStatic(Modifier.isStatic(mod));
            bfield.setTransient(Modifier.isTransient(mod));
            bfield.setFinal(Modifier.isFinal(mod));
        }
        byte[] bytes = bc.toByteArray();
        return defineClass(name, bytes, 0, bytes.length);
    }

    /**
     * First resolves the name through the project loader. If that lookup throws a
     * RuntimeException, only names beginning with '[' go further: the character just before the
     * last is matched against the primitive descriptor letters. Every other outcome returns null,
     * which sends findClass on to the source model.
     */
    private Class checkSystemClass(String name) {
        try {
            return Strings.toClass(name, _resource);
        } catch (RuntimeException re) {
            if (name == null || "".equals(name)) {
                return null;
            } else if (name.charAt(0) != '[') {
                return null;
            } else {
                // array classes have to be loaded manually
                int index = name.lastIndexOf("[");
                if (index < 0 || index < name.length() - 2) {
                    return null;
                } else {
                    switch (name.charAt(name.length() - 2)) {
                        case 'Z':
                            return boolean[].class;
                        case 'B':
                            return byte[].class;
                        case 'C':
                            return char[].class;
                        case 'S':
                            return short[].class;
                        case 'I':
                            return int[].class;
                        case 'J':
                            return long[].class;
                        case 'F':
                            return float[].class;
                        case 'D':
                            return double[].class;
                        default:
                            return null;
                    }
                }
            }
        }
    }

    /**
     * Wraps the given loader, so its classes and stubs are shared with whoever already holds it.
     */
    public static ClassResolver getResolver(JBClassLoader loader) {
        return new Resolver(loader);
    }

    /**
     * Builds a new JBClassLoader inside the resolver, tied to the browser's active project at this
     * moment.
     */
    public static ClassResolver getResolver() {
        return new Resolver(null);
    }

    /**
     * Combines this class's own loader, the constructing thread's context loader and a
     * JBClassLoader, added in that order. It hands out the same combined loader for every request.
     */
    private static class Resolver
        implements ClassResolver {
        private ClassLoader loader;

        Resolver(JBClassLoader jloader) {
            MultiClassLoader loader = new MultiClassLoader();
            loader.addClassLoader(getClass().getClassLoader());
            loader.addClassLoader(Thread.currentThread()
                .getContextClassLoader());
            if (jloader == null)
                loader.addClassLoader(new JBClassLoader());
            else
                loader.addClassLoader(jloader);
            this.loader = loader;
        }

        /**
         * Both arguments are ignored, and the single combined loader is always returned.
         */
        public ClassLoader getClassLoader(Class c, ClassLoader loader) {
            return this.loader;
        }
    }
}
