/*
 * Maps object id instances to class metadata, copies and validates ids, and converts ids to and
 * from strings and arrays of primary-key values. register fills a static map from id class to root
 * metadata, and getMetaData reads it; on a miss it loads classes whose names are prefixes of the
 * id class name, then looks again. The map and the _validated set are static, so every caller
 * shares them. Datastore ids use the nested Id, a long plus the root persistent type. Application
 * ids of a concrete type go through ImplHelper, with FieldManager acting as a cursor over an
 * array; those of an abstract type use reflection on the id class's public fields.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * <p>Utility methods for working with object ids.</p>
 *
 */
public class ObjectIds {
    /**
     * Supplies the message text for the "bad-hashcode", "bad-equals", "id-is-pc" and "string-id"
     * errors below.
     */
    private static Localizer _loc =
        Localizer.forPackage(ObjectIds.class);

    // cache of class metadatas keyed by id type
    private static Map _oidTypes = new HashMap();
    /**
     * Id classes whose first instance has passed validateId; validateObjectId skips any later id
     * of these classes.
     */
    private static HashSet _validated = new HashSet();

    /**
     * Filled lazily through classLiteral: objectClass the first time resolveIdentityClass runs,
     * stringClass the first time objectIdFromString runs.
     */
    static Class objectClass;
    static Class stringClass;

