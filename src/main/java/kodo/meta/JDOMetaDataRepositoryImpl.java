package kodo.meta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalException;
import kodo.util.ImplHelper;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 *  Repository of class metadata. Metadata is parsed on demand and cached
 *  by described type.
 */
public class JDOMetaDataRepositoryImpl
    implements JDOMetaDataRepository {
    private static final ClassMetaData[] EMPTY_META = new ClassMetaData[0];
    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataRepositoryImpl.repositoryClass == null
            ? (JDOMetaDataRepositoryImpl.repositoryClass =
                classForName("kodo.meta.JDOMetaDataRepositoryImpl"))
            : JDOMetaDataRepositoryImpl.repositoryClass);

    private final Map _metas = Collections.synchronizedMap (new HashMap ());
    private final Map _oids = Collections.synchronizedMap (new HashMap ());
    private final Map _impls = Collections.synchronizedMap (new HashMap ());
    private final Map _subs = Collections.synchronizedMap (new HashMap ());
    private final Set _pcNames;
    private final JDOConfiguration _conf;

    private JDOMetaDataGenerator _generator = null;
    private JDOMetaDataParser _parser = null;
    private int _validate = ClassMetaData.VALIDATE_UNENHANCED;

    // classes that have been registered, but not processed
    private final Collection _registered = new HashSet ();

    // set of class metas that need to be resolved
    private final InheritanceSet _resolving = new InheritanceSet ();

    /**
     *  Create and configure a manager.
     */
    public JDOMetaDataRepositoryImpl (JDOConfiguration conf) {
        _conf = conf;
        String[] names = conf.getPersistentClassesList ();
        // An empty list leaves _pcNames null, which turns off the warning in registerClass for
        // undeclared types.
        if (names.length == 0)
            _pcNames = null;
        else
            _pcNames = new HashSet (Arrays.asList (names));
    }

    public JDOConfiguration getConfiguration () {
        return _conf;
    }

    public synchronized JDOMetaDataParser getParser () {
        if (_parser == null) {
            _parser = new JDOMetaDataParser (_conf);
            _parser.setRepository (this);
        }
        return _parser;
    }

    public synchronized void setParser (JDOMetaDataParser parser) {
        // Detaches the old parser so that its results no longer reach this repository.
        if (_parser != null)
            _parser.setRepository (null);
        if (parser != null)
            parser.setRepository (this);
        _parser = parser;
    }

    public synchronized JDOMetaDataGenerator getGenerator () {
        if (_generator == null)
            _generator = new JDOMetaDataGenerator (_conf);
        return _generator;
    }

    public synchronized void setGenerator (JDOMetaDataGenerator generator) {
        _generator = generator;
    }

    public int getValidate () {
        return _validate;
    }

    public void setValidate (int validate) {
        _validate = validate;
    }

    public synchronized ClassMetaData getMetaData
        (Class cls, ClassLoader pmLoader, boolean mustExist) {
        ClassMetaData meta = getMetaDataInternal (cls, pmLoader);

        if (meta == null && mustExist)
            throw new JDOMetaDataNotFoundException (_loc.get ("no-meta", cls));

        resolve (meta);
        return meta;
    }

    /**
     * Return or create metadata for the given class. Note that the given
     * metadata is not resolved when returned from this method.
     */
    private ClassMetaData getMetaDataInternal
        (Class cls, ClassLoader pmLoader) {
        if (cls == null)
            return null;

        // already have meta?
        ClassMetaData meta = (ClassMetaData) _metas.get (cls);
        if (meta != null)
            return meta;
        // A key mapped to null records a type that was already parsed and yielded no metadata. The
        // containsKey check stops each lookup of that type from parsing again.
        if (_metas.containsKey (cls)) // already looked for this type
            return null;

        // weed out primitives and java.* types
        if (cls.isPrimitive () || cls.getName ().startsWith ("java."))
            return null;

        try {
            // force initialization of the class
            Class.forName (cls.getName (), true, cls.getClassLoader ());
        }
        catch (Exception e) { }

        ClassLoader loader = _conf.getClassResolverInstance ().
            getClassLoader (cls, pmLoader);

        try {
            JDOMetaDataParser parser = getParser ();
            // The parser is shared, and its class loaders are set per call. Holding its lock from
            // setClassLoader through parse keeps another thread from swapping the loaders partway
            // through.
            synchronized (parser) {
                parser.setClassLoader (loader);
                parser.setPMClassLoader (pmLoader);
                parser.parse (cls);
            }
        } catch (IOException ioe) {
            throw new FatalException (ioe.toString (), ioe);
        }

        // check the result of the parse and cache
        meta = (ClassMetaData) _metas.get (cls);
        if (meta != null)
            return meta;

        // mark this type as un-parsable
        _metas.put (cls, null);
        return null;
    }

    /**
     * Resolve the given metadata.
     */
    private void resolve (ClassMetaData meta) {
        // validation mode VALIDATE_NORESOLVE skips resolution
        if (meta == null || _validate == ClassMetaData.VALIDATE_NORESOLVE
            || meta.isResolved ())
            return;

        // set super
        if (meta.getPCSuperclass () != null)
            meta.setPCSuperclassMetaData (getMetaData (meta.
                getPCSuperclass (), meta.getPMClassLoader (), true));

        // buffer the meta; only the outermost call drains the buffer
        if (!_resolving.add (meta) || _resolving.size () > 1)
            return;

        // resolving one meta may buffer others, so drain until empty
        ClassMetaData buffered;
        RuntimeException err = null;
        while (!_resolving.isEmpty ()) {
            buffered = (ClassMetaData) _resolving.getFirst ();
            try {
                buffered.resolve ();
            } catch (RuntimeException re) {
                // Only the first failure is rethrown, after the loop; the rest are dropped. Every
                // buffered meta still leaves the set through the finally block, so a throw here
                // never leaves entries behind for the next outermost call to drain.
                if (err == null) // remember only the first error
                    err = re;
            } finally {
                _resolving.remove (buffered);
            }
        }
        if (err != null)
            throw err;
    }

    public ClassMetaData getEmbeddedMetaData (ClassMetaData owner, int field) {
        FieldMetaData fmd = owner.getField (field);
        // type code TYPE_FCO denotes a persistence-capable type
        if (fmd != null && fmd.getDeclaredTypeCode () == JDOTypes.TYPE_FCO
            && fmd.isEmbedded ())
            return fmd.getDeclaredTypeMetaData ();
        return null;
    }

    public synchronized ClassMetaData[] getMetaDatas () {
        ClassMetaData[] arr;
        // A synchronized map still needs its own lock held while iterating its views.
        synchronized (_metas) {
            ArrayList metas = new ArrayList (_metas.size ());
            Iterator itr = _metas.values ().iterator ();
            ClassMetaData meta;
            while (itr.hasNext ()) {
                meta = (ClassMetaData) itr.next ();
                if (meta != null)
                    metas.add (meta);
            }
            arr = (ClassMetaData[]) metas.toArray
                (new ClassMetaData[metas.size ()]);
        }
        // Sorting uses the natural ordering of ClassMetaData. Resolving comes after the copy,
        // because resolution can add metas to the map.
        Arrays.sort (arr);

        // resolve after sort in case resolution adds new metas; also, we
        // don't want to lock down the hash map while doing resolutions
        for (int i = 0; i < arr.length; i++)
            resolve (arr[i]);
        return arr;
    }

    public boolean hasMetaData (Class cls) {
        return _metas.get (cls) != null;
    }

    public void addMetaData (ClassMetaData meta) {
        if (meta == null)
            return;

        meta.setRepository (this);
        _metas.put (meta.getDescribedType (), meta);
    }

    public boolean removeMetaData (ClassMetaData meta) {
        if (meta == null)
            return false;
        return removeMetaData (meta.getDescribedType ());
    }

    public boolean removeMetaData (Class cls) {
        if (cls == null)
            return false;

        ClassMetaData meta = (ClassMetaData) _metas.remove (cls);
        if (meta != null) {
            meta.setRepository (null);
            return true;
        }
        return false;
    }

    public ClassMetaData getMetaData (Object oid, ClassLoader pmLoader,
        boolean mustExist) {
        // A null oid throws when mustExist is set and returns null otherwise. No registration work
        // is done for it.
        if (oid == null && mustExist)
            throw new JDOMetaDataNotFoundException (_loc.get ("no-meta", oid));
        if (oid == null)
            return null;

        // process registered classes
        processRegisteredClasses ();

        // do we have a registered oid?
        Class cls = (Class) _oids.get (oid.getClass ());
        if (cls != null)
            return getMetaData (cls, pmLoader, mustExist);
        // A key present with a null value means this oid class was looked up before and no class
        // was found, so the prefix loading below is not tried again.
        if (_oids.containsKey (oid.getClass ())) {
            if (!mustExist)
                return null;
            throw new JDOMetaDataNotFoundException (_loc.get ("no-meta", oid));
        }

        // inherited oid class from unregistered super?
        resolveIdentityClass (oid);
        processRegisteredClasses ();

        // abort if undeclared
        cls = (Class) _oids.get (oid.getClass ());
        if (cls != null)
            return getMetaData (cls, pmLoader, mustExist);

        // remember declared pk and abort
        _oids.put (oid.getClass (), null);

        if (!mustExist)
            return null;
        throw new JDOMetaDataNotFoundException (_loc.get ("no-oid-meta", oid),
            oid);
    }

    /**
     * Initialize classes whose names are prefixes of the oid class name or
     * of its superclass names, so that their types get registered.
     */
    private void resolveIdentityClass (Object oid) {
        if (oid == null)
            return;

        Class oidClass = oid.getClass ();
        ClassLoader cl = oidClass.getClassLoader ();
        while (oidClass != null && !oidClass.getName ().equals ((objectClass == null
            ? (objectClass = classForName ("java.lang.Object"))
            : objectClass).getName ())) {
            String className = oidClass.getName ();
            // Tries each prefix of the name, dropping one character at a time and stopping at the
            // last dot. For example, "a.b.FooId" tries "a.b.FooId", "a.b.FooI", ..., down to
            // "a.b.F". This finds an enclosing or similarly named class.
            for (int i = className.length ();
                i > 1 && className.charAt (i - 1) != '.'; i--) {
                try {
                    // try to load and initialize each name prefix
                    Class.forName (className.substring (0, i), true, cl);
                } catch (Exception e) { }
            }
            oidClass = oidClass.getSuperclass ();
        }
    }

    public ClassMetaData[] getMetaDatas (Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist) {
        if (cls == null && mustExist)
            throw new JDOMetaDataNotFoundException (_loc.get ("no-meta", cls));
        if (cls == null)
            return EMPTY_META;

        // might be a persistent class
        ClassMetaData meta = getMetaData (cls, pmLoader, false);
        if (meta != null)
            return new ClassMetaData[]{meta};
        // Interface and superclass implementors are searched only when impls is true. Otherwise a
        // missing meta is either empty or an error.
        if (!impls && !mustExist)
            return EMPTY_META;
        if (!impls)
            throw new JDOMetaDataNotFoundException (_loc.get ("no-meta", cls));

        processRegisteredClasses ();
        Collection vals = (Collection) _impls.get (cls);
        if (vals != null) {
            // Iterating the list requires the lock. Each implementor is required to have metadata.
            synchronized (vals) {
                ClassMetaData[] metas = new ClassMetaData[vals.size ()];
                int i = 0;
                for (Iterator itr = vals.iterator (); itr.hasNext (); i++)
                    metas[i] = getMetaData ((Class) itr.next (), pmLoader,
                        true);
                return metas;
            }
        }
        return EMPTY_META;
    }

    public void registerClass (Class cls) {
        if (_pcNames != null && !_pcNames.contains (cls.getName ())) {
            Log log = _conf.getLog ("kodo.MetaData");
            if (log.isWarnEnabled ())
                log.warn (_loc.get ("ptype?", cls, _pcNames));
        }

        synchronized (_registered) {
            _registered.add (cls);
        }
    }

    public void clear () {
        ClassMetaData meta;
        // Unlike getMetaDatas, this iteration runs without the map lock. Clearing the maps
        // afterwards drops the cached misses too.
        for (Iterator itr = _metas.values ().iterator (); itr.hasNext ();) {
            meta = (ClassMetaData) itr.next ();
            if (meta != null)
                meta.setRepository (null);
        }

        _metas.clear ();
        _oids.clear ();
        _subs.clear ();
        _impls.clear ();
        if (_parser != null)
            _parser.clear ();
        _registered.clear ();
    }

    /**
     * Return a list of known persistent subclasses of the given class.
     */
    Collection getPCSubclasses (Class cls) {
        processRegisteredClasses ();
        Collection subs = (Collection) _subs.get (cls);
        if (subs == null)
            return Collections.EMPTY_LIST;
        return subs;
    }

    /**
     * Process all registered classes that have not yet been processed.
     */
    private void processRegisteredClasses () {
        // This size check runs unlocked, so a registration made at the same moment may only be
        // seen on the next call.
        if (_registered.size () == 0)
            return;

        JDOImplHelper helper = ImplHelper.getJDOHelper ();
        synchronized (_registered) {
            // The lock on _registered is held while draining, so a registerClass call waits
            // instead of being lost when the set is cleared.
            for (Iterator itr = _registered.iterator (); itr.hasNext ();)
                processRegisteredClass ((Class) itr.next (), helper);
            _registered.clear ();
        }
    }

    private void processRegisteredClass (Class cls, JDOImplHelper helper) {
        Class leastDerived = cls;
        synchronized (_subs) {
            // map each pc superclass to set of persistent subclasses for
            // easy querying later
            for (Class anc = helper.getPersistenceCapableSuperclass (cls); anc
                != null; anc = helper.getPersistenceCapableSuperclass (anc)) {
                addToCollection (_subs, anc, cls, true);
                leastDerived = anc;
            }
        }

        // map instantiated object id types so we can round-trip oids
        Object oid = helper.newObjectIdInstance (cls);
        if (oid != null) {
            Class cached = (Class) _oids.get (oid.getClass ());
            // An oid class shared across a hierarchy maps to its least-derived pc class. An
            // existing entry is replaced only when it is empty or is a subclass of cls.
            if (cached == null || cls.isAssignableFrom (cached))
                _oids.put (oid.getClass (), leastDerived);
        }

        // map any persistent interfaces so we can support queries on instance
        // of a persistent interface
        synchronized (_impls) {
            updateImpls (cls, leastDerived, cls, helper);
        }
    }

    private void updateImpls (Class cls, Class leastDerived, Class check,
        JDOImplHelper helper) {
        // only walk superclasses if there are no persistent classes
        // in the hierarchy above us
        Class sup = check.getSuperclass ();
        // Non-persistent superclasses are recorded only when cls has no persistent ancestor.
        // Otherwise the root class already stands for cls in those mappings.
        if (leastDerived == cls
            && sup != null && !(objectClass == null
            ? (objectClass = classForName ("java.lang.Object"))
            : objectClass).getName ().equals (sup.getName ())) {
            addToCollection (_impls, sup, cls, false);
            updateImpls (cls, leastDerived, sup, helper);
        }

        // check interfaces
        Class[] ints = check.getInterfaces ();
        for (int i = 0; i < ints.length; i++) {
            // ignore java interfaces
            if (ints[i].getName ().startsWith ("java."))
                continue;

            // Under a persistent ancestor, an interface is mapped only when no ancestor directly
            // declares it. This keeps queries on the interface from listing both the ancestor and
            // its subclasses.
            if (leastDerived != cls && !isLeastDerivedImpl
                (ints[i], cls, helper))
                continue;

            addToCollection (_impls, ints[i], cls, false);
            updateImpls (cls, leastDerived, ints[i], helper);
        }
    }

    /**
     * Return whether none of the persistent superclasses of the given type
     * directly declares the given interface.
     */
    private boolean isLeastDerivedImpl (Class inter, Class cls,
        JDOImplHelper helper) {
        for (Class cur = helper.getPersistenceCapableSuperclass (cls); cur
            != null; cur = helper.getPersistenceCapableSuperclass (cur))
            if (Arrays.asList (cur.getInterfaces ()).contains (inter))
                return false;
        return true;
    }

    /**
     * Utility method to add an element to a collection kept as a
     * value in a map.
     *
     * @param inheritanceSet if true, then use a {@link InheritanceSet}
     * as the collection; otherwise a linked list
     */
    private void addToCollection (Map map, Object key, Class value,
        boolean inheritanceSet) {
        // Locking the map covers the get-then-put, so concurrent callers share a single collection
        // for each key.
        synchronized (map) {
            Collection coll = (Collection) map.get (key);
            if (coll == null) {
                if (inheritanceSet)
                    coll = new InheritanceSet ();
                else
                    coll = new LinkedList ();
                map.put (key, coll);
            }
            if (inheritanceSet)
                ((InheritanceSet) coll).add (value);
            else
                coll.add (value);
        }
    }

    static Class repositoryClass;
    static Class objectClass;
    /**
     * Any failure to load the class turns into an Error, because it runs from static
     * initialization and lazy lookups.
     */
    static Class classForName (String s) {
        try {
            return Class.forName (s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
