package kodo.meta;

/**
 * Vendor extensions of a metadata element: vendor, key and value triples, each key with
 * an optional nested set of its own. The one-key forms use the vendor "kodo".
 */
public interface Extensions
{
    /**
     * The vendor of the one-key forms.
     */
    public static final String KODO = "kodo";

    public boolean isEmpty ();

    /**
     * Every vendor that holds either plain values or nested sets.
     */
    public String[] getExtensionVendors ();

    public String[] getExtensionKeys ();

    public String[] getExtensionKeys (String vendor);

    /**
     * Tells about plain values only, not nested sets.
     */
    public boolean hasExtension (String key);

    public boolean hasExtension (String vendor, String key);

    public void addExtension (String key, Object value);

    public void addExtension (String vendor, String key, Object value);

    /**
     * True only when the key was present.
     */
    public boolean removeExtension (String key);

    public boolean removeExtension (String vendor, String key);

    public Object getObjectExtension (String key);

    public Object getObjectExtension (String vendor, String key);

    public String getStringExtension (String key);

    public String getStringExtension (String vendor, String key);

    /**
     * The value parsed as an int.
     */
    public int getIntExtension (String key);

    public int getIntExtension (String vendor, String key);

    public double getDoubleExtension (String key);

    public double getDoubleExtension (String vendor, String key);

    /**
     * The value read as a boolean.
     */
    public boolean getBooleanExtension (String key);

    public boolean getBooleanExtension (String vendor, String key);

    /**
     * The nested extensions of a key; made when missing if <code>create</code> is set,
     * else null.
     */
    public Extensions getEmbeddedExtensions (String key, boolean create);

    /**
     * As the one-key form, under the given vendor.
     */
    public Extensions getEmbeddedExtensions (String vendor, String key,
        boolean create);

    public boolean removeEmbeddedExtensions (String key);

    /**
     * True only when a nested set was removed.
     */
    public boolean removeEmbeddedExtensions (String vendor, String key);
}
