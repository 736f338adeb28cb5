/*
 * Converts between application object ids and arrays of primary-key values, and makes copies of
 * object ids. For concrete described types, the work goes through the JDO implementation helper
 * and a FieldManager that fills or reads an array strictly in callback order. Abstract types
 * cannot be instantiated, so they fall back to reflection over public fields of the id class,
 * matched by primary-key field name. Reflection failures are wrapped in FatalInternalException.
 */
package kodo.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Provides utilities for manipulating application identities.
 */
public class ApplicationIds {
    /**
     * The class object is cached in applicationIdsClass on first use; loadClass turns
     * ClassNotFoundException into NoClassDefFoundError.
     */
    private static final Localizer _loc = Localizer.forPackage(
        ApplicationIds.applicationIdsClass == null ? (ApplicationIds.applicationIdsClass = loadClass("kodo.util.ApplicationIds")):ApplicationIds.applicationIdsClass);

    /**
     * Return the primary key values of the given object id for this
     * meta data.
     */
    public static Object[] toPKValues (Object oid, ClassMetaData meta) 
    {
        // A null meta gives null rather than an empty array.
        if (meta == null)
            return null;

        // At least one primary-key field is required, since the first one's owner is read next;
        // the order of fmds fixes the order of the returned array.
        FieldMetaData[] fmds = meta.getPrimaryKeyFields();

        // the appId meta and the oid meta might be different, so we use
        // the one for the oid we got
        meta = fmds[0].getOwner();

        // With a null oid the array is returned all null, e.g. two key fields give [null, null].
        Object[] pks = new Object[fmds.length];
        if (oid == null)
            return pks;

        // The helper calls one store callback per key field on the consumer, so pks is filled from
        // index 0 in key-field order.
        if (!Modifier.isAbstract(meta.getDescribedType().getModifiers())) {
            FieldManager consumer = new FieldManager();
            consumer.setStore(pks);
            ImplHelper.getJDOHelper().copyKeyFieldsFromObjectId
                (meta.getDescribedType(), consumer, oid);
            // This is the same array handed to setStore, now filled.
            return consumer.getStore();
        }

        // Reads each key value from the public field of the id's runtime class whose name matches
        // the key field.
        Class oidType = oid.getClass();
        try {
            Field field;
            for (int i = 0; i < fmds.length; i++) {
                // getField sees only public fields, inherited ones included; a missing name throws
                // and is wrapped below.
                field = oidType.getField(fmds[i].getName());
                pks[i] = field.get(oid);
            }
            return pks;
        } catch (Throwable t) {
            // Any Throwable, errors included, is rethrown as FatalInternalException with the cause
            // kept.
            throw new FatalInternalException(t.toString(), t);
        }
    }

    /**
     * Create an object id for this meta data, based on the given primary
     * key values.
     */
    public static Object fromPKValues(Object[] pks, ClassMetaData meta)
    {
        // Returns null when either the metadata or the value array is null.
        if (meta == null || pks == null)
            return null;

        // concrete types can use the enhancer-generated key methods
        if (!Modifier.isAbstract(meta.getDescribedType().getModifiers())) {
            JDOImplHelper helper = ImplHelper.getJDOHelper();
            Object oid = helper.newObjectIdInstance(meta.getDescribedType());

            // The helper calls one fetch callback per key field, each consuming the next array
            // element, so pks must be in primary-key order with compatible types; an int key
            // accepts any Number, e.g. a Long 5 fetches as 5.
            FieldManager producer = new FieldManager();
            producer.setStore(pks);

            helper.copyKeyFieldsToObjectId(meta.getDescribedType(), 
                producer, oid);
            return oid;
        } else {
            // Abstract types build the id class from metadata through its no-arg constructor and
            // set matching public fields; pks needs at least as many elements as there are key
            // fields.
            Class oidType = meta.getObjectIdClass();
            try {
                Object copy = oidType.newInstance();

                Field field;
                FieldMetaData[] fmds = meta.getPrimaryKeyFields();
                for (int i = 0; i < fmds.length; i++) {
                    field = oidType.getField(fmds[i].getName());
                    field.set(copy, pks[i]);
                }
                return copy;
            } catch (Throwable t) {
                // Unlike the other methods, this one uses getMessage rather than toString for the
                // wrapper's text.
                throw new FatalInternalException(t.getMessage(), t);
            }
        }
    }

