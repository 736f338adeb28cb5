/*
 * Forwards every Extensions call, with or without a vendor argument, to one wrapped Extensions
 * object and adds no state or defaults. The metadata wrappers build on it by passing in the same
 * object they wrap.
 */
package kodo.meta;

public class DelegatingExtensions
    implements Extensions
{
    /**
     * Private, so subclasses keep their own typed reference to this same object. equals and
     * hashCode are not overridden here, so a plain instance compares by identity.
     */
    private final Extensions _exts;

    public DelegatingExtensions(Extensions exts) {
        _exts = exts;
    }

    public boolean isEmpty() {
        return _exts.isEmpty();
    }

    public String[] getExtensionVendors() {
        return _exts.getExtensionVendors();
    }

    public String[] getExtensionKeys() {
        return _exts.getExtensionKeys();
    }

    public String[] getExtensionKeys(String vendor) {
        return _exts.getExtensionKeys(vendor);
    }

    public boolean hasExtension(String key) {
        return _exts.hasExtension(key);
    }

    public boolean hasExtension(String vendor, String key) {
        return _exts.hasExtension(vendor, key);
    }

    /**
     * The vendor-less and vendor-qualified forms map one-to-one onto the delegate's forms. Any
     * choice of a default vendor is made there.
     */
    public void addExtension(String key, Object value) {
        _exts.addExtension(key, value);
    }

    public void addExtension(String vendor, String key, Object value) {
        _exts.addExtension(vendor, key, value);
    }

    public boolean removeExtension(String key) {
        return _exts.removeExtension(key);
    }

    public boolean removeExtension(String vendor, String key) {
        return _exts.removeExtension(vendor, key);
    }

    public Object getObjectExtension(String key) {
        return _exts.getObjectExtension(key);
    }

    public Object getObjectExtension(String vendor, String key) {
        return _exts.getObjectExtension(vendor, key);
    }

    public String getStringExtension(String key) {
        return _exts.getStringExtension(key);
    }

    public String getStringExtension(String vendor, String key) {
        return _exts.getStringExtension(vendor, key);
    }

    /**
     * The typed getters do no conversion here. How a stored value becomes an int, double or
     * boolean, and what a missing key yields, are decided by the delegate.
     */
    public int getIntExtension(String key) {
        return _exts.getIntExtension(key);
    }

    public int getIntExtension(String vendor, String key) {
        return _exts.getIntExtension(vendor, key);
    }

    public double getDoubleExtension(String key) {
        return _exts.getDoubleExtension(key);
    }

    public double getDoubleExtension(String vendor, String key) {
        return _exts.getDoubleExtension(vendor, key);
    }

    public boolean getBooleanExtension(String key) {
        return _exts.getBooleanExtension(key);
    }

    public boolean getBooleanExtension(String vendor, String key) {
        return _exts.getBooleanExtension(vendor, key);
    }

    /**
     * The nested Extensions comes straight from the delegate without being wrapped, so calls on it
     * skip any override in a subclass of this wrapper. The create flag is passed as given.
     */
    public Extensions getEmbeddedExtensions(String key, boolean create) {
        return _exts.getEmbeddedExtensions(key, create);
    }

    public Extensions getEmbeddedExtensions(String vendor, String key,
        boolean create) {
        return _exts.getEmbeddedExtensions(vendor, key, create);
    }

    public boolean removeEmbeddedExtensions(String key) {
        return _exts.removeEmbeddedExtensions(key);
    }

    public boolean removeEmbeddedExtensions(String vendor, String key) {
        return _exts.removeEmbeddedExtensions(vendor, key);
    }
}
