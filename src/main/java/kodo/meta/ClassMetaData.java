package kodo.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;
import java.lang.reflect.Field;

import kodo.datacache.DataCache;

/**
 * Internal information about persistence-capable classes.
 */
public interface ClassMetaData
	extends Extensions, Comparable, SourceTracker
{
	/**
	 * The {@link #getIdentityType} value for nondurable identity.
	 */
	public static final int ID_NONDURABLE = 0;

	/**
	 * The {@link #getIdentityType} value for datastore identity.
	 */
	public static final int ID_DATASTORE = 1;

	/**
	 * The {@link #getIdentityType} value for application identity.
	 */
	public static final int ID_APPLICATION = 2;

    /**
     * Return the class loader to use for this class.
     */
	public ClassLoader getPMClassLoader ();

	/**
	 * Set the class loader to use for this class.
	 */
	public void setPMClassLoader (ClassLoader loader);

	/**
	 * {@link #getValidate} value for full runtime and developer validation.
	 */
	public static final int VALIDATE_ALL = 0;

	/**
	 * {@link #getValidate} value for only validating unenhanced classes.
	 */
	public static final int VALIDATE_UNENHANCED = 1;

	/**
	 * {@link #getValidate} value for no validation.
	 */
	public static final int VALIDATE_NONE = 2;
	
	/**
	 * {@link #getValidate} value for no validation or resolution.
	 */
	public static final int VALIDATE_NORESOLVE = 3;
	
	/**
	 * {@link #getValidate} value for runtime validation only.
	 */
	public static final int VALIDATE_RUNTIME = 4;

	/**
	 * How validation should be run against this class.
	 * See the <code>VALIDATE_XXX</code> constants.
	 */
	public int getValidate ();

	/**
	 * How validation should be run against this class.
	 * See the <code>VALIDATE_XXX</code> constants.
	 */
	public void setValidate (int level);

    /**
     * Return the repository containing this object.
     */
	public JDOMetaDataRepository getRepository ();

    /**
     * Set the repository containing this metadata.
     */
	public void setRepository (JDOMetaDataRepository meta);

	/**
	 * The XML metadata file this object was parsed from, 
	 * if it was in fact parsed from a file.
	 */
	public File getSourceFile ();

	/**
	 * The XML metadata file this object was parsed from, 
	 * if it was in fact parsed from a file.
	 */
	public void setSourceFile (File file);

    /**
     * Return the class described by this bean.
     */
	public Class getDescribedType ();

    /**
     * Set the class described by this bean.
     */
	public void setDescribedType (Class type);

    /**
     * Return the superclass of the described class.
     */
	public Class getPCSuperclass ();

    /**
     * Set the superclass of the described class.
     */
	public void setPCSuperclass (Class superclass);

    /**
     * Return the metadata describing the superclass of the described class.
     */
	public ClassMetaData getPCSuperclassMetaData ();

    /**
     * Set the metadata describing the superclass of the described class.
     */
	public void setPCSuperclassMetaData (ClassMetaData superMeta);

    /**
     * Return classes directly descending from the described class.
     */
	public Class[] getPCSubclasses ();

    /**
     * Return metadata describing classes directly descending from the 
     * described class.
     */
	public ClassMetaData[] getPCSubclassMetaDatas ();

	/**
	 * Return the type of identity requested. See the <code>ID_XXX</code> 
	 * constants.
	 */
	public int getIdentityType ();

    /**
     * Sets the identity type for the class.
     * Valid values are 
     * ClassMetaData.ID_DATASTORE for datastore identity
     * ClassMetaData.ID_APPLICATION for application identity
     * ClassMetaData.ID_NONDURABLE for non-durable identity
     */
	public void setIdentityType (int type);

    /**
     * Return the class of the object id valid for this class.
     */
	public Class getObjectIdClass ();

    /**
     * Sets the object id class.
     * @param clazz the object id class.
     */
	public void setObjectIdClass (Class clazz);

    /**
     * Return whether this class requires an object container extent.
     */
	public boolean getRequiresExtent ();

    /**
     * Sets whether this class requires an object container extent.
     */
	public void setRequiresExtent (boolean requiresExtent);

    /**
     * Return the meta data representing all fields in this class
     * and its super classes.
     */
	public FieldMetaData[] getFields ();

    /**
     * Return the meta data representing all fields in this class.
     */
	public FieldMetaData[] getDeclaredFields ();

	/**
	 * Return all primary-key fields declared by this class, or the closest
	 * superclass to declare them. Primary key fields are those whose
	 * {@link FieldMetaData#isPrimaryKey} is true.
	 *
	 * @see #getDeclaredField
	 */
	public FieldMetaData[] getPrimaryKeyFields ();

	/**
	 * Return all fields in the default fetch group.
	 */
	public FieldMetaData[] getDefaultFetchGroupFields ();

	/**
	 * Return the field with the given number.
	 */
	public FieldMetaData getField (int field);

    /**
     * Return the declared field with the given number.
     */
    public FieldMetaData getDeclaredField (int field);

    /**
     * Return the field with the given name.
     */
    public FieldMetaData getField (String name);

    /**
     * Return the declared field with the given name.
     */
    public FieldMetaData getDeclaredField (String name);

	/**
	 * Return the unmanaged fields representing those that have been declared on
	 * the class, but ignored.
	 */
	public FieldMetaData[] getDeclaredUnmanagedFields ();

    /**
     * Add a declared field in the class.
     * Used to programmatically construct meta data instances.
     */
	public void addDeclaredField (FieldMetaData field);

    /**
     * Remove the given declared field.
     */
    public boolean removeDeclaredField (FieldMetaData field);

    /**
     * Return whether this metadata has been enhanced yet.
     */
    public boolean isEnhanced ();

    /**
     * Return whether this class implements instance callbacks.
     */
    public boolean isInstanceCallbacks ();

	/**
	 * Extension key for the name of the data cache this class uses.
	 */
	public static final String DATA_CACHE = "data-cache";

	/**
	 * Extension key for the data cache timeout that this class uses.
	 */
	public static final String DATA_CACHE_TIMEOUT = "data-cache-timeout";

	/**
	 * Return the name of the persistent-data cache to use with this class, if 
	 * any, as specified via {@link #DATA_CACHE}.
	 */
	public String getDataCacheName ();

	/**
	 * Set the name of the persistent-data cache to use with this class.
	 */
	public void setDataCacheName (String name);

    /**
     * The timeout that this class uses to determine if an object in
     * its data cache has expired.
     */
    public int getDataCacheTimeout ();

    /**
     * Set the timeout that this class uses to determine if an object in
     * its data cache has expired.
     */
    public void setDataCacheTimeout (int timeout);

	/**
	 * Return the data cache named by {@link #getDataCacheName()}.
	 */
	public DataCache getDataCache ();

	/**
	 * Extension key for the ability to detach instances of this class.
	 *
	 * @see #isDetachable
	 */
	public static final String DETACHABLE = "detachable";

	/**
	 * Extension key for the field which may receive the object id during
	 * detachment.
	 */
	public static final String DETACH_OID_FIELD = "detached-objectid-field";

	/**
	 * Whether class instances can be detached from the persistence context.
	 *
	 * @see #DETACHABLE
	 */
	public boolean isDetachable ();

	/**
	 * Sets whether this class can be detached from the persistence context.
	 * For detachment, valid values are:
	 * <UL>
	 * <LI><CODE>true</CODE> to explicitly indicate support for detachment</LI>
	 * <LI><CODE>false</CODE> to explicitly indicate no support for detachment</LI>
	 * </UL>
	 */
	public void setDetachable (boolean detachable);

	/**
	 * The field which may receive the object id during detachment. 
	 *
	 * @see #DETACH_OID_FIELD
	 */
	public String getDetachObjectId ();

	/**
	 * The field which may receive the object id during detachment. 
	 *
	 * @see #DETACH_OID_FIELD
	 */
	public void setDetachObjectId (String detachObjectId);

	/**
	 * The java.lang.reflect.Field object which may receive the object id 
	 * during detachment.  
	 *
	 * @see #getDetachObjectId
	 */
	public Field getDetachObjectIdField ();


	/**
	 * The field which is set to the detached state during detachment, 
	 * and reset back to persistent if the object is attached.  
	 *
	 * @see #DETACH_STATE_FIELD
	 */
	public String getDetachState ();

	/**
	 * The field which is set to the detached state during detachment, 
	 * and reset back to persistent if the object is attached.  
	 *
	 * @see #DETACH_STATE_FIELD
	 */
	public void setDetachState (String detachState);

	/**
	 * The java.lang.reflect.Field object which is set to the detached state
	 * during detachment.  
	 *
	 * @see #getDetachState
	 */
	public Field getDetachStateField ();


	/**
	 * Extension key for the field which is to be used as the
	 * detached-state-field during detachment to signify the instance
	 * is detached.
	 */
	public static final String DETACH_STATE_FIELD = "detached-state-field";

    /**
     * Return whether this metadata has been resolved yet.
     */
	public boolean isResolved ();

	/**
	 * Undo previous resolution.
	 */
	public void invalidateResolve ();

	/**
	 * Resolve all information within this metadata.
	 */
	public void resolve ();
}