    /**
     * Create a new object id, copying values from obj.
     */
    public static Object copy(Object oid, ClassMetaData meta) {
        // Returns null when either the metadata or the id is null.
        if (meta == null || oid == null)
            return null;

        // concrete types with identity type ID_APPLICATION can use the
        // enhancer-generated key methods
        if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION
            && !Modifier.isAbstract(meta.getDescribedType().getModifiers())) {
            // A new instance is built from the oid, and its key fields are copied into a fresh id,
            // so the result is a distinct object with equal key values.
            PersistenceCapable pc = ImplHelper
                .getJDOHelper().newInstance(meta.getDescribedType(), null, oid);

            Object oidCopy = pc.jdoNewObjectIdInstance();

            pc.jdoCopyKeyFieldsToObjectId(oidCopy);
            return oidCopy;
        }

        // Datastore-identity and abstract types get a shallow reflective copy, which requires a
        // public no-arg constructor on the id class.
        Class oidType = oid.getClass();
        try {
            Object copy = oidType.newInstance();
            Field[] fields = oidType.getFields();
            int mods;
            for (int i = 0; i < fields.length; i++) {
                mods = fields[i].getModifiers();
                // Only public, non-final, non-static, non-transient fields are copied, and
                // references are shared, so mutable key values are not cloned.
                if (Modifier.isFinal(mods) || Modifier.isStatic(mods)
                    || Modifier.isTransient(mods) || !Modifier.isPublic(mods))
                    continue;
                fields[i].set(copy, fields[i].get(oid));
            }
            return copy;
        } catch (Throwable t) {
            throw new FatalInternalException(t.toString(), t);
        }
    }

    /**
     * FieldManager implementation that stores and retrieves values in
     * sequential order.
     */
    private static class FieldManager 
        implements PersistenceCapable.ObjectIdFieldManager {
        /**
         * The caller supplies this array; the same instance serves either storing from an id or
         * fetching into one.
         */
        private Object[] _store = null;
        /**
         * The cursor starts at 0 and advances on every store or fetch, so one instance serves one
         * pass; the field numbers passed in are ignored.
         */
        private int _index = 0;

        public Object[] getStore() {
            return _store;
        }

        public void setStore(Object[] store) {
            _store = store;
        }

        /**
         * The shared Boolean constants are stored because fetchBooleanField compares by identity
         * with Boolean.TRUE.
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

        public boolean fetchBooleanField(int field) {
            return (retrieve() == Boolean.TRUE);
        }

        /**
         * A char must be stored as a Character, while the numeric fetches narrow any Number, e.g.
         * an Integer 300 fetched as a byte gives 44.
         */
        public char fetchCharField(int field) {
            return ((Character) retrieve()).charValue();
        }

        public byte fetchByteField(int field) {
            return ((Number) retrieve()).byteValue();
        }

        public short fetchShortField(int field) {
            return ((Number) retrieve()).shortValue();
        }

        public int fetchIntField(int field) {
            return ((Number) retrieve()).intValue();
        }

        public long fetchLongField(int field) {
            return ((Number) retrieve()).longValue();
        }

        public float fetchFloatField(int field) {
            return ((Number) retrieve()).floatValue();
        }

        public double fetchDoubleField(int field) {
            return ((Number) retrieve()).doubleValue();
        }

        public String fetchStringField(int field) {
            return (String) retrieve();
        }

        public Object fetchObjectField(int field) {
            return retrieve();
        }

        private void store(Object val) {
            // Storing past the array's length throws ArrayIndexOutOfBoundsException.
            _store[_index++] = val;
        }

        private Object retrieve() {
            return _store[_index++];
        }
    }
    static Class applicationIdsClass;

    /**
     * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }catch( ClassNotFoundException e ){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