    /**
     * Register the given metadata.
     */
    public static void register(ClassMetaData meta) {
        // Only application identity (ID_APPLICATION) roots that declare an id class are cached;
        // subclasses share their root's id class, so the root's metadata is the one stored.
        if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION
            && meta.getPersistenceCapableSuperclass() == null
            && meta.getObjectIdClass() != null)
            _oidTypes.put(meta.getObjectIdClass(), meta);
    }

    /**
     * Returns the metadata for this identity class, or null if none
     */
    public static ClassMetaData getMetaData(Object oid, ClassResolver loader) {
        if (oid == null)
            return null;
        // A datastore Id carries its own type, so its metadata is looked up directly and the map
        // is not used.
        if (oid instanceof Id)
            return ClassMetaData.getInstance(((Id) oid).type, loader);

        // The lookup uses the id's exact runtime class, so an id whose class is a subclass of a
        // registered id class does not match.
        ClassMetaData clm = (ClassMetaData) _oidTypes.get(oid.getClass());
        if (clm == null) {
            // On a miss, candidate classes are loaded and initialized and the map is read once
            // more; the result stays null if nothing was registered for this class.
            resolveIdentityClass(oid);
            clm = (ClassMetaData) _oidTypes.get(oid.getClass());
        }
        return clm;
    }

    /**
     * See if a matching Java ObjectId class is in the VM.
     */
    private static void resolveIdentityClass(Object oid) {
        if (oid == null)
            return;

        Class oidClass = oid.getClass();
        ClassLoader cl = oidClass.getClassLoader();
        String className;

        // Walks the id class and then each superclass, stopping before java.lang.Object.
        for (; oidClass != null && !oidClass.getName().equals
            (((objectClass == null) ? objectClass = classLiteral("java.lang.Object")
             : objectClass).getName ());
            oidClass = oidClass.getSuperclass()) {
            className = oidClass.getName();
            // Tries every proper prefix of the name, substring(0, i) for i from 1 to length - 1;
            // for a nested id class named "pkg.Emp$Id", one prefix is "pkg.Emp", the enclosing
            // class.
            for (int i = 1; i < className.length(); i++) {
                try {
                    // Initializes the class and uses the id class's own loader; most prefixes name
                    // no class, so each failure is ignored.
                    Class.forName(className.substring(0, i), true, cl);
                } catch (Exception e) {
                    //NOOP
                }
            }
        }
    }

    /**
     * Copy the given object id.
     */
    public static Object copy(ClassMetaData meta, Object oid) {
        return copyId(meta, oid);
    }

    /**
     * Validate the given object id.
     *
     */
    public static void validateObjectId(ClassMetaData meta, Object id){  
        if (id == null)
            return;  
        // The first id of each class is checked. If validateId throws, the class is not recorded,
        // so the next id of that class is checked again.
        if (!_validated.contains(id.getClass())) {   
            // The reflective copy must agree with the original in both hashCode and equals, which
            // shows that the id's state is held in the public fields that copyId copies.
            validateId(id, copy(meta, id));   
            _validated.add(id.getClass());  
        }  
    }

    /**
     * Validates an object id by comparing with its copy.
     */
    public static Object validateId(Object id, Object compare) {
        // If either argument is null, id is returned without any check.
        if (id == null || compare == null)
            return id;

        // The hash codes are compared before equals, so a class that fails both checks is reported
        // as "bad-hashcode".
        if (id.hashCode() != compare.hashCode())
            throw new FatalUserException(_loc.get("bad-hashcode",
                new Object[]{ id.getClass().getName(), id, compare }), id);
        if (!id.equals(compare))
            throw new FatalUserException(_loc.get("bad-equals",
                new Object[]{ id.getClass().getName(), id, compare }), id);
        // The id must not itself be a persistence-capable instance.
        if (id instanceof PersistenceCapable)
            throw new FatalUserException(_loc.get("id-is-pc",
                new Object[]{ id.getClass().getName(), id }), id);
        return id;
    }

    /**
     * Returns a copy of the given identity, with all fields set.
     */
    private static Object copyId(ClassMetaData meta, Object oid) {
        if (meta == null || oid == null)
            return null;

        // handle instances of our built-in datastore identity
        if (oid instanceof Id) {
            // Copies the Id field by field; the long is copied and the type reference is shared.
            Id orig = (Id) oid;
            Id copy = new Id ();
            copy.id = orig.id;
            copy.type = orig.type;
            return copy;
        }

        // use reflection
        Class oidType = oid.getClass();
        try {
            // Needs an accessible no-argument constructor on the id class.
            Object copy = oidType.newInstance();
            // getFields returns the public fields, inherited ones included; final, static and
            // transient fields are left at the new instance's defaults.
            Field[] fields = oidType.getFields();
            int modifiers;
            for (int i = 0; i < fields.length; i++) {
                modifiers = fields[i].getModifiers();
                if (!Modifier.isFinal(modifiers) &&
                    !Modifier.isPrivate(modifiers) &&
                    !Modifier.isProtected(modifiers) &&
                    !Modifier.isStatic(modifiers) &&
                    !Modifier.isTransient(modifiers))
                    fields[i].set(copy, fields[i].get(oid));
            }
            return copy;
        } catch (Throwable t) {
            // Any failure, such as a missing constructor or an access error, is wrapped in a
            // FatalInternalException.
            throw new FatalInternalException(t.getMessage(), t);
        }
    }

    /**
     * Returns the object id string specification of the given id.
     */
    public static String objectIdToString(Object id) {
        // Writes "className:" followed by the id's toString; a datastore Id of type com.x.Emp with
        // id 5 gives "kodo.jdbc.migration.kodo2.util.ObjectIds$Id:com.x.Emp-5".
        return new StringBuffer().append(id.getClass().getName()).append(":").
            append(id).toString();
    }

    /**
     * Returns the object id represented by the given string.
     */
    public static Object objectIdFromString(String idstr,
        ClassResolver loader) {
        if (idstr == null)
            return null;

        // Splits at the first colon, so the class name can't contain a colon but the serialized
        // part can.
        int colonIndex = idstr.indexOf(':');
        if (colonIndex == -1)
            return null;
        String className = idstr.substring(0, colonIndex);
        String serialized = idstr.substring(colonIndex + 1);

        try {
            // The id class needs a public String constructor; the text after the colon is passed
            // to it, and for Id that is the "type-id" form.
            Object id = loader.resolveClass(className).
                getConstructor((stringClass == null) ? stringClass =
                               classLiteral("java.lang.String") : stringClass).
                newInstance(new String[]{serialized});
            return id;
        } catch (Exception ex) {
            // A failure to resolve the class, to find the constructor or to construct the id is
            // reported as a UserException carrying the original exception's class name and
            // message.
            throw new UserException(new StringBuffer().append(ex.getClass().
                getName()).append(": ").append(ex.getMessage()).toString(), ex);
        }
    }

    /**
     * Returns the primary key values of the given pc identity, in field
     * declaration order.
     */
    public static Object[] toPKValues(ClassMetaData meta, Object oid) {
        if (meta == null)
            return null;

        // datastore ids
        Object[] pks;
        // A datastore identity yields a one-element array holding the Long id; a null oid leaves
        // that element null, and any other oid must be an Id.
        if (meta.getIdentityType() == ClassMetaData.ID_DATASTORE) {
            pks = new Object[1];
            if (oid != null)
                pks[0] = new Long(((Id) oid).id);
            return pks;
        }

        // count primary keys
        FieldMetaData[] fmds = meta.getFields();
        // The array is sized to the number of primary-key fields in getFields; a null oid gets an
        // array of nulls of that size.
        int length = 0;
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].isPrimaryKey())
                length++;
        pks = new Object[length];

        if (oid == null)
            return pks;

        // For a concrete described type, ImplHelper pushes the key fields into the FieldManager,
        // which writes them into pks in the order the store calls arrive.
        if (!Modifier.isAbstract(meta.getDescribedType().getModifiers())) {
            FieldManager consumer = new FieldManager();
            consumer.setStore(pks);

            ImplHelper.getInstance().copyKeyFieldsFromObjectId
                (meta.getDescribedType(), consumer, oid);

            // This is the same array that was handed to setStore.
            return consumer.getStore();
        }

        // use reflection
        Class oidType = oid.getClass();
        // For an abstract type, reads the public field of the id class that has each key field's
        // name, following getFields order.
        try {
            int pk = 0;
            for (int i = 0; i < fmds.length; i++) {
                if (fmds[i].isPrimaryKey()) {
                    Field field = oidType.getField(fmds[i].getName());
                    pks[pk++] = field.get(oid);
                }
            }
            return pks;
        } catch (Throwable t) {
            // A missing or inaccessible field surfaces here, wrapped in a FatalInternalException.
            throw new FatalInternalException(t.toString(), t);
        }
    }

    /**
     * Returns an object id representing the given meta using the given
     * primary key values.
     */
    public static Object fromPKValues(ClassMetaData meta, Object[] pks) {
        if (meta == null || pks == null)
            return null;

        // pks[0] must be a Number. The Id constructor replaces the type with the root persistent
        // class, so ids built for a subclass and for its root are equal.
        if (meta.getIdentityType() == ClassMetaData.ID_DATASTORE)
            return new Id(((Number) pks[0]).longValue(), meta.getDescribedType());

        // For a concrete type, ImplHelper creates an empty id, then pulls the key values from pks
        // in order through the FieldManager.
        if (!Modifier.isAbstract(meta.getDescribedType().getModifiers())) {
            Object oid = ImplHelper.getInstance().newObjectIdInstance
                (meta.getDescribedType());

            FieldManager producer = new FieldManager(); 
            producer.setStore(pks);

            ImplHelper.getInstance().copyKeyFieldsToObjectId
                (meta.getDescribedType(), producer, oid);

            return oid;
        }

        // use reflection
        Class oidType = meta.getObjectIdClass();
        try {
            Object copy = oidType.newInstance();
            FieldMetaData[] fmds = meta.getFields();
            int pk = 0;

            for (int i = 0; i < fmds.length; i++) {
                if (fmds[i].isPrimaryKey()) {
                    Field field = oidType.getField(fmds[i].getName());
                    field.set(copy, pks [pk++]);
                }
            }
            return copy;
        } catch (Throwable t) {
            throw new FatalInternalException(t.getMessage(), t);
        }
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need no checked
     * handling.
     */
    static Class classLiteral(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * An object id field manager that can perform conversion to or
     * from an ObjectId instance.
     */
    private static class FieldManager
        implements PersistenceCapable.ObjectIdFieldManager {
        /**
         * The array is the caller's own, not a copy. _index starts at 0 and each store or retrieve
         * moves it on by one, so an instance serves a single pass.
         */
        private Object[] _store = null;
        private int _index = 0;

        public Object[] getStore () { return _store; }

        public void setStore (Object[] store) { _store = store; }

        /**
         * Booleans are stored as the Boolean.TRUE and Boolean.FALSE constants, which the reference
         * comparison in fetchBooleanField relies on.
         */
        public void storeBooleanField(int field, boolean val) {
            store((val) ? Boolean.TRUE : Boolean.FALSE);
        }

        public void storeByteField(int field, byte val) {
            store(new Byte(val));
        }

        public void storeCharField(int field, char val) {
            store(new Character(val));
        }

        public void storeShortField(int field, short val) {
            store(new Short(val));
        }

        public void storeIntField(int field, int val) {
            store(new Integer(val));
        }

        public void storeLongField(int field, long val) {
            store(new Long(val));
        }

        public void storeFloatField(int field, float val) {
            store(new Float(val));
        }

        public void storeDoubleField(int field, double val) {
            store(new Double(val));
        }

        public void storeStringField(int field, String val) {
            store(val);
        }

        public void storeObjectField(int field, Object val) {
            store(val);
        }

        /**
         * Returns true only when the element is the Boolean.TRUE instance itself; a null element
         * reads as false.
         */
        public boolean fetchBooleanField(int field) {
            return retrieve((booleanClass == null) ?
                            booleanClass = classLiteral("java.lang.Boolean") :
                            booleanClass) == Boolean.TRUE;
        }

        /**
         * Unboxing a null element throws a NullPointerException.
         */
        public char fetchCharField(int field) {
            return ((Character) retrieve((characterClass == null) ?
                    characterClass = classLiteral("java.lang.Character") :
                          characterClass ));
        }

        /**
         * Any Number is accepted and narrowed, so an Integer 300 reads as the byte 44.
         */
        public byte fetchByteField(int field) {
            return ((Number) retrieve((numberClass == null) ?
                                     numberClass = classLiteral("java.lang.Number") :
                                     numberClass)).byteValue();
        }

        public short fetchShortField(int field) {
            return ((Number) retrieve((numberClass == null) ?
                        numberClass = classLiteral("java.lang.Number") :
                        numberClass)).shortValue();
        }

        public int fetchIntField(int field) {
            return ((Number) retrieve((numberClass == null) ?
                        numberClass = classLiteral("java.lang.Number") :
                        numberClass)).intValue();
        }

        public long fetchLongField(int field) {
            return ((Number) retrieve((numberClass == null) ?
                        numberClass = classLiteral("java.lang.Number") :
                        numberClass)).longValue();
        }

        public float fetchFloatField(int field) {
            return ((Number) retrieve((numberClass == null) ?
                        numberClass = classLiteral("java.lang.Number") :
                        numberClass)).floatValue();
        }

        public double fetchDoubleField(int field) {
            return ((Number) retrieve((numberClass == null) ? 
                        numberClass = classLiteral("java.lang.Number") :
                        numberClass)).doubleValue();
        }

        /**
         * A null element passes the type check and is returned as null.
         */
        public String fetchStringField(int field) {
            return (String) retrieve((stringClass == null) ? 
                        stringClass = classLiteral("java.lang.String") :
                        stringClass);
        }

        /**
         * Checking against Object lets any value through; only the cursor advances.
         */
        public Object fetchObjectField(int field) {
            return retrieve((objectClass == null) ?
                     objectClass = classLiteral("java.lang.Object") :
                     objectClass);
        }

        /**
         * A store past the end of the array throws ArrayIndexOutOfBoundsException; toPKValues
         * sizes the array to the number of key fields.
         */
        private void store(Object val) {
            _store[_index++] = val;
        }

        private Object retrieve() {
            return _store[_index++];
        }

        /**
         * A null value passes; a value of the wrong type raises a message such as
         * "!java.lang.Number.isAssignableFrom ((java.lang.String)abc)".
         */
        private Object retrieve(Class validateCast) {
            Object ret = retrieve();
            if (ret != null &&
                !validateCast.isAssignableFrom(ret.getClass()))
                throw new FatalInternalException("!" + validateCast.getName() +
                                                 ".isAssignableFrom (" +
                                                 "(" + ret.getClass().getName () + ")" +
                                                 ret.toString() + ")");
            return ret;
        }

        static Class classLiteral(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        /**
         * Lazily cached Class objects, kept separately from the outer class's own cached fields.
         */
        static Class booleanClass;
        static Class characterClass;
        static Class numberClass;
        static Class stringClass;
        static Class objectClass;
    }

    /**
     * Datastore identity object.
     */
    public static class Id
        implements Serializable {
        /**
         * Stay 0 and null after the no-argument constructor; copyId then assigns both.
         */
        public long id = 0L;
        public Class type = null;

        public Id() {

        }

        public Id(String str) {
            // Resolves the type name with a ContextClassResolver.
            this(str, new ContextClassResolver());
        }

        public Id(String str, ClassResolver loader) {
            // Splits at the first dash, so "com.x.Emp-42" gives type com.x.Emp and id 42, and
            // "com.x.Emp--5" gives id -5. Any parse or resolve failure becomes a UserException.
            int dash = str.indexOf('-');
            try {
                id = Long.parseLong(str.substring(dash + 1));
                type = loader.resolveClass(str.substring(0, dash));
            } catch (Throwable t) {
                throw new UserException(_loc.get("string-id", str), t);
            }
        }

        public Id(long id, Class type) {
            this.id = id;
            // A type with no metadata is rejected with an IllegalArgumentException.
            ClassMetaData meta = ClassMetaData.getInstance(type,
                new MultiLoaderClassResolver(type.getClassLoader()));
            if (meta == null)
                throw new IllegalArgumentException("type = " + type);
            // Climbs to the root persistent class, so every class in one hierarchy shares the same
            // id type.
            for (; meta.getPersistenceCapableSuperclass() != null;
                meta = ClassMetaData.getInstance
                    (meta.getPersistenceCapableSuperclass(),
                     new MultiLoaderClassResolver(type.getClassLoader())));
            this.type = meta.getDescribedType();
        }

        public int hashCode() {
            int typeHash = (type == null) ? 0 : type.hashCode();
            // Adds the id and the type's hash, then takes the remainder by Integer.MAX_VALUE; id
            // 10 with a type hash of 5 gives 15.
            return (int) ((id + typeHash) % Integer.MAX_VALUE);
        }

        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof Id))
                return false;
            Id other = (Id) obj;
            // Types are compared by reference, so the same class name loaded by two different
            // class loaders gives unequal ids.
            return other.id == id && other.type == type;
        }

        public String toString() {
            String typeName = (type == null) ? "?" : type.getName();
            return new StringBuffer().append(typeName).append("-").
                append(id).toString();
        }
    }
}
