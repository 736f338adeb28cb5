/*
 * Class loader that synthesizes classes from the NetBeans source model when they cannot be loaded
 * as usual. Names first go through checkSystemClass, which resolves them against an NbClassLoader
 * with a fallback for array descriptors. Otherwise findClass looks up the source ClassElement,
 * builds a serp BCClass in _project, copies the superclass and each field's name, type and static,
 * transient and final flags, and defines the resulting bytes. Resources come from the
 * NbClassLoader, and getResolver combines this loader with two others for class resolution.
 */
package kodo.jdbc.integration.netbeans;

import java.lang.reflect.Modifier;
import java.net.URL;

import kodo.util.ClassResolver;

import org.openide.execution.NbClassLoader;
import org.openide.src.ClassElement;
import org.openide.src.FieldElement;
import org.openide.src.Identifier;
import org.openide.src.MemberElement;
import org.openide.src.Type;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.BCField;
import serp.bytecode.Project;
import serp.util.MultiClassLoader;
import serp.util.Strings;

/**
 * Netbeans variant on dynamic class loader.  This class loader knows
 * how to search the filesystem sourcepath as well as the classpath for
 * existing metadata.
 *
 */
public final class NbDynamicClassLoader 
    extends ClassLoader {

    /**
     * Holds the BCClass definitions that findClass builds; loadClass(name, null) returns the
     * project's class object for that name.
     */
    private final Project _project = new Project();
    private final BCClassLoader _loader;
    private NbClassLoader _resource;

    public NbDynamicClassLoader() {
        this(false);
    }

    public NbDynamicClassLoader(boolean useParent) {
        // The parent is the loader of this class, so standard delegation tries it first and
        // findClass runs only for names the parent cannot load.
        super(NbDynamicClassLoader.class.getClassLoader());
        if (useParent)
            _loader = new BCClassLoader(_project, getClass().getClassLoader());
        else
            _loader = new BCClassLoader(_project);
        _resource = new NbClassLoader();
    }

    /**
     * Resources are looked up only through the NbClassLoader, not through the bytecode project.
     */
    protected URL findResource(String name) {
    	return _resource.getResource(name);
   	}

    protected Class findClass(String name) 
        throws ClassNotFoundException {
    	// A non-null result from the system lookup is returned unchanged, and no class is
    	// synthesized from source.
    	Class prim = checkSystemClass(name);
    	if (prim != null)
    		return prim;

        // The name is looked up in the source model; with no matching source the class cannot be
        // built, so loading fails.
        ClassElement ce = ClassElement.forName(name);
        if (ce == null)
            throw new ClassNotFoundException(name);

        BCClass bc = _project.loadClass(name, null);

        /** now transfer over the superclass */
        final Identifier superName = ce.getSuperclass();
        // Neither the full name "Object" nor the name java.lang.Object is set as superclass, so
        // such classes keep the BCClass default.
        if (superName != null && 
            !"Object".equals(superName.getFullName()) && !Object.class.getName().equals(superName.getName()))
            bc.setSuperclass(superName.getFullName());

        /** now transfer over the fields */
        final FieldElement[] fields = ce.getFields();
        String typeName = null;
        for (int i = 0; i < fields.length; i++) {
            final Type type = fields[i].getType();
            // Primitive field types use their source spelling, for example "int"; other types use
            // their VM class name.
            if (type.isPrimitive())
                typeName = type.getFullString();
            else
                typeName = type.getVMClassName();
            // Only name, type and the static, transient and final flags are copied; access
            // modifiers and methods are not carried over.
            final BCField bfield = bc.declareField(((MemberElement)fields[i]).getName().getName(), typeName);
            final int mod = ((MemberElement)fields[i]).getModifiers();
            bfield.setStatic(Modifier.isStatic(mod));
            bfield.setTransient(Modifier.isTransient(mod));
            bfield.setFinal(Modifier.isFinal(mod));
        }

        byte[] bytes = bc.toByteArray();
        return defineClass(name, bytes, 0, bytes.length);
    }

    /**
     * Returns null on failure so that findClass falls through to the source model. In the
     * fallback, null, empty names, names not starting with '[', and names whose last '[' lies
     * before the final two characters all yield null; otherwise the character second from the end
     * selects a primitive array class.
     */
    private Class checkSystemClass(String name) {
        try {
            return Strings.toClass(name, _resource);
        }
        catch (RuntimeException re) {
            if( (name == null) || ("".equals(name)))
                return null;
            if(name.charAt(0) != '[')
                return null;
            int index = name.lastIndexOf("[");
            if(index < 0 || index < (name.length() - 2))
                return null;

            switch(name.charAt(name.length() - 2)) {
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
            }
            return null;
        }
    }
    
    /**
     * Each call builds a new Resolver with its own combined loader.
     */
    public static ClassResolver getResolver() {
        return new Resolver();
    }
    
    private static class Resolver
        implements ClassResolver {
        private ClassLoader loader;
        
        /**
         * Loaders are added in this order: this class's loader, the calling thread's context
         * loader, then a new NbDynamicClassLoader without parent delegation.
         */
        Resolver() {
            MultiClassLoader loader = new MultiClassLoader();
            loader.addClassLoader(getClass().getClassLoader());
            loader.addClassLoader(Thread.currentThread().getContextClassLoader());
            loader.addClassLoader(new NbDynamicClassLoader(false));
            this.loader = loader;
        }
        /**
         * Both arguments are ignored; the same combined loader is returned for every class.
         */
        public ClassLoader getClassLoader(Class c, ClassLoader loader) {
            return this.loader;
        }
    }    
}
