/*
 * Forwards each metadata-repository call to a wrapped repository, so a subclass can change
 * selected operations. Wrappers can be nested. hashCode and equals compare the innermost
 * repository. toString and every lookup, registration and removal go to the immediate delegate.
 * The wrapper holds no metadata itself, so results such as getMetaDatas reflect the delegate's
 * contents.
 */
package kodo.meta;

import kodo.conf.JDOConfiguration;

/**
 * Convenience base class for easily building
 * {@link JDOMetaDataRepository} decorators.
 *
 */
public class DelegatingJDOMetaDataRepository
    implements JDOMetaDataRepository
{
    /**
     * Immediate delegate. The constructor does not check it for null.
     */
    private final JDOMetaDataRepository _repos;
    /**
     * Set only when the delegate is itself a DelegatingJDOMetaDataRepository, giving
     * getInnermostDelegate its next hop.
     */
    private final DelegatingJDOMetaDataRepository _del;

    /**
     * Constructor. Supply delegate.
     */
    public DelegatingJDOMetaDataRepository(JDOMetaDataRepository repos) {
        _repos = repos;
        if (repos instanceof DelegatingJDOMetaDataRepository)
            _del = (DelegatingJDOMetaDataRepository) repos;
        else
            _del = null;
    }

    /**
     * Return the repository delegate.
     */
    public JDOMetaDataRepository getDelegate() {
        return _repos;
    }

    /**
     * Return the inner most nested {@link JDOMetaDataRepository} delegate.
     */
    public JDOMetaDataRepository getInnermostDelegate() {
        return (_del == null) ? _repos : _del.getInnermostDelegate();
    }

    public int hashCode() {
        // Hashing the innermost repository keeps hashCode consistent with equals.
        return getInnermostDelegate().hashCode();
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        // Unwrapping the argument lets two stacks over the same repository, or a stack and the
        // bare repository, compare equal.
        if (other instanceof DelegatingJDOMetaDataRepository)
            other = ((DelegatingJDOMetaDataRepository) other).
                getInnermostDelegate();
        return getInnermostDelegate().equals(other);
    }

    public String toString() {
        return _repos.toString();
    }

    public void registerClass(Class cls) {
        _repos.registerClass(cls);
    }

    public JDOConfiguration getConfiguration() {
        return _repos.getConfiguration();
    }

    public JDOMetaDataParser getParser() {
        return _repos.getParser();
    }

    public void setParser(JDOMetaDataParser parser) {
        _repos.setParser(parser);
    }

    public JDOMetaDataGenerator getGenerator() {
        return _repos.getGenerator();
    }

    public void setGenerator(JDOMetaDataGenerator generator) {
        _repos.setGenerator(generator);
    }

    public int getValidate() {
        return _repos.getValidate();
    }

    public void setValidate(int validate) {
        _repos.setValidate(validate);
    }

    /**
     * Java picks the overload by static type. getMetaData(String.class, loader, true) binds here,
     * but the same Class held in an Object variable binds to the oid form below.
     */
    public ClassMetaData getMetaData(Class cls, ClassLoader pmLoader,
        boolean mustExist) {
        return _repos.getMetaData(cls, pmLoader, mustExist);
    }

    /**
     * The owner and field index are passed unchanged. Whether embedded metadata is created or
     * looked up is left to the delegate.
     */
    public ClassMetaData getEmbeddedMetaData(ClassMetaData owner, int field) {
        return _repos.getEmbeddedMetaData(owner, field);
    }

    public ClassMetaData[] getMetaDatas() {
        return _repos.getMetaDatas();
    }

    public boolean hasMetaData(Class cls) {
        return _repos.hasMetaData(cls);
    }

    public void addMetaData(ClassMetaData meta) {
        _repos.addMetaData(meta);
    }

    public boolean removeMetaData(ClassMetaData meta) {
        return _repos.removeMetaData(meta);
    }

    /**
     * The two removeMetaData overloads both forward, one keyed by metadata object and one by
     * class. Each returns whatever the delegate reports.
     */
    public boolean removeMetaData(Class cls) {
        return _repos.removeMetaData(cls);
    }

    public ClassMetaData getMetaData(Object oid, ClassLoader pmLoader,
        boolean mustExist) {
        return _repos.getMetaData(oid, pmLoader, mustExist);
    }

    public ClassMetaData[] getMetaDatas(Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist) {
        return _repos.getMetaDatas(cls, impls, pmLoader, mustExist);
    }

    /**
     * Clears the delegate itself, so every wrapper sharing it sees the cleared state.
     */
    public void clear() {
        _repos.clear();
    }
}
