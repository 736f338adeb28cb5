/*
 * Wraps one FieldMetaData and forwards each of its calls to it, so a subclass can override chosen
 * methods while the rest reach the wrapped object. The constructor hands the same object to
 * DelegatingExtensions, so extension data also lives in the delegate. hashCode and equals look
 * through stacked wrappers to the innermost object. toString, compareTo and the property methods
 * go only to the immediate delegate. Type, element and key each come in a resolved and a declared
 * form. The resolved forms and every metadata lookup are read-only here, while the declared class,
 * the declared type code and the type names can be set.
 */
package kodo.meta;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Comparator;

public class DelegatingFieldMetaData
    extends DelegatingExtensions
    implements FieldMetaData
{
    /**
     * Immediate delegate. Every property this class reads or writes is stored there.
     */
    private final FieldMetaData _meta;
    /**
     * Non-null only when the delegate is itself a DelegatingFieldMetaData. It is the link
     * getInnermostDelegate follows.
     */
    private final DelegatingFieldMetaData _del;

    public DelegatingFieldMetaData(FieldMetaData meta) {
        // Passes the same object up as the Extensions delegate, so field extensions and field
        // properties share one store.
        super(meta);
        _meta = meta;
        if (meta instanceof DelegatingFieldMetaData)
            _del = (DelegatingFieldMetaData) meta;
        else
            _del = null;
    }

    public FieldMetaData getDelegate() {
        return _meta;
    }

    public FieldMetaData getInnermostDelegate() {
        // If A wraps B and B wraps a plain F, A recurses into B, B's _del is null, and F is
        // returned. A single wrapper returns F without recursing.
        return (_del == null) ? _meta : _del.getInnermostDelegate();
    }

    /**
     * Matches equals by hashing the innermost object, so wrappers over the same F hash alike.
     */
    public int hashCode() {
        return getInnermostDelegate().hashCode();
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        // Unwrapping the argument lets two stacks over the same F, or a stack and the bare F,
        // compare equal. The innermost object's own equals makes the final decision.
        if (other instanceof DelegatingFieldMetaData)
            other = ((DelegatingFieldMetaData) other).getInnermostDelegate();
        return getInnermostDelegate().equals(other);
    }

    /**
     * Goes to the immediate delegate only, with the argument unchanged, so an override in an
     * intermediate wrapper is honoured.
     */
    public int compareTo(Object other) {
        return _meta.compareTo(other);
    }

    public String toString() {
        return _meta.toString();
    }

    public ClassMetaData getOwner() {
        return _meta.getOwner();
    }

    /**
     * The owner is handed to the delegate exactly as given, wrapper or not.
     */
    public void setOwner(ClassMetaData owner) {
        _meta.setOwner(owner);
    }

    public String getName() {
        return _meta.getName();
    }

    public void setName(String name) {
        _meta.setName(name);
    }

    public String getFullName() {
        return _meta.getFullName();
    }
    
    /**
     * The resolved type, type code and type metadata have no setters here. Their values come from
     * whatever the delegate computes.
     */
    public Class getType() {
        return _meta.getType();
    }
    
    public int getTypeCode() {
        return _meta.getTypeCode();
    }
    
    public ClassMetaData getTypeMetaData() {
        return _meta.getTypeMetaData();
    }

    public Class getDeclaredType() {
        return _meta.getDeclaredType();
    }

    /**
     * The declared class and the declared type code are set separately. This wrapper does not keep
     * the two in step; the delegate decides how they relate.
     */
    public void setDeclaredType(Class type) {
        _meta.setDeclaredType(type);
    }

    public int getDeclaredTypeCode() {
        return _meta.getDeclaredTypeCode();
    }

    public void setDeclaredTypeCode(int type) {
        _meta.setDeclaredTypeCode(type);
    }
    
    public ClassMetaData getDeclaredTypeMetaData() {
        return _meta.getDeclaredTypeMetaData();
    }

    public Class getProxyType() {
        return _meta.getProxyType();
    }

    public void setProxyType(Class proxyType) {
        _meta.setProxyType(proxyType);
    }

    public boolean isTransient() {
        return _meta.isTransient();
    }

    public void setTransient(boolean trans) {
        _meta.setTransient(trans);
    }

    /**
     * The index, declared index and primary key index are three separate values, each forwarded on
     * its own. Nothing here derives one from another.
     */
    public int getIndex() {
        return _meta.getIndex();
    }

    public void setIndex(int index) {
        _meta.setIndex(index);
    }

    public int getDeclaredIndex() {
        return _meta.getDeclaredIndex();
    }

    public void setDeclaredIndex(int index) {
        _meta.setDeclaredIndex(index);
    }

    public int getPrimaryKeyIndex() {
        return _meta.getPrimaryKeyIndex();
    }

    public void setPrimaryKeyIndex(int index) {
        _meta.setPrimaryKeyIndex(index);
    }

    public int getManagement() {
        return _meta.getManagement();
    }

    public void setManagement(int manage) {
        _meta.setManagement(manage);
    }

    public boolean isPrimaryKey() {
        return _meta.isPrimaryKey();
    }

    public void setPrimaryKey(boolean primKey) {
        _meta.setPrimaryKey(primKey);
    }

    /**
     * Read-only flag byte, returned exactly as the delegate gives it.
     */
    public byte getFieldFlag() {
        return _meta.getFieldFlag();
    }

    public int getNullValue() {
        return _meta.getNullValue();
    }

    public void setNullValue(int nullValue) {
        _meta.setNullValue(nullValue);
    }

    public boolean isExplicit() {
        return _meta.isExplicit();
    }

    public void setExplicit(boolean explicit) {
        _meta.setExplicit(explicit);
    }

    public boolean isInDefaultFetchGroup() {
        return _meta.isInDefaultFetchGroup();
    }

    public void setInDefaultFetchGroup(boolean dfg) {
        _meta.setInDefaultFetchGroup(dfg);
    }

    /**
     * Read-only companion to setInDefaultFetchGroup. Whether that setting counts as explicit is
     * tracked by the delegate.
     */
    public boolean isDefaultFetchGroupExplicit() {
        return _meta.isDefaultFetchGroupExplicit();
    }

    public boolean isEmbedded() {
        return _meta.isEmbedded();
    }

    public void setEmbedded(boolean embedded) {
        _meta.setEmbedded(embedded);
    }

    /**
     * The element properties mirror the type properties above. The resolved forms are read-only,
     * and the declared class and code are set separately.
     */
    public Class getElementType() {
        return _meta.getElementType();
    }
    
    public int getElementTypeCode() {
        return _meta.getElementTypeCode();
    }
    
    public ClassMetaData getElementTypeMetaData() {
        return _meta.getElementTypeMetaData();
    }

    public Class getDeclaredElementType() {
        return _meta.getDeclaredElementType();
    }

    public void setDeclaredElementType(Class cls) {
        _meta.setDeclaredElementType(cls);
    }

    public int getDeclaredElementTypeCode() {
        return _meta.getDeclaredElementTypeCode();
    }

    public void setDeclaredElementTypeCode(int type) {
        _meta.setDeclaredElementTypeCode(type);
    }
    
    public ClassMetaData getDeclaredElementTypeMetaData() {
        return _meta.getDeclaredElementTypeMetaData();
    }

    public boolean isElementEmbedded() {
        return _meta.isElementEmbedded();
    }

    public void setElementEmbedded(boolean embedded) {
        _meta.setElementEmbedded(embedded);
    }

    /**
     * The key properties follow the same resolved and declared split as the type and element
     * properties.
     */
    public Class getKeyType() {
        return _meta.getKeyType();
    }

    public int getKeyTypeCode() {
        return _meta.getKeyTypeCode();
    }

    public ClassMetaData getKeyTypeMetaData() {
        return _meta.getKeyTypeMetaData();
    }

    public Class getDeclaredKeyType() {
        return _meta.getDeclaredKeyType();
    }

    public void setDeclaredKeyType(Class cls) {
        _meta.setDeclaredKeyType(cls);
    }

    public int getDeclaredKeyTypeCode() {
        return _meta.getDeclaredKeyTypeCode();
    }

    public void setDeclaredKeyTypeCode(int type) {
        _meta.setDeclaredKeyTypeCode(type);
    }

    public ClassMetaData getDeclaredKeyTypeMetaData() {
        return _meta.getDeclaredKeyTypeMetaData();
    }

    public boolean isKeyEmbedded() {
        return _meta.isKeyEmbedded();
    }

    public void setKeyEmbedded(boolean embedded) {
        _meta.setKeyEmbedded(embedded);
    }

    public Comparator getComparator() {
        return _meta.getComparator();
    }

    public void setComparator(Comparator comp) {
        _meta.setComparator(comp);
    }

    public String getInverseOwner() {
        return _meta.getInverseOwner();
    }

    public void setInverseOwner(String inverse) {
        _meta.setInverseOwner(inverse);
    }

    /**
     * The inverse owner is set by name but can also be read back as metadata. The delegate turns
     * the name into metadata.
     */
    public FieldMetaData getInverseOwnerMetaData() {
        return _meta.getInverseOwnerMetaData();
    }

    public boolean isDependent() {
        return _meta.isDependent();
    }

    /**
     * The dependent flags for the value, its elements and its keys are independent. Setting one
     * here leaves the other two untouched.
     */
    public void setDependent(boolean cascade) {
        _meta.setDependent(cascade);
    }

    public boolean isElementDependent() {
        return _meta.isElementDependent();
    }

    public void setElementDependent(boolean cascade) {
        _meta.setElementDependent(cascade);
    }

    public boolean isKeyDependent() {
        return _meta.isKeyDependent();
    }

    public void setKeyDependent(boolean cascade) {
        _meta.setKeyDependent(cascade);
    }

    public boolean isLRS() {
        return _meta.isLRS();
    }

    public void setLRS(boolean lrs) {
        _meta.setLRS(lrs);
    }

    /**
     * These names are plain strings kept beside the Class-valued accessors. This wrapper does not
     * convert between the two forms.
     */
    public String getTypeName() {
        return _meta.getTypeName();
    }

    public void setTypeName(String type) {
        _meta.setTypeName(type);
    }

    public String getElementTypeName() {
        return _meta.getElementTypeName();
    }

    public void setElementTypeName(String type) {
        _meta.setElementTypeName(type);
    }

    public String getKeyTypeName() {
        return _meta.getKeyTypeName();
    }

    public void setKeyTypeName(String type) {
        _meta.setKeyTypeName(type);
    }

    public String getFetchGroup() {
        return _meta.getFetchGroup();
    }

    public void setFetchGroup(String fg) {
        _meta.setFetchGroup(fg);
    }

    /**
     * The externalizer and factory are set as strings but read back as reflection members.
     */
    public Method getExternalizerMethod() {
        return _meta.getExternalizerMethod();
    }

    public Member getFactoryMethod() {
        return _meta.getFactoryMethod();
    }
    
    /**
     * getExternalValue and getFieldValue do all their converting in the delegate. A subclass that
     * changes one direction must override the other to keep round trips consistent.
     */
    public Object getExternalValue(Object fieldVal) {
        return _meta.getExternalValue(fieldVal);
    }
    
    public Object getFieldValue(Object externalVal) {
        return _meta.getFieldValue(externalVal);
    }

    public String getExternalizer() {
        return _meta.getExternalizer();
    }

    public void setExternalizer(String externalizer) {
        _meta.setExternalizer(externalizer);
    }

    public String getFactory() {
        return _meta.getFactory();
    }

    public void setFactory(String factory) {
        _meta.setFactory(factory);
    }

    /**
     * Resolution state lives in the delegate. While it resolves, its calls on itself do not pass
     * through this wrapper's overrides.
     */
    public boolean isResolved() {
        return _meta.isResolved();
    }

    public void invalidateResolve() {
        _meta.invalidateResolve();
    }

    public void resolve() {
        _meta.resolve();
    }
}
