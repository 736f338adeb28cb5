/*
 * Declares the contract for one persistent field's metadata: what was declared for the field and
 * its element and key types, and the settings that decide how the field is stored, loaded and
 * converted. The declared getters report what was set or derived from the Java type. getType and
 * getTypeCode report the stored type, which an externalizer can change. Conversion runs through
 * getExternalValue and getFieldValue, which use the externalizer and factory members that resolve
 * finds.
 */
package kodo.meta;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Metadata of one field of a persistent class: declared and resolved types with their
 * {@link JDOTypes} codes, indexes, management (0 none, 1 transactional, 3 persistent),
 * null-value handling (0 none, 1 default, 2 exception) and the JDO field flag.
 * Fields compare by name.
 */
public interface FieldMetaData
    extends Extensions, Comparable
{
    public ClassMetaData getOwner ();

    public void setOwner (ClassMetaData owner);

    public String getName ();

    public void setName (String name);

    /**
     * The owner class name and the field name joined by a dot, or the bare name when there is no
     * owner.
     */
    public String getFullName ();

    public Class getType ();

    public int getTypeCode ();

    public ClassMetaData getTypeMetaData ();

    public Class getDeclaredType ();

    public void setDeclaredType (Class type);

    public int getDeclaredTypeCode ();

    public void setDeclaredTypeCode (int type);

    public ClassMetaData getDeclaredTypeMetaData ();

    public Class getProxyType ();

    public void setProxyType (Class proxyType);

    public boolean isTransient ();

    public void setTransient (boolean trans);

    public int getIndex ();

    public void setIndex (int index);

    public int getDeclaredIndex ();

    public void setDeclaredIndex (int index);

    public int getPrimaryKeyIndex ();

    public void setPrimaryKeyIndex (int index);

    public int getManagement ();

    public void setManagement (int manage);

    public boolean isPrimaryKey ();

    public void setPrimaryKey (boolean primKey);

    /**
     * Combines the management, primary key and default-fetch-group settings into the
     * PersistenceCapable read and write flags.
     */
    public byte getFieldFlag ();

    public int getNullValue ();

    public void setNullValue (int nullValue);

    public boolean isExplicit ();

    public void setExplicit (boolean explicit);

    /**
     * An explicit setting here overrides the default derived from management, fetch group, LRS and
     * type.
     */
    public boolean isInDefaultFetchGroup ();

    public void setInDefaultFetchGroup (boolean dfg);

    public boolean isDefaultFetchGroupExplicit ();

    public boolean isEmbedded ();

    public void setEmbedded (boolean embedded);

    public Class getElementType ();

    public int getElementTypeCode ();

    public ClassMetaData getElementTypeMetaData ();

    public Class getDeclaredElementType ();

    public void setDeclaredElementType (Class cls);

    public int getDeclaredElementTypeCode ();

    public void setDeclaredElementTypeCode (int type);

    public ClassMetaData getDeclaredElementTypeMetaData ();

    public boolean isElementEmbedded ();

    public void setElementEmbedded (boolean embedded);

    public Class getKeyType ();

    public int getKeyTypeCode ();

    public ClassMetaData getKeyTypeMetaData ();

    public Class getDeclaredKeyType ();

    public void setDeclaredKeyType (Class cls);

    public int getDeclaredKeyTypeCode ();

    public void setDeclaredKeyTypeCode (int type);

    public ClassMetaData getDeclaredKeyTypeMetaData ();

    public boolean isKeyEmbedded ();

    public void setKeyEmbedded (boolean embedded);

    public Comparator getComparator ();

    public void setComparator (Comparator comp);

    /**
     * Names a field of the related class; getInverseOwnerMetaData finds that field's metadata.
     */
    public String getInverseOwner ();

    public void setInverseOwner (String inverse);

    public FieldMetaData getInverseOwnerMetaData ();

    public boolean isDependent ();

    public void setDependent (boolean cascade);

    public boolean isElementDependent ();

    public void setElementDependent (boolean cascade);

    public boolean isKeyDependent ();

    public void setKeyDependent (boolean cascade);

    public boolean isLRS ();

    public void setLRS (boolean lrs);

    public String getTypeName ();

    public void setTypeName (String type);

    public String getElementTypeName ();

    public void setElementTypeName (String type);

    public String getKeyTypeName ();

    public void setKeyTypeName (String type);

    public String getFetchGroup ();

    public void setFetchGroup (String fg);

    public Method getExternalizerMethod ();

    public Member getFactoryMethod ();

    /**
     * Turns a field value into its stored form through the externalizer; getFieldValue goes the
     * other way through the factory.
     */
    public Object getExternalValue (Object fieldVal);

    public Object getFieldValue (Object externalVal);

    public String getExternalizer ();

    public void setExternalizer (String externalizer);

    public String getFactory ();

    public void setFactory (String factory);

    /**
     * False after invalidateResolve until resolve runs again; in the meantime the resolved types,
     * codes and conversion members may not match the current settings.
     */
    public boolean isResolved ();

    public void invalidateResolve ();

    /**
     * Applies type names, computes type codes and finds the externalizer and factory; repeat calls
     * do nothing until the metadata is invalidated.
     */
    public void resolve ();
}
