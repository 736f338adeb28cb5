/*
 * Wraps one ClassMetaData and forwards each of its calls to it, so a subclass can override chosen
 * methods while the rest reach the wrapped object. The constructor hands the same object to
 * DelegatingExtensions, so metadata calls and extension calls reach one underlying instance.
 * Wrappers may be stacked. hashCode and equals look through the whole stack to the innermost
 * object. toString, compareTo and every property method go only one level down to the immediate
 * delegate. The wrapper keeps no metadata of its own; each get and set reads or changes the
 * delegate.
 */
package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;

import kodo.datacache.DataCache;

public class DelegatingClassMetaData
    extends DelegatingExtensions
    implements ClassMetaData
{
    /**
     * Immediate delegate that every forwarded call reaches. The constructor does not check it for
     * null, and a forwarded call on null throws NullPointerException.
     */
    private final ClassMetaData _meta;
    /**
     * Holds the same object as _meta when that object is itself a DelegatingClassMetaData, and
     * null otherwise. getInnermostDelegate follows it to the next hop without casting again.
     */
    private final DelegatingClassMetaData _del;

    public DelegatingClassMetaData(ClassMetaData meta) {
        // Hands the same object up as the Extensions delegate, so extension data lives in the
        // wrapped metadata too.
        super(meta);
        _meta = meta;
        if (meta instanceof DelegatingClassMetaData)
            _del = (DelegatingClassMetaData) meta;
        else
            _del = null;
    }

    public ClassMetaData getDelegate() {
        return _meta;
    }

    public ClassMetaData getInnermostDelegate() {
        // Walks the chain one wrapper at a time. If A wraps B and B wraps a plain M, A asks B, B's
        // _del is null, and B returns M. A single wrapper around M returns M directly.
        return (_del == null) ? _meta : _del.getInnermostDelegate();
    }

    /**
     * Hashes the innermost object so the hash agrees with equals, which compares innermost
     * objects. Two separate wrappers around the same M therefore hash alike.
     */
    public int hashCode() {
        return getInnermostDelegate().hashCode();
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        // Unwrapping the argument makes this wrapper equal to any other wrapper over the same
        // innermost object, and to that bare object itself. The innermost object's own equals
        // makes the final decision.
        if (other instanceof DelegatingClassMetaData)
            other = ((DelegatingClassMetaData) other).getInnermostDelegate();
        return getInnermostDelegate().equals(other);
    }

    /**
     * Unlike equals, this goes only to the immediate delegate and passes the argument unchanged.
     * An intermediate wrapper that overrides compareTo or toString therefore still takes part.
     */
    public int compareTo(Object other) {
        return _meta.compareTo(other);
    }

    public String toString() {
        return _meta.toString();
    }

    public File getSourceFile() {
        return _meta.getSourceFile();
    }

    /**
     * Setters change the delegate, so every wrapper sharing that delegate sees the new value at
     * once.
     */
    public void setSourceFile(File file) {
        _meta.setSourceFile(file);
    }

    public ClassLoader getPMClassLoader() {
        return _meta.getPMClassLoader();
    }

    public void setPMClassLoader(ClassLoader loader) {
        _meta.setPMClassLoader(loader);
    }

    public int getValidate() {
        return _meta.getValidate();
    }

    public void setValidate(int validate) {
        _meta.setValidate(validate);
    }

    public JDOMetaDataRepository getRepository() {
        return _meta.getRepository();
    }

    public void setRepository(JDOMetaDataRepository repos) {
        _meta.setRepository(repos);
    }

    public Class getDescribedType() {
        return _meta.getDescribedType();
    }

    public void setDescribedType(Class type) {
        _meta.setDescribedType(type);
    }

    public Class getPCSuperclass() {
        return _meta.getPCSuperclass();
    }

    public void setPCSuperclass(Class pc) {
        _meta.setPCSuperclass(pc);
    }

    public ClassMetaData getPCSuperclassMetaData() {
        return _meta.getPCSuperclassMetaData();
    }

    /**
     * Passes the given superclass metadata through unchanged, whether it is a wrapper or a bare
     * object.
     */
    public void setPCSuperclassMetaData(ClassMetaData meta) {
        _meta.setPCSuperclassMetaData(meta);
    }

    public Class[] getPCSubclasses() {
        return _meta.getPCSubclasses();
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        return _meta.getPCSubclassMetaDatas();
    }

    public int getIdentityType() {
        return _meta.getIdentityType();
    }

    public void setIdentityType(int type) {
        _meta.setIdentityType(type);
    }

    public Class getObjectIdClass() {
        return _meta.getObjectIdClass();
    }

    public void setObjectIdClass(Class cls) {
        _meta.setObjectIdClass(cls);
    }

    public boolean getRequiresExtent() {
        return _meta.getRequiresExtent();
    }

    public void setRequiresExtent(boolean req) {
        _meta.setRequiresExtent(req);
    }

    public FieldMetaData[] getFields() {
        return _meta.getFields();
    }

    public FieldMetaData[] getDeclaredFields() {
        return _meta.getDeclaredFields();
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return _meta.getPrimaryKeyFields();
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return _meta.getDefaultFetchGroupFields();
    }

    public FieldMetaData getField(int index) {
        return _meta.getField(index);
    }

    public FieldMetaData getDeclaredField(int index) {
        return _meta.getDeclaredField(index);
    }

    public FieldMetaData getField(String name) {
        return _meta.getField(name);
    }

    public FieldMetaData getDeclaredField(String name) {
        return _meta.getDeclaredField(name);
    }

    public FieldMetaData[] getDeclaredUnmanagedFields() {
        return _meta.getDeclaredUnmanagedFields();
    }

    public void addDeclaredField(FieldMetaData field) {
        _meta.addDeclaredField(field);
    }

    public boolean removeDeclaredField(FieldMetaData field) {
        return _meta.removeDeclaredField(field);
    }

    public String getDataCacheName() {
        return _meta.getDataCacheName();
    }

    public void setDataCacheName(String name) {
        _meta.setDataCacheName(name);
    }

    public int getDataCacheTimeout() {
        return _meta.getDataCacheTimeout();
    }

    public void setDataCacheTimeout(int timeout) {
        _meta.setDataCacheTimeout(timeout);
    }

    public DataCache getDataCache() {
        return _meta.getDataCache();
    }

    public boolean isDetachable() {
        return _meta.isDetachable();
    }

    public void setDetachable(boolean detachable) {
        _meta.setDetachable(detachable);
    }

    public String getDetachObjectId() {
        return _meta.getDetachObjectId();
    }

    public void setDetachObjectId(String field) {
        _meta.setDetachObjectId(field);
    }

    public Field getDetachObjectIdField() {
        return _meta.getDetachObjectIdField();
    }

    public String getDetachState() {
        return _meta.getDetachState();
    }

    public void setDetachState(String field) {
        _meta.setDetachState(field);
    }

    public Field getDetachStateField() {
        return _meta.getDetachStateField();
    }

    public boolean isEnhanced() {
        return _meta.isEnhanced();
    }

    public boolean isInstanceCallbacks() {
        return _meta.isInstanceCallbacks();
    }

    public boolean isResolved() {
        return _meta.isResolved();
    }

    /**
     * Resolution state is kept in the delegate. While the delegate resolves, any calls it makes on
     * itself run its own methods, not overrides in a subclass of this wrapper.
     */
    public void invalidateResolve() {
        _meta.invalidateResolve();
    }

    public void resolve() {
        _meta.resolve();
    }
}
