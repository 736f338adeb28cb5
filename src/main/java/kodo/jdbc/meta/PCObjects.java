package kodo.jdbc.meta;

import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;
import kodo.util.ImplHelper;

/**
 * Utility class for handling persistent objects in mappings.
 *
 */
class PCObjects
{
    /**
     * Obtain the datastore value for the identity of the given
     * persistent object.
     */
    public static String getDataStoreValue(Object pc)
    {
        // use the ObjectId to get the data store value for the pc
        KodoStateManager sm = ImplHelper.getState(pc);
        // Passing true, true asks for the identity even for new objects; unmanaged objects have no
        // state manager and so map to null.
        Object oid = (sm == null) ? null : sm.getObjectId(true, true);
        if (oid == null)
            return null;

        // define a canonical representation for oids
        return pc.getClass().getName() + ":" + oid.toString();
    }

    /**
     * Demarshalls the given string from getDataStoreValue into an
     * ObjectId, given the type of object referenced.
     */
    public static Object getObjectId(String str, Class type, 
        JDBCStoreManager store)
    {
        // A null column means a null reference.
        if (str == null)
            return null;

        // split into class name and oid string
        int idx = str.indexOf(':');
        // Splits at the first colon, so the class name must not contain one while the oid string
        // may, e.g. "a.B:1:2" gives class "a.B" and oid "1:2". If there is no colon, idx is -1 and
        // substring throws.
        String clsName = str.substring(0, idx);
        String oidStr = str.substring(idx + 1);

        KodoPersistenceManager pm = store.getPersistenceManager();
        // Uses the configured resolver so that classes are found by the loader that is in force
        // for the declared type.
        ClassLoader loader = store.getConfiguration().getClassResolverInstance
            ().getClassLoader(type, pm.getClassLoader());

        Class cls = null;
        try {
            cls = Class.forName(clsName, true, loader);
        } catch (ClassNotFoundException cnfe) {
            // A stored class name that no longer loads is reported as a fatal user error.
            throw new FatalUserException(cnfe.toString(), cnfe);
        }
        return ((PersistenceManager) pm)
            .newObjectIdInstance(cls, oidStr);
    }
}
