/*
 * Holds one field's settings as given and derives types, codes and conversion members from them
 * lazily. A code of -1 and a null Boolean flag mean unset; the declared, element and key codes are
 * computed from their classes on first request and cached. resolve runs once until
 * invalidateResolve and does four things: it loads class names through classForName, refines codes
 * with resolveCode against the owner's repository, and, when an externalizer is named, finds it
 * and its factory. It also takes the stored type from the externalizer's return type.
 * getExternalValue and getFieldValue then call those reflective members to convert values in each
 * direction.
 */
package kodo.meta;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;

import javax.jdo.spi.PersistenceCapable;

import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Field metadata. The declared types come from the Java field or from the type names of
 * the metadata file; {@link #resolve} loads the names, computes the {@link JDOTypes}
 * codes (15 for classes with metadata) and finds the externalizer and factory. Unset
 * fetch-group and embedded flags follow the JDO defaults of the type.
 */
public class FieldMetaDataImpl
    extends ExtensionsImpl
    implements FieldMetaData
{
    /**
     * Supplies the bad-externalizer, bad-factory and bad-type-name messages used below.
     */
    private static final Localizer _loc = Localizer.forPackage
        (FieldMetaDataImpl.class);

    private ClassMetaData _owner = null;
    private String _name;
    /**
     * The declared Java type; resolve may narrow it to the class named by _typeName.
     */
    private Class _declType;
    /**
     * -1 means not yet computed; getDeclaredTypeCode fills it from _declType on demand.
     */
    private int _declCode = -1;
    private Class _proxyType = null;
    private boolean _transient = false;
    /**
     * -1 until set, as are the declared and primary key indexes.
     */
    private int _index = -1;
    private int _declIndex = -1;
    private int _pkIndex = -1;
    private int _manage = 3;
    private boolean _pk = false;
    private int _nullValue = 0;
    private boolean _explicit = false;
    /**
     * Tri-state: null lets isInDefaultFetchGroup derive the answer from the type; the three
     * embedded flags follow the same convention.
     */
    private Boolean _dfg = null;
    private Boolean _embedded = null;
    private Class _declElem = null;
    private int _declElemCode = -1;
    private Boolean _elemEmbedded = null;
    private Class _declKey = null;
    private int _declKeyCode = -1;
    private Boolean _keyEmbedded = null;
    private Comparator _comp = null;
    private String _inverse = null;
    private boolean _dependent = false;
    private boolean _elemDependent = false;
    private boolean _keyDependent = false;
    private boolean _lrs = false;
    private String _typeName = null;
    private String _elemName = null;
    private String _keyName = null;
    private String _fetchGroup = null;
    private String _externalizer = null;
    private String _factory = null;

    // resolved state
    private boolean _resolved = false;
    /**
     * Set by resolve only when an externalizer exists, and then holding its return type; null
     * means the stored type is the declared type.
     */
    private Class _type = null;
    /**
     * Meaningful only while _type is non-null.
     */
    private int _typeCode = -1;
    private Method _extMethod = null;
    private Member _factMember = null;

    /**
     * The declared type may be null when the type comes only from a type name; resolve then adopts
     * the named class.
     */
    public FieldMetaDataImpl (String name, Class declaredType)
    {
        _name = name;
        _declType = declaredType;
    }

    public ClassMetaData getOwner ()
    {
        return _owner;
    }

    public void setOwner (ClassMetaData owner)
    {
        _owner = owner;
    }

    public String getName ()
    {
        return _name;
    }

    public void setName (String name)
    {
        _name = name;
    }

    public String getFullName ()
    {
        // For example, owner com.a.Emp and name salary give com.a.Emp.salary.
        return (_owner == null) ? _name
            : _owner.getDescribedType ().getName () + "." + _name;
    }

    /**
     * The type of the stored value: the externalizer's return type, else the declared type.
     */
    public Class getType ()
    {
        // resolve runs first so that a changed externalizer is honoured.
        resolve ();
        return (_type == null) ? _declType : _type;
    }

    public int getTypeCode ()
    {
        resolve ();
        // _typeCode is read only while _type is set, because resolve clears _type but leaves the
        // old _typeCode when the externalizer is removed.
        return (_type == null) ? getDeclaredTypeCode () : _typeCode;
    }

    public ClassMetaData getTypeMetaData ()
    {
        return metaData (getType (), getTypeCode ());
    }

    public Class getDeclaredType ()
    {
        return _declType;
    }

    public void setDeclaredType (Class type)
    {
        _declType = type;
        // Clearing the cached code and the resolve flag makes the next read recompute both for the
        // new class.
        _declCode = -1;
        invalidateResolve ();
    }

    public int getDeclaredTypeCode ()
    {
        if (_declCode == -1)
            _declCode = typeCode (_declType);
        return _declCode;
    }

    public void setDeclaredTypeCode (int type)
    {
        // Overrides the computed code without invalidating resolve; resolveCode later keeps it
        // unless it is -1 or a generic object code that can become TYPE_FCO.
        _declCode = type;
    }

    public ClassMetaData getDeclaredTypeMetaData ()
    {
        return metaData (_declType, getDeclaredTypeCode ());
    }

    public Class getProxyType ()
    {
        return _proxyType;
    }

    public void setProxyType (Class proxyType)
    {
        _proxyType = proxyType;
    }

    /**
     * Whether the Java field is declared transient.
     */
    public boolean isTransient ()
    {
        return _transient;
    }

    public void setTransient (boolean trans)
    {
        _transient = trans;
    }

    public int getIndex ()
    {
        return _index;
    }

    public void setIndex (int index)
    {
        _index = index;
    }

    public int getDeclaredIndex ()
    {
        return _declIndex;
    }

    public void setDeclaredIndex (int index)
    {
        _declIndex = index;
    }

    public int getPrimaryKeyIndex ()
    {
        return _pkIndex;
    }

    public void setPrimaryKeyIndex (int index)
    {
        _pkIndex = index;
    }

    /**
     * 0 none, 1 transactional, 3 persistent (the default).
     */
    public int getManagement ()
    {
        return _manage;
    }

    public void setManagement (int manage)
    {
        _manage = manage;
    }

    public boolean isPrimaryKey ()
    {
        return _pk;
    }

    public void setPrimaryKey (boolean primKey)
    {
        _pk = primKey;
    }

    /**
     * The JDO flag of the enhanced field: CHECK_READ (default fetch group), MEDIATE_READ
     * (other persistent fields), CHECK_WRITE; primary key fields have none.
     */
    public byte getFieldFlag ()
    {
        // Unmanaged and primary key fields return 0 before any other check, even when they are in
        // the default fetch group.
        if (_manage == 0 || _pk)
            return 0;
        // Any management other than 0 and 3, such as transactional, gets only CHECK_WRITE.
        if (_manage != 3)
            return PersistenceCapable.CHECK_WRITE;
        // For example, a persistent field in the default fetch group gets CHECK_READ|CHECK_WRITE,
        // and any other persistent field gets MEDIATE_READ|CHECK_WRITE.
        return (byte) ((isInDefaultFetchGroup () ? PersistenceCapable.CHECK_READ : PersistenceCapable.MEDIATE_READ) | PersistenceCapable.CHECK_WRITE);
    }

    /**
     * 0 none, 1 default, 2 exception.
     */
    public int getNullValue ()
    {
        return _nullValue;
    }

    public void setNullValue (int nullValue)
    {
        _nullValue = nullValue;
    }

    /**
     * Whether the field was named in metadata, rather than defaulted.
     */
    public boolean isExplicit ()
    {
        return _explicit;
    }

    public void setExplicit (boolean explicit)
    {
        _explicit = explicit;
    }

    public boolean isInDefaultFetchGroup ()
    {
        if (_dfg != null)
            return _dfg.booleanValue ();
        // Without an explicit setting, fields that are not persistent, fields given a named fetch
        // group and LRS fields stay out.
        if (_manage != 3 || _fetchGroup != null || _lrs)
            return false;
        int code = getDeclaredTypeCode ();
        // Relies on JDOTypes ordering: codes up to TYPE_STRING, TYPE_DATE and the range
        // TYPE_BOOLEAN_OBJ to TYPE_LOCALE qualify, and since && binds tighter than ||, the range
        // test stands as one alternative.
        return code <= JDOTypes.TYPE_STRING || code == JDOTypes.TYPE_DATE
            || code >= JDOTypes.TYPE_BOOLEAN_OBJ
            && code <= JDOTypes.TYPE_LOCALE;
    }

    public void setInDefaultFetchGroup (boolean dfg)
    {
        _dfg = (dfg) ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean isDefaultFetchGroupExplicit ()
    {
        return _dfg != null;
    }

    public boolean isEmbedded ()
    {
        return (_embedded != null) ? _embedded.booleanValue ()
            : defaultEmbedded (getDeclaredTypeCode ());
    }

    public void setEmbedded (boolean embedded)
    {
        _embedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Class getElementType ()
    {
        // resolve runs first because it may replace _declElem with the class named by the element
        // type name.
        resolve ();
        return getDeclaredElementType ();
    }

    public int getElementTypeCode ()
    {
        resolve ();
        return getDeclaredElementTypeCode ();
    }

    public ClassMetaData getElementTypeMetaData ()
    {
        resolve ();
        return getDeclaredElementTypeMetaData ();
    }

    /**
     * The declared element type; for arrays the component type, for collections and
     * maps Object unless set.
     */
    public Class getDeclaredElementType ()
    {
        // An explicit element type wins, then the array component, so an int[] field yields int.
        if (_declElem != null)
            return _declElem;
        if (_declType != null && _declType.isArray ())
            return _declType.getComponentType ();
        int code = getDeclaredTypeCode ();
        // Collections and maps default to Object; any other field has no element type, and
        // typeCode maps that null to TYPE_OBJECT.
        if (code == JDOTypes.TYPE_COLLECTION || code == JDOTypes.TYPE_MAP)
            return Object.class;
        return null;
    }

    public void setDeclaredElementType (Class cls)
    {
        _declElem = cls;
        // Only the cached code is cleared and resolve is not invalidated, so a set element type
        // name replaces this class the next time resolve actually runs.
        _declElemCode = -1;
    }

    public int getDeclaredElementTypeCode ()
    {
        if (_declElemCode == -1)
            _declElemCode = typeCode (getDeclaredElementType ());
        return _declElemCode;
    }

    public void setDeclaredElementTypeCode (int type)
    {
        _declElemCode = type;
    }

    public ClassMetaData getDeclaredElementTypeMetaData ()
    {
        return metaData (getDeclaredElementType (),
            getDeclaredElementTypeCode ());
    }

    public boolean isElementEmbedded ()
    {
        return (_elemEmbedded != null) ? _elemEmbedded.booleanValue ()
            : defaultEmbedded (getDeclaredElementTypeCode ());
    }

    public void setElementEmbedded (boolean embedded)
    {
        _elemEmbedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Unlike the element getters, the key getters do not call resolve, so a key type name affects
     * them only after something else has resolved.
     */
    public Class getKeyType ()
    {
        return getDeclaredKeyType ();
    }

    public int getKeyTypeCode ()
    {
        return getDeclaredKeyTypeCode ();
    }

    public ClassMetaData getKeyTypeMetaData ()
    {
        return getDeclaredKeyTypeMetaData ();
    }

    /**
     * The declared key type of a map field: Object unless set; null for other fields.
     */
    public Class getDeclaredKeyType ()
    {
        if (_declKey != null)
            return _declKey;
        return (getDeclaredTypeCode () == JDOTypes.TYPE_MAP) ? Object.class
            : null;
    }

    public void setDeclaredKeyType (Class cls)
    {
        _declKey = cls;
        _declKeyCode = -1;
    }

    public int getDeclaredKeyTypeCode ()
    {
        if (_declKeyCode == -1)
            _declKeyCode = typeCode (getDeclaredKeyType ());
        return _declKeyCode;
    }

    public void setDeclaredKeyTypeCode (int type)
    {
        _declKeyCode = type;
    }

    public ClassMetaData getDeclaredKeyTypeMetaData ()
    {
        return metaData (getDeclaredKeyType (), getDeclaredKeyTypeCode ());
    }

    public boolean isKeyEmbedded ()
    {
        return (_keyEmbedded != null) ? _keyEmbedded.booleanValue ()
            : defaultEmbedded (getDeclaredKeyTypeCode ());
    }

    public void setKeyEmbedded (boolean embedded)
    {
        _keyEmbedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Comparator getComparator ()
    {
        return _comp;
    }

    public void setComparator (Comparator comp)
    {
        _comp = comp;
    }

    /**
     * The name of the field of the related class that owns this relation.
     */
    public String getInverseOwner ()
    {
        return _inverse;
    }

    public void setInverseOwner (String inverse)
    {
        _inverse = inverse;
    }

    /**
     * The inverse field, looked up in the element type for collections and in the field
     * type otherwise.
     */
    public FieldMetaData getInverseOwnerMetaData ()
    {
        if (_inverse == null)
            return null;
        resolve ();
        // When the element type has no metadata, for instance because a non-collection field has
        // no element type, the lookup falls back to the field's own type.
        ClassMetaData meta = getDeclaredElementTypeMetaData ();
        if (meta == null)
            meta = getDeclaredTypeMetaData ();
        return (meta == null) ? null : meta.getField (_inverse);
    }

    public boolean isDependent ()
    {
        return _dependent;
    }

    public void setDependent (boolean cascade)
    {
        _dependent = cascade;
    }

    public boolean isElementDependent ()
    {
        return _elemDependent;
    }

    public void setElementDependent (boolean cascade)
    {
        _elemDependent = cascade;
    }

    public boolean isKeyDependent ()
    {
        return _keyDependent;
    }

    public void setKeyDependent (boolean cascade)
    {
        _keyDependent = cascade;
    }

    /**
     * Whether the collection or map is large: loaded lazily, never cached whole.
     */
    public boolean isLRS ()
    {
        return _lrs;
    }

    public void setLRS (boolean lrs)
    {
        _lrs = lrs;
    }

    /**
     * The class name given in metadata for the values of an Object or interface field;
     * {@link #resolve} makes it the declared type.
     */
    public String getTypeName ()
    {
        return _typeName;
    }

    public void setTypeName (String type)
    {
        _typeName = type;
        invalidateResolve ();
    }

    /**
     * The element-type name of the metadata file, loaded by {@link #resolve}.
     */
    public String getElementTypeName ()
    {
        return _elemName;
    }

    public void setElementTypeName (String type)
    {
        _elemName = type;
        invalidateResolve ();
    }

    public String getKeyTypeName ()
    {
        return _keyName;
    }

    public void setKeyTypeName (String type)
    {
        _keyName = type;
        invalidateResolve ();
    }

    public String getFetchGroup ()
    {
        return _fetchGroup;
    }

    public void setFetchGroup (String fg)
    {
        _fetchGroup = fg;
    }

    public Method getExternalizerMethod ()
    {
        resolve ();
        return _extMethod;
    }

    public Member getFactoryMethod ()
    {
        resolve ();
        return _factMember;
    }

    /**
     * The value to store for a field value: the externalizer applied to it, or the value
     * itself when there is no externalizer.
     */
    public Object getExternalValue (Object fieldVal)
    {
        // Going through the getter triggers resolve, so the method matches the current
        // externalizer name.
        Method ext = getExternalizerMethod ();
        if (ext == null || fieldVal == null)
            return fieldVal;
        try
        {
            // A static externalizer takes the field value as its argument; an instance one is
            // called on the field value with no arguments, matching the two forms findExternalizer
            // accepts.
            if (Modifier.isStatic (ext.getModifiers ()))
                return ext.invoke (null, new Object[]{ fieldVal });
            return ext.invoke (fieldVal, (Object[]) null);
        }
        catch (Exception e)
        {
            // Reflection failures, including an exception thrown inside the externalizer and
            // wrapped by invoke, surface as a FatalUserException that names the field.
            throw new FatalUserException (_loc.get ("bad-externalizer",
                getFullName (), _externalizer), e);
        }
    }

    /**
     * The field value for a stored value, through the factory; the stored value itself
     * when there is no externalizer.
     */
    public Object getFieldValue (Object externalVal)
    {
        Member fact = getFactoryMethod ();
        if (fact == null || externalVal == null)
            return externalVal;
        try
        {
            // A Constructor comes from the default factory lookup; a Method is a static factory
            // and is invoked with no target.
            if (fact instanceof Constructor)
                return ((Constructor) fact).newInstance
                    (new Object[]{ externalVal });
            return ((Method) fact).invoke (null, new Object[]{ externalVal });
        }
        catch (Exception e)
        {
            throw new FatalUserException (_loc.get ("bad-factory",
                getFullName (), _factory), e);
        }
    }

    /**
     * A method that turns the field value into the stored value: a no-argument method
     * of the field type, or a static one-argument method named <code>Class.method</code>
     * or of the owner class.
     */
    public String getExternalizer ()
    {
        return _externalizer;
    }

    public void setExternalizer (String externalizer)
    {
        _externalizer = externalizer;
        invalidateResolve ();
    }

    /**
     * A static method, named <code>Class.method</code> or of the owner class, that makes
     * the field value from the stored value. Unset, a constructor of the field type that
     * takes the stored value serves.
     */
    public String getFactory ()
    {
        return _factory;
    }

    public void setFactory (String factory)
    {
        _factory = factory;
        invalidateResolve ();
    }

    public boolean isResolved ()
    {
        return _resolved;
    }

    public void invalidateResolve ()
    {
        _resolved = false;
    }

    /**
     * Loads the type names, computes the type codes against the owner's repository and
     * finds the externalizer and factory.
     */
    public void resolve ()
    {
        // Marking the field resolved before the work starts means a nested call to resolve while
        // it runs returns at once instead of recursing.
        if (_resolved)
            return;
        _resolved = true;

        if (_typeName != null)
        {
            Class cls = classForName (_typeName);
            // The named class replaces the declared type only when it is a subtype or there is no
            // declared type. For a declared Object field with type name Foo, Foo becomes the
            // declared type and its code is recomputed; an unrelated class is loaded but not
            // adopted.
            if (_declType == null || _declType.isAssignableFrom (cls))
            {
                _declType = cls;
                _declCode = -1;
            }
        }
        // Element and key names replace any class set earlier, without a subtype check.
        if (_elemName != null)
            _declElem = classForName (_elemName);
        if (_keyName != null)
            _declKey = classForName (_keyName);

        // Codes are refined after the names load so they see the final classes; element and key
        // codes go through the getters so that array components and Object defaults are covered.
        _declCode = resolveCode (_declType, _declCode);
        _declElemCode = resolveCode (getDeclaredElementType (),
            _declElemCode);
        _declKeyCode = resolveCode (getDeclaredKeyType (), _declKeyCode);

        // Conversion state is cleared first, so removing the externalizer also removes the stored
        // type and the factory.
        _extMethod = null;
        _factMember = null;
        _type = null;
        if (_externalizer != null)
        {
            _extMethod = findExternalizer ();
            // The factory is searched for the externalizer's return type, so findFactory must run
            // after _type is set.
            _type = _extMethod.getReturnType ();
            _typeCode = resolveCode (_type, -1);
            _factMember = findFactory ();
        }
    }

    /**
     * Fields order by name.
     */
    public int compareTo (Object other)
    {
        // Casts its argument, so comparing with an object that is not a FieldMetaData throws
        // ClassCastException; equal names give 0 even across different owners.
        return _name.compareTo (((FieldMetaData) other).getName ());
    }

    public String toString ()
    {
        return getFullName ();
    }

    /**
     * The type code of a class, 15 when the owner's repository has metadata for it.
     */
    private int resolveCode (Class cls, int code)
    {
        // Only an unset or generic object code is recomputed, and an explicit generic code changes
        // only if the class maps statically to TYPE_FCO; any other set code, such as a primitive
        // one, comes back unchanged.
        if (code == -1 || code == JDOTypes.TYPE_OBJECT
            || code == JDOTypes.TYPE_PC_OBJECT)
        {
            int stat = typeCode (cls);
            if (code == -1 || stat == JDOTypes.TYPE_FCO)
                code = stat;
        }
        // A generic code becomes TYPE_FCO when a concrete class has metadata in the owner's
        // repository, looked up with the owner's class loader; interfaces, and fields without an
        // owner or repository, stay generic. For example, code -1 on a class whose static code is
        // TYPE_OBJECT and which has metadata ends as TYPE_FCO.
        if ((code == JDOTypes.TYPE_OBJECT || code == JDOTypes.TYPE_PC_OBJECT)
            && cls != null && !cls.isInterface ()
            && _owner != null && _owner.getRepository () != null
            && _owner.getRepository ().getMetaData (cls,
                _owner.getPMClassLoader (), false) != null)
            code = JDOTypes.TYPE_FCO;
        return code;
    }

    private ClassMetaData metaData (Class cls, int code)
    {
        // Only TYPE_FCO codes have class metadata; any other code, or a field without an owner or
        // repository, gives null.
        if (cls == null || code != JDOTypes.TYPE_FCO || _owner == null
            || _owner.getRepository () == null)
            return null;
        return _owner.getRepository ().getMetaData (cls,
            _owner.getPMClassLoader (), false);
    }

    private static int typeCode (Class cls)
    {
        // A missing class counts as TYPE_OBJECT, so absent element and key types get that code.
        return (cls == null) ? JDOTypes.TYPE_OBJECT
            : JDOMetaDataGenerator.getTypeCode (cls);
    }

    private static boolean defaultEmbedded (int code)
    {
        // Values are embedded by default unless their code marks a persistent class or a generic
        // object.
        return code != JDOTypes.TYPE_FCO && code != JDOTypes.TYPE_OBJECT
            && code != JDOTypes.TYPE_PC_OBJECT;
    }

    private Method findExternalizer ()
    {
        // The last dot separates class from method, so com.a.Conv.toText names method toText of
        // class com.a.Conv.
        int dot = _externalizer.lastIndexOf ('.');
        try
        {
            if (dot == -1)
            {
                try
                {
                    // getMethod finds only public methods, inherited ones included; a static match
                    // found here is passed over in favour of the owner-class lookup.
                    Method m = _declType.getMethod (_externalizer,
                        (Class[]) null);
                    if (!Modifier.isStatic (m.getModifiers ()))
                        return m;
                }
                catch (NoSuchMethodException nsme)
                {
                }
                // Falls back to a static method of the owner class that accepts the declared type.
                return staticMethod (_owner.getDescribedType (),
                    _externalizer, _declType);
            }
            return staticMethod (classForName (_externalizer.substring
                (0, dot)), _externalizer.substring (dot + 1), _declType);
        }
        catch (RuntimeException re)
        {
            // Runtime exceptions, such as a FatalUserException from classForName, pass through
            // unwrapped; checked ones, such as NoSuchMethodException, become a FatalUserException.
            throw re;
        }
        catch (Exception e)
        {
            throw new FatalUserException (_loc.get ("bad-externalizer",
                getFullName (), _externalizer), e);
        }
    }

    private Member findFactory ()
    {
        try
        {
            // With no factory named, a public constructor of the declared type that takes the
            // stored type is tried; a primitive stored type skips this lookup and gives no
            // factory.
            if (_factory == null)
            {
                Class[] params = new Class[]{ _type };
                if (_type.isPrimitive ())
                    return null;
                return _declType.getConstructor (params);
            }
            int dot = _factory.lastIndexOf ('.');
            // Static factories are matched against the stored type, not the declared type.
            if (dot == -1)
                return staticMethod (_owner.getDescribedType (), _factory,
                    _type);
            return staticMethod (classForName (_factory.substring (0, dot)),
                _factory.substring (dot + 1), _type);
        }
        catch (Exception e)
        {
            // A missing default constructor is not an error, since getFieldValue then returns
            // stored values unchanged; a named factory that cannot be found is fatal.
            if (_factory == null)
                return null;
            throw new FatalUserException (_loc.get ("bad-factory",
                getFullName (), _factory), e);
        }
    }

    /**
     * A static method of one parameter to which <code>arg</code> can be passed.
     */
    private static Method staticMethod (Class cls, String name, Class arg)
        throws NoSuchMethodException
    {
        // getDeclaredMethods covers only methods of cls itself, private ones included but not
        // inherited ones; the first match in reflection's unordered result wins.
        Method[] methods = cls.getDeclaredMethods ();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] params = methods[i].getParameterTypes ();
            if (methods[i].getName ().equals (name)
                && Modifier.isStatic (methods[i].getModifiers ())
                && params.length == 1 && params[0].isAssignableFrom (arg))
            {
                // setAccessible lets private and package-level methods be invoked later.
                methods[i].setAccessible (true);
                return methods[i];
            }
        }
        throw new NoSuchMethodException (cls.getName () + "." + name);
    }

    /**
     * Loads a class named in metadata, trying the owner's package for a short name.
     */
    private Class classForName (String name)
    {
        ClassLoader loader = null;
        String pkg = null;
        if (_owner != null)
        {
            Class owner = _owner.getDescribedType ();
            loader = owner.getClassLoader ();
            int dot = owner.getName ().lastIndexOf ('.');
            if (dot != -1)
                pkg = owner.getName ().substring (0, dot + 1);
        }
        // Candidates are the name as given, then the owner's package, java.lang and java.util; for
        // owner com.a.Emp and name Date the attempts are Date, com.a.Date, java.lang.Date and
        // java.util.Date.
        String[] names = new String[]{ name,
            (pkg == null) ? null : pkg + name, "java.lang." + name,
            "java.util." + name };
        for (int i = 0; i < names.length; i++)
        {
            // A name that already contains a dot is tried only as given.
            if (names[i] == null || i > 0 && name.indexOf ('.') != -1)
                continue;
            try
            {
                // Loads without initializing the class, using the owner's class loader, or the
                // bootstrap loader when there is no owner.
                return Class.forName (names[i], false, loader);
            }
            catch (ClassNotFoundException cnfe)
            {
            }
        }
        // Reached only when no candidate loads.
        throw new FatalUserException (_loc.get ("bad-type-name",
            getFullName (), name));
    }
}
