package kodo.enhance;

import com.belridex.conf.Configurations;
import com.belridex.meta.ClassArgParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOEntityResolver;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

import serp.bytecode.BCClass;
import serp.bytecode.BCField;
import serp.bytecode.BCMethod;
import serp.bytecode.Code;
import serp.bytecode.Exceptions;
import serp.bytecode.FieldInstruction;
import serp.bytecode.Instruction;
import serp.bytecode.JumpInstruction;
import serp.bytecode.MethodInstruction;
import serp.bytecode.Project;
import serp.bytecode.TableSwitchInstruction;
import serp.util.Files;
import serp.util.Localizer;
import serp.util.Options;

/**
 * Enhancer run after compilation. It makes classes with persistence
 * metadata {@link PersistenceCapable} and, in all enhanced classes, replaces
 * direct access to persistent fields with calls to the generated static
 * accessor methods.
 *
 * <p>By default, the class file for the type is overwritten with its
 * enhanced version. A different output directory can be set with
 * {@link #setDirectory} or by passing <code>-d &lt;directory-name&gt;</code>
 * to {@link #main}; a {@link BytecodeWriter} can be set instead.</p>
 */
public class JDOEnhancer
{
    /**
     * Constant for {@link #enhance} return value.
     */
    public static final int ENHANCE_NONE = 0;

    /**
     * Constant for {@link #enhance} return value.
     */
    public static final int ENHANCE_AWARE = 1;

    /**
     * Constant for {@link #enhance} return value.
     */
    public static final int ENHANCE_PC = 2;

    // lazily resolved class references
    static Class stateManagerClass;
    static Class objectIdFieldSupplierClass;
    static Class objectIdFieldConsumerClass;
    static Class jdoEnhancerClass;
    static Class persistenceCapableClass;
    static Class objectClass;
    static Class stringArrayClass;
    static Class classArrayClass;
    static Class byteArrayClass;
    static Class classClass;
    static Class stringClass;
    static Class jdoImplHelperClass;
    static Class jdoUserExceptionClass;
    static Class illegalArgumentExceptionClass;
    static Class intArrayClass;
    static Class illegalStateExceptionClass;
    static Class securityExceptionClass;
    static Class systemClass;
    static Class securityManagerClass;
    static Class jdoPermissionClass;
    static Class permissionClass;
    static Class serializableClass;
    static Class externalizableClass;
    static Class objectOutputStreamClass;
    static Class objectInputStreamClass;
    static Class ioExceptionClass;
    static Class classNotFoundExceptionClass;
    static Class cloneableClass;
    static Class cloneNotSupportedExceptionClass;

    private static final String SM = "jdoStateManager";
    /**
     * Class references are resolved once, on first use, through classForName. A missing class
     * surfaces as NoClassDefFoundError while this class is being initialized.
     */
    private static final Class SMTYPE = (stateManagerClass == null) ? stateManagerClass = classForName("javax.jdo.spi.StateManager") : stateManagerClass;
    private static final String INHERIT = "jdoInheritedFieldCount";
    private static final String SUPER = "jdoPersistenceCapableSuperclass";
    private static final Class OIDFSTYPE = (objectIdFieldSupplierClass == null) ? objectIdFieldSupplierClass = classForName("javax.jdo.spi.PersistenceCapable$ObjectIdFieldSupplier") : objectIdFieldSupplierClass;
    private static final Class OIDFCTYPE = (objectIdFieldConsumerClass == null) ? objectIdFieldConsumerClass = classForName("javax.jdo.spi.PersistenceCapable$ObjectIdFieldConsumer") : objectIdFieldConsumerClass;

    /**
     * The message bundle is looked up by this class's package, so every _loc.get key used below
     * must exist in that bundle.
     */
    private static final Localizer _loc = Localizer.forPackage((jdoEnhancerClass == null) ? jdoEnhancerClass = classForName("kodo.enhance.JDOEnhancer") : jdoEnhancerClass);

    private final Log _log;
    private final JDOMetaDataRepository _repos;
    private final BCClass _jdo;
    private final ClassMetaData _meta;
    private final Class _super;
    private final boolean _isPC;

    private File _dir = null;
    private boolean _defCons = true;
    private BytecodeWriter _writer = null;

    /**
     * Construct an enhancer for the given type.
     */
    public JDOEnhancer(JDOConfiguration conf, Class type)
    {
        // Each constructor builds its own Project. A BCClass loaded here is never shared with
        // other enhancers, unlike those loaded in run.
        this(conf, new Project().loadClass(type), null);
    }

    /**
     * Construct an enhancer for the given type with the given metadata.
     */
    public JDOEnhancer(JDOConfiguration conf, ClassMetaData type)
    {
        this(conf, new Project().loadClass(type.
            getDescribedType()), type.getRepository());
    }

    /**
     * Construct an enhancer for the given type with the given metadata.
     */
    public JDOEnhancer(JDOConfiguration conf, BCClass type,
        JDOMetaDataRepository repos)
    {
        // check that the license allows enhancement
        conf.getLicense().assertCapabilities(512);

        // Passing null gets a repository built fresh from conf, so metadata cached in another
        // repository is not reused.
        if (repos == null)
            repos = new JDOMetaDataRepositoryImpl(conf);

        _log = conf.getLog("kodo.Enhance");
        _jdo = type;
        _repos = repos;
        // The metadata lookup decides everything later on. Null metadata makes the type only
        // persistence-aware, and enhance will then rewrite field access but add nothing else.
        _meta = _repos.getMetaData(_jdo.getType(), null, false);
        _isPC = _meta != null;
        // _super is non-null only for a persistent type whose metadata names a persistent
        // superclass. Many generation steps branch on it, because state such as jdoStateManager
        // and jdoFlags is declared only in the least-derived persistent class.
        _super = (_isPC) ? _meta.getPCSuperclass() : null;
    }

    /**
     * Return the directory the enhanced classes will be output to.
     * Returns <code>null</code> by default; a null value is used to
     * indicate that the class file from which the
     * {@link PersistenceCapable} was loaded should be replaced with the
     * enhanced version.
     */
    public File getDirectory()
    {
        return _dir;
    }

    /**
     * The directory to output to: null indicates default behavior.
     */
    public void setDirectory(File dir)
    {
        _dir = dir;
    }

    /**
     * Whether or not the enhancer attempts to add a default constructor
     * to enhanced classes that do not have one already.
     * Defaults to true.
     */
    public boolean getAddDefaultConstructor()
    {
        return _defCons;
    }

    /**
     * Whether or not the enhancer attempts to add a default constructor
     * to enhanced classes that do not have one already.
     * Defaults to true.
     */
    public void setAddDefaultConstructor(boolean addDefaultConstructor)
    {
        _defCons = addDefaultConstructor;
    }

    /**
     * The Serp data class we're enhancing.
     */
    public BCClass getBytecode()
    {
        return _jdo;
    }

    /**
     * The class we're enhancing.
     */
    public Class getType()
    {
        return _jdo.getType();
    }

    /**
     * The user-defined metadata for the class we're enhancing,
     * or null if none.
     */
    public ClassMetaData getMetaData()
    {
        return _meta;
    }

    /**
     * Whether the enhancer is enhancing a PersistenceCapable class
     * (vs. just a PersistenceAware class).
     */
    public boolean isPersistenceCapable()
    {
        return _isPC;
    }

    /**
     * The class metadata.
     */
    public ClassMetaData getClassMetaData()
    {
        return _meta;
    }

    /**
     * Optional writer to output the bytecode to. If null, bytecode is written
     * as per {@link #setDirectory}. If not null, bytecode will be passed to
     * this writer instead.
     */
    public BytecodeWriter getBytecodeWriter()
    {
        return _writer;
    }

    /**
     * Set the bytecode writer.
     */
    public void setBytecodeWriter(BytecodeWriter writer)
    {
        _writer = writer;
    }

    /**
     * Perform enhancement.
     */
    public int enhance()
    {
        if (_log.isInfoEnabled())
            _log.info(_loc.get("enhance-start", _jdo.getType()));

        // if the type already implements PersistenceCapable, then
        // don't enhance
        Class[] intfs = _jdo.getDeclaredInterfaceTypes();
        // Only interfaces declared directly on this class are checked. A subclass of an already
        // enhanced class still passes this test and is enhanced in its own right.
        for (int i = 0; i < intfs.length; i++) {
            // The comparison is by name rather than by Class identity. The bytecode may refer to
            // the interface through a different class loader, and the names still match.
            if (intfs[i].getName().equals(((persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass).getName())) {
                if (_log.isTraceEnabled())
                    _log.trace(_loc.get("pc-type", _jdo.getType()));
                return ENHANCE_NONE;
            }
        }

        // Any non-JDO failure during generation is wrapped in FatalInternalException.
        // JDOExceptions are rethrown unchanged so that user errors keep their type.
        try {
            // we always replace field access, regardless of whether we're
            // enhancing the bytecode for PersistenceAware or PersistenceCapable
            replaceFieldAccess();

            // The order matters. Fields must be declared before the static initializer and the
            // methods that refer to them. Methods must exist before the serialization code, which
            // calls jdoPreSerialize, and before the cloning code, which writes jdoStateManager and
            // jdoFlags.
            if (_isPC) {
                enhanceClass();
                addFields();
                addStaticInitializer();
                addMethods();
                addSerializationCode();
                addCloningCode();
                return ENHANCE_PC;
            } else {
                if (_log.isWarnEnabled())
                    _log.warn(_loc.get("pers-aware", _jdo.getType()));
                return ENHANCE_AWARE;
            }
        } catch (JDOException je) {
            throw je;
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
    }

    /**
     * Write the enhanced bytecode to disk.
     *
     * @throws <code>IOException</code> if disk access fails
     */
    public void writeBytecode()
        throws IOException
    {
        // A writer, when set, takes priority over the directory. With neither set, the class file
        // is overwritten in place.
        if (_writer != null)
            _writer.write(_jdo);
        else if (_dir == null)
            _jdo.write();
        else {
            // The package path is created under _dir if needed. For example, the class a.b.C is
            // written to _dir/a/b/C.class.
            File dir = Files.getPackageFile(_dir, _jdo.getPackageName(), true);
            _jdo.write(new File(dir, _jdo.getClassName() + ".class"));
        }
    }

    /**
     * Replace all usage of regular field access with calls to the
     * static field access methods.
     */
    private void replaceFieldAccess()
    {
        // The template instructions are used only as search patterns and as the replacement.
        // Code.set copies the template's opcode into the target position.
        Code template = new Code();
        Instruction put = template.putfield();
        Instruction get = template.getfield();
        Instruction stat = template.invokestatic();
        BCMethod[] methods = _jdo.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Code code = methods[i].getCode(false);
            if (code == null)
                continue;
            // jdoPostLoad and jdoPreClear keep direct field access. These callbacks run while the
            // state manager is loading or clearing the instance, and mediated access there would
            // call back into it.
            if ("jdoPostLoad".equals(methods[i].getName())
                || "jdoPreClear".equals(methods[i].getName()))
                continue;

            // Reads are rewritten before writes. Each pass restarts from the beginning of the
            // method, so the two passes do not interfere.
            replaceFieldAccess(code, get, true, stat);
            replaceFieldAccess(code, put, false, stat);
        }
    }

    /**
     * Replace fields for the given code block.
     */
    private void replaceFieldAccess(Code code, Instruction ins, boolean get,
        Instruction stat)
    {
        code.beforeFirst();
        while (code.searchForward(ins))
        {
            // searchForward leaves the cursor after the match, so previous() returns the matched
            // field instruction and moves back onto it.
            FieldInstruction fi = (FieldInstruction) code.previous();
            String name = fi.getFieldName();
            String typeName = fi.getFieldTypeName();

            Class owner = getPersistenceCapableOwner(name, fi.getFieldDeclarerType());
            // Access to a field the metadata does not manage stays direct. next() is called to
            // step past it, otherwise the search would find the same instruction again.
            if (owner == null) {
                code.next();
                continue;
            }

            // turn the field access into an invokestatic on the owning
            // class's access method
            MethodInstruction mi = (MethodInstruction) code.set(stat);
            // For example, a read of field "name" becomes a call to the static method
            // jdoGetname(owner) on the declaring class. A write becomes jdoSetname(owner, value),
            // which returns void.
            String prefix = (get)?"jdoGet":"jdoSet";
            String methodName = prefix + name;
            if (get)
            {
                // The static getter takes the instance as its only parameter. The receiver already
                // on the operand stack becomes that argument, so the stack layout is unchanged.
                mi.setMethod(owner.getName(), methodName, typeName,
                    new String[] {owner.getName()} );

            }
            else
            {
                mi.setMethod(owner.getName(), methodName, "void",
                    new String[] {owner.getName(), typeName});
            }
        }
    }

    /**
     * Starting with the given class, find the class declaring the given
     * field; return it if it is persistent and manages the field, else null.
     */
    private Class getPersistenceCapableOwner(String fieldName, Class owner)
    {
        FieldMetaData fmd;

        // This walks up from the referenced class until it finds the class that actually declares
        // the field, stopping at Object. The declaring class may be a superclass of the class
        // named in the instruction.
        while (!owner.getName().equals(((objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass).getName()) )
        {
            try { owner.getDeclaredField(fieldName);
            } catch (Exception e)
                { owner = owner.getSuperclass();
                  continue;
                }
          break;
        }

        // A field found nowhere below Object is not a persistent field, so no rewrite happens.
        if (owner.getName().equals(((objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass).getName()))
            return null;

        // Ownership comes from the declaring class's metadata, not from _meta. Access to
        // persistent fields of other classes is rewritten as well.
        ClassMetaData meta = _repos.getMetaData(owner, null, false);
        if (meta == null)
            return null;

        // the field must be managed by the metadata
        fmd = meta.getDeclaredField(fieldName);
        if (fmd == null)
            return null;
        return owner;
    }

    /**
     * Enhance the class to implement {@link PersistenceCapable}.
     */
    private void enhanceClass()
    {
        // declare that the class implements PersistenceCapable
        _jdo.declareInterface((persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass);

        // add a default constructor if the class has none
        BCMethod method = _jdo.getDeclaredMethod("<init>", (String[]) null);
        // JDO needs a no-argument constructor so that jdoNewInstance and the registered instance
        // can create objects. When the enhancer may not add one, enhancement fails with a user
        // error.
        if (method == null) {
            if (!_defCons)
                throw new FatalUserException(_loc.get("enhance-defaultconst",
                    _jdo.getType()));
            method = _jdo.addDefaultConstructor();
            // A final class gets a private constructor because it has no subclasses that would
            // need access. Otherwise it is protected, so enhanced subclasses can chain to it.
            if (_jdo.isFinal()) {
                method.makePrivate();
                if (_log.isWarnEnabled())
                    _log.warn(_loc.get("enhance-addprivdefaultconst",
                        _jdo.getType()));
            } else {
                method.makeProtected();
                if (_log.isWarnEnabled())
                    _log.warn(_loc.get("enhance-addprotdefaultconst",
                        _jdo.getType()));
            }
        }
    }

    /**
     * Add necessary fields to class.
     */
    private void addFields()
    {
        // static inherited field count that contains the total number of
        // persistent fields inherited from superclasses
        _jdo.declareField(INHERIT, int.class).setStatic(true);

        _jdo.declareField("jdoFieldNames", (stringArrayClass == null) ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass).setStatic(true);
        _jdo.declareField("jdoFieldTypes", (classArrayClass == null) ? classArrayClass = classForName("[Ljava.lang.Class;") : classArrayClass).setStatic(true);
        _jdo.declareField("jdoFieldFlags", (byteArrayClass == null) ? byteArrayClass = classForName("[B") : byteArrayClass).setStatic(true);

        // the persistent superclass, if any
        _jdo.declareField(SUPER, (classClass == null) ? classClass = classForName("java.lang.Class") : classClass).setStatic(true);

        // Only the least-derived persistent class declares jdoStateManager and jdoFlags.
        // Subclasses inherit them, and redeclaring them would shadow the inherited fields. Both
        // fields are transient so they are not serialized.
        if (_super == null) {
            BCField field = _jdo.declareField(SM, SMTYPE);
            field.makeProtected();
            field.setTransient(true);

            field = _jdo.declareField("jdoFlags", byte.class);
            field.makeProtected();
            field.setTransient(true);
        }
    }

    /**
     * Add the field information to the static initializer.
     */
    private void addStaticInitializer()
    {
        // Passing true turns an existing trailing return into a nop. The registration code is then
        // appended so that it runs after any user static initialization.
        Code code = getOrCreateClassInitCode(true);

        // The inherited count is read from the superclass's generated static method. That also
        // forces the superclass to initialize first, and so to register, before this class does.
        if (_super != null) {
            code.invokestatic().setMethod(_super, "jdoGetManagedFieldCount",
                int.class, null);
            code.putstatic().setField(INHERIT, int.class);

            code.classconstant().setClass(_super);
            code.putstatic().setField(SUPER, (classClass == null) ? classClass = classForName("java.lang.Class") : classClass);
        }

        // Each of the three arrays is built the same way: array length, then dup/index/value/store
        // per field, then putstatic. They share the order of _meta.getDeclaredFields(), which
        // defines the relative field numbers used everywhere below.
        FieldMetaData[] fmds = _meta.getDeclaredFields();
        code.constant().setValue(fmds.length);
        code.anewarray().setType((stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass);
        for (int i = 0; i < fmds.length; i++) {
            code.dup();
            code.constant().setValue(i);
            code.constant().setValue(fmds[i].getName());
            code.aastore();
        }
        code.putstatic().setField("jdoFieldNames", (stringArrayClass == null) ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass);

        code.constant().setValue(fmds.length);
        code.anewarray().setType((classClass == null) ? classClass = classForName("java.lang.Class") : classClass);
        for (int i = 0; i < fmds.length; i++) {
            code.dup();
            code.constant().setValue(i);
            code.classconstant().setClass(fmds[i].getDeclaredType());
            code.aastore();
        }
        code.putstatic().setField("jdoFieldTypes", (classArrayClass == null) ? classArrayClass = classForName("[Ljava.lang.Class;") : classArrayClass);

        code.constant().setValue(fmds.length);
        code.newarray().setType(byte.class);
        for (int i = 0; i < fmds.length; i++) {
            code.dup();
            code.constant().setValue(i);
            // The flag byte is pushed as a short constant and narrowed by bastore. Only the low
            // eight bits are stored.
            code.constant().setValue((short) fmds[i].getFieldFlag());
            code.bastore();
        }
        code.putstatic().setField("jdoFieldFlags", (byteArrayClass == null) ? byteArrayClass = classForName("[B") : byteArrayClass);

        // register the metadata information that we collected
        code.classconstant().setClass(_jdo);
        code.getstatic().setField("jdoFieldNames", (stringArrayClass == null) ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass);
        code.getstatic().setField("jdoFieldTypes", (classArrayClass == null) ? classArrayClass = classForName("[Ljava.lang.Class;") : classArrayClass);
        code.getstatic().setField("jdoFieldFlags", (byteArrayClass == null) ? byteArrayClass = classForName("[B") : byteArrayClass);
        // For a base persistent class this static field is never assigned, so null is registered
        // as its persistent superclass.
        code.getstatic().setField("jdoPersistenceCapableSuperclass", (classClass == null) ? classClass = classForName("java.lang.Class") : classClass);

        // register a new instance of the class with JDOImplHelper
        if (_jdo.isAbstract()) {
            code.constant().setNull();
        } else {
            code.anew().setType(_jdo);
            code.dup();
            code.invokespecial().setMethod("<init>", void.class, null);
        }

        code.invokestatic().setMethod((jdoImplHelperClass == null) ? jdoImplHelperClass = classForName("javax.jdo.spi.JDOImplHelper") : jdoImplHelperClass,
            "registerClass", void.class, new Class[]{ (classClass == null) ? classClass = classForName("java.lang.Class") : classClass,
        (stringArrayClass == null) ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass,
        (classArrayClass == null) ? classArrayClass = classForName("[Ljava.lang.Class;") : classArrayClass, (byteArrayClass == null) ? byteArrayClass = classForName("[B") : byteArrayClass,
        (classClass == null) ? classClass = classForName("java.lang.Class") : classClass, (persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass});
        // This return closes the initializer. Any code after it from the original method would be
        // unreachable, which is why replaceLast turned the old return into a nop.
        code.vreturn();
        code.calculateMaxStack();
    }

    /**
     * Add the necessary {@link PersistenceCapable} interface methods.
     */
    private void addMethods()
        throws NoSuchMethodException
    {
        // addNewInstanceMethod(true) emits a call to jdoCopyKeyFieldsFromObjectId(Object). That
        // call resolves to a method generated below or inherited from the persistent base class.
        addNewInstanceMethod(true);
        addNewInstanceMethod(false);
        addManagedFieldCountMethod();
        addReplaceFieldsMethods();
        addProvideFieldsMethods();
        addCopyFieldsMethod();
        addAttachDetachMethods();

        // The stock methods, flag and state manager methods, and key copy methods are generated
        // only on the base persistent class. Subclasses inherit them, except where a subclass
        // overrides the key copy methods itself.
        if (_super == null) {
            addJDOStockMethods();
            addReplaceFlagsMethod();
            addReplaceStateManagerMethod();
            // Identity type ID_APPLICATION gets real key copy and object-id methods. Any other
            // identity type gets no-op versions so the interface is still fully implemented.
            if (_meta.getIdentityType() == ClassMetaData.ID_APPLICATION) {
                addCopyKeyFieldsToObjectIdMethod(true);
                addCopyKeyFieldsToObjectIdMethod(false);
                addCopyKeyFieldsFromObjectIdMethod(true);
                addCopyKeyFieldsFromObjectIdMethod(false);
                addNewObjectIdInstanceMethod(true);
                addNewObjectIdInstanceMethod(false);
            } else
                addNoOpApplicationIdentityMethods();
        }

        FieldMetaData[] fmds = _meta.getDeclaredFields();
        for (int i = 0; i < fmds.length; i++) {
            // The index passed in is the field's position in getDeclaredFields(), and so its
            // relative field number.
            addGetMethod(i, fmds[i]);
            addSetMethod(i, fmds[i]);
        }
    }

    /**
     * Add the newInstance methods.
     */
    private void addNewInstanceMethod(boolean oid)
    {
        Class[] args = (oid) ?
            new Class[]{ SMTYPE, (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass}
            : new Class[]{ SMTYPE };
        BCMethod method = _jdo.declareMethod("jdoNewInstance",
            (persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass, args);
        Code code = method.getCode(true);

        // An abstract class cannot be instantiated, so both overloads throw JDOUserException. The
        // vreturn after the throw is unreachable.
        if (_jdo.isAbstract()) {
            throwException(code, (jdoUserExceptionClass == null) ? jdoUserExceptionClass = classForName("javax.jdo.JDOUserException") : jdoUserExceptionClass);
            code.vreturn();
            code.calculateMaxStack();
            code.calculateMaxLocals();
            return;
        }

        code.anew().setType(_jdo);
        code.dup();
        code.invokespecial().setMethod("<init>", void.class, null);

        // The new instance is held in a local so it can be loaded once for each field assignment
        // and once more for the return.
        int inst = code.getNextLocalsIndex();
        code.astore().setLocal(inst);
        code.aload().setLocal(inst);
        code.aload().setParam(0);
        code.putfield().setField("jdoStateManager", SMTYPE);
        code.aload().setLocal(inst);
        // Setting jdoFlags to LOAD_REQUIRED marks the new instance as managed by the given state
        // manager from the start.
        code.constant().setValue((short) PersistenceCapable.LOAD_REQUIRED);
        code.putfield().setField("jdoFlags", byte.class);

        if (oid) {
            code.aload().setLocal(inst);
            code.aload().setParam(1);
            code.invokevirtual().setMethod("jdoCopyKeyFieldsFromObjectId",
                void.class, new Class[] { (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass });
        }

        code.aload().setLocal(inst);
        code.areturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add the field count method.
     */
    private void addManagedFieldCountMethod()
    {
        BCMethod method = _jdo.declareMethod("jdoGetManagedFieldCount",
            int.class, null);
        method.setStatic(true);
        method.makeProtected();

        Code code = method.getCode(true);
        // This returns the number of declared fields plus the superclass total. For example, 3
        // declared fields under a superclass reporting 5 gives 8. The recursion ends at the base
        // class, which returns only its own count.
        code.constant().setValue(_meta.getDeclaredFields().length);
        if (_super != null) {
            code.invokestatic().setMethod(_super,
                "jdoGetManagedFieldCount", int.class, null);
            code.iadd();
        }
        code.ireturn();
        code.calculateMaxStack();
    }

    /**
     * Add the method to pass field values to the state manager.
     */
    private void addProvideFieldsMethods()
        throws NoSuchMethodException
    {
        BCMethod method = _jdo.declareMethod("jdoProvideField",
            void.class, new Class[]{ int.class });
        Code code = method.getCode(true);
        // The prologue subtracts jdoInheritedFieldCount from the absolute field number. Negative
        // results go to the superclass; the rest fall through to the tableswitch.
        int relLocal = beginSwitchMethod("jdoProvideField", code);

        TableSwitchInstruction tabins;
        Instruction ins;
        FieldMetaData[] fmds = _meta.getDeclaredFields();
        // With no declared fields there is no switch. Every non-negative relative number throws
        // IllegalArgumentException.
        if (fmds.length != 0) {
            code.iload().setLocal(relLocal);
            tabins = code.tableswitch();
            tabins.setLow(0);
            // The switch cases cover 0 to n-1. Case i handles declared field i, and the default
            // case throws IllegalArgumentException.
            tabins.setHigh(fmds.length - 1);

            for (int i = 0; i < fmds.length; i++) {
                ins = code.aload().setThis();
                tabins.addTarget(ins);

                code.getfield().setField(SM, SMTYPE);
                code.aload().setThis();
                code.iload().setParam(0);
                code.aload().setThis();
                code.getfield().setField(fmds[i].getName(),
                    fmds[i].getDeclaredType());
                // The absolute field number is passed to the state manager, not the relative one,
                // together with the field's current value.
                code.invokeinterface().setMethod(getStateManagerMethod(
                    fmds[i].getDeclaredType(), "provided", false, false));
                code.vreturn();
            }
            tabins.setDefaultTarget(throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass));
        } else
            throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass);

        code.calculateMaxStack();
        code.calculateMaxLocals();

        addMultipleFieldsMethodVersion(method);
    }

    /**
     * Add the method to set field values from the state manager.
     */
    private void addReplaceFieldsMethods()
        throws NoSuchMethodException
    {
        BCMethod method = _jdo.declareMethod("jdoReplaceField",
            void.class, new Class[]{ int.class });
        Code code = method.getCode(true);
        int relLocal = beginSwitchMethod("jdoReplaceField", code);

        TableSwitchInstruction tabins;
        Instruction ins;
        FieldMetaData[] fmds = _meta.getDeclaredFields();
        if (fmds.length != 0) {
            code.iload().setLocal(relLocal);
            tabins = code.tableswitch();
            tabins.setLow(0);
            tabins.setHigh(fmds.length - 1);

            for (int i = 0; i < fmds.length; i++) {
                ins = code.aload().setThis();
                tabins.addTarget(ins);

                code.aload().setThis();
                code.getfield().setField(SM, SMTYPE);
                code.aload().setThis();
                code.iload().setParam(0);
                code.invokeinterface().setMethod(getStateManagerMethod(
                    fmds[i].getDeclaredType(), "replacing", true, false));
                // The state manager's replacing method for Object returns Object, so reference
                // fields need a checkcast before putfield. Primitive and String fields use typed
                // methods, String through the String-typed lookup.
                if (!fmds[i].getDeclaredType().isPrimitive())
                    code.checkcast().setType(fmds[i].getDeclaredType());
                code.putfield().setField(fmds[i].getName(),
                    fmds[i].getDeclaredType());
                code.vreturn();
            }
            tabins.setDefaultTarget(throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass));
        } else
            throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass);
        code.calculateMaxStack();
        code.calculateMaxLocals();

        addMultipleFieldsMethodVersion(method);
    }

    /**
     * Add the method to copy between instances of this type.
     */
    private void addCopyFieldsMethod()
    {
        // The source instance is typed as the described class, so it can be read with getfield
        // directly.
        BCMethod method = _jdo.declareMethod("jdoCopyField",
            void.class, new Class[]{ _meta.getDescribedType(), int.class });
        method.makeProtected();
        Code code = method.getCode(true);
        int relLocal = beginSwitchMethod("jdoCopyField", code);

        TableSwitchInstruction tabins;
        Instruction ins;
        BCField field;
        FieldMetaData[] fmds = _meta.getDeclaredFields();
        if (fmds.length != 0) {
            code.iload().setLocal(relLocal);
            tabins = code.tableswitch();
            tabins.setLow(0);
            tabins.setHigh(fmds.length - 1);

            for (int i = 0; i < fmds.length; i++) {
                // This resolves the field as it is declared in the class file. Each case copies
                // the field from the parameter instance into this.
                field = _jdo.getDeclaredField(fmds[i].getName());
                ins = code.aload().setThis();
                tabins.addTarget(ins);
                code.aload().setParam(0);
                code.getfield().setField(field);
                code.putfield().setField(field);
                code.vreturn();
            }
            tabins.setDefaultTarget(throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass));
        } else
            throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass);
        code.calculateMaxStack();
        code.calculateMaxLocals();

        addMultipleFieldsMethodVersion(method);
    }

    /**
     * Add the detached state and detached object id getter and setter
     * methods.
     */
    private void addAttachDetachMethods()
    {
        // If the current class is detachable and no supertypes
        // are detachable then add the detach/attach methods.
        // If any supertypes are detchable these methods will
        // be inherited
        if (!_meta.isDetachable())
            return;

        // If any persistent ancestor is detachable, the accessors are inherited from it.
        // Generating them again here would declare final methods that override final methods,
        // which is not allowed.
        for (ClassMetaData pc = _meta.getPCSuperclassMetaData();
            pc != null; pc = pc.getPCSuperclassMetaData())
        {
            if (pc.isDetachable())
                return;
        }

        addAttachDetachMethods("DetachedState", (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass, _meta.getDetachStateField());

        // The detached object id accessors are added only for identity type ID_DATASTORE.
        if (_meta.getIdentityType() == ClassMetaData.ID_DATASTORE)
            addAttachDetachMethods("DetachedObjectId", (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass, _meta.getDetachObjectIdField());
    }

    /**
     * Add methods jdoSet&lt;name&gt; and jdoGet&lt;name&gt;, backed by the
     * given field or by a new private field.
     */
    private void addAttachDetachMethods(String name, Class type, Field field)
    {
        String fieldName;
        Class ownerType;
        if (field != null) {
            fieldName = field.getName();
            ownerType = field.getDeclaringClass();
        } else {
            // With no user-supplied field, a private field named jdoDetachedState or
            // jdoDetachedObjectId backs the accessors.
            fieldName = "jdo" + name;
            ownerType = _meta.getDescribedType();
            _jdo.declareField(fieldName, type).makePrivate();
        }

        // public final <type> jdoGet<name>()
        BCMethod getDetachMethod = _jdo.declareMethod("jdoGet" + name, type, null);
        getDetachMethod.setStatic(false);
        getDetachMethod.makePublic();
        getDetachMethod.setFinal(true);

        // return state
        Code getDetachCode = getDetachMethod.getCode(true);
        getDetachCode.xload().setThis();
        // The owner type is used for the field reference, so a user-supplied field declared in a
        // superclass still resolves.
        getDetachCode.getfield().setField(ownerType, fieldName, type);
        getDetachCode.xreturn().setType(type);
        getDetachCode.calculateMaxLocals();
        getDetachCode.calculateMaxStack();

        // public final void jdoSet<name>(<type>)
        BCMethod setDetachMethod = _jdo.declareMethod("jdoSet" + name, void.class, new Class[]{ type });
        setDetachMethod.setStatic(false);
        setDetachMethod.makePublic();
        setDetachMethod.setFinal(true);

        Code setDetachCode = setDetachMethod.getCode(true);
        setDetachCode.xload().setThis();
        setDetachCode.xload().setParam(0);
        setDetachCode.putfield().setField(ownerType, fieldName, type);
        setDetachCode.vreturn();
        setDetachCode.calculateMaxStack();
        setDetachCode.calculateMaxLocals();
    }


    /**
     * Begin a method that uses the field consumers. Returns the index into the
     * local vars where the relative field index number is stored. Fill in the
     * switch statement logic.
     */
    private int beginSwitchMethod(String name, Code code)
    {
        // jdoCopyField takes (source, fieldNumber), so its field number is parameter 1. The other
        // switch methods take it as parameter 0.
        boolean copy = "jdoCopyField".equals(name);
        int fieldNumber = (copy) ? 1 : 0;

        // subtract the inherited count from the fieldNumber and store the
        // result; this will be the relative field number
        int relLocal = code.getNextLocalsIndex();
        // The relative number is the absolute number minus the inherited count. For example, field
        // 7 with 5 inherited fields gives relative 2, and field 3 gives -2, which is passed up to
        // the superclass.
        code.iload().setParam(fieldNumber);
        code.getstatic().setField(INHERIT, int.class);
        code.isub();
        code.istore().setLocal(relLocal);

        code.iload().setLocal(relLocal);
        JumpInstruction ifins = code.ifge();

        // if the relative field number is negative, we invoke the superclass
        // version of this method (i.e, we pipe the call up the class hierarchy)
        if (_super != null) {
            code.aload().setThis();
            Class[] args;
            if (copy) {
                args = new Class[]{_super, int.class};
                code.aload().setParam(0);
            } else
                args = new Class[]{int.class};

            code.iload().setParam(fieldNumber);
            // invokespecial calls the superclass implementation directly. A virtual call would
            // dispatch back to this override and recurse forever.
            code.invokespecial().setMethod(_super, name,
                Void.TYPE, args);
            code.vreturn();
        } else
            throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass);

        // The nop is the jump target for non-negative numbers. The caller appends the switch after
        // it.
        ifins.setTarget(code.nop());
        return relLocal;
    }

    /**
     * Add a version of the method that uses the field consumers that accepts
     * a list of field indexes as well.
     */
    private void addMultipleFieldsMethodVersion(BCMethod single)
    {
        Class[] args;
        boolean copy = "jdoCopyField".equals(single.getName());
        if (copy)
            args = new Class[]{(objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass, (intArrayClass == null) ? intArrayClass = classForName("[I") : intArrayClass};
        else
            args = new Class[]{(intArrayClass == null) ? intArrayClass = classForName("[I") : intArrayClass };

        // The multi-field version has the single-field name plus "s", for example
        // jdoProvideFields(int[]), and loops over the array calling the single-field method.
        BCMethod method = _jdo.declareMethod(single.getName() + 's', void.class, args);
        Code code = method.getCode(true);

        int fieldNumbers = 0;
        int inst = 0;
        if (copy) {
            fieldNumbers = 1;

            // if (this.jdoStateManager != sourcePC.jdoStateManager)
            //     throw new IllegalArgumentException();
            code.aload().setParam(0);
            // The source instance is typed Object in the multi-field signature, so it is cast to
            // this class before field access. A wrong type fails with ClassCastException.
            code.checkcast().setType(_jdo);
            inst = code.getNextLocalsIndex();
            code.astore().setLocal(inst);

            code.aload().setLocal(inst);
            code.getfield().setField(SM, SMTYPE);
            code.aload().setThis();
            code.getfield().setField(SM, SMTYPE);
            // Fields may only be copied between instances managed by the same state manager. The
            // comparison is by reference.
            JumpInstruction ifins = code.ifacmpeq();
            throwException(code, (illegalArgumentExceptionClass == null) ? illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException") : illegalArgumentExceptionClass);
            ifins.setTarget(code.nop());

            // if (this.jdoStateManager == null)
            //     throw new IllegalStateException();
            code.aload().setThis();
            code.getfield().setField(SM, SMTYPE);
            ifins = code.ifnonnull();
            throwException(code, (illegalStateExceptionClass == null) ? illegalStateExceptionClass = classForName("java.lang.IllegalStateException") : illegalStateExceptionClass);
            ifins.setTarget(code.nop());
        }

        // for (int i = 0; i < fields.length; i++)
        //     jdoCopyField(copyPC, fields[i]);
        code.constant().setValue(0);
        int idx = code.getNextLocalsIndex();
        code.istore().setLocal(idx);
        // The loop is emitted in test-at-bottom form. The first jump goes to the bounds check, so
        // an empty array runs the body zero times.
        JumpInstruction testins = code.go2();
        Instruction bodyins = code.aload().setThis();
        if (copy)
            code.aload().setLocal(inst);
        code.aload().setParam(fieldNumbers);
        code.iload().setLocal(idx);
        code.iaload();
        // invokevirtual dispatches to the most-derived override, which routes each number to the
        // class that declares that field.
        code.invokevirtual().setMethod(single);
        code.iinc().setIncrement(1).setLocal(idx);
        testins.setTarget(code.iload().setLocal(idx));
        code.aload().setParam(fieldNumbers);
        code.arraylength();
        code.ificmplt().setTarget(bodyins);

        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add JDO stock methods that delegate to the state manager, such as the
     * PersistenceManager getter.
     */
    private void addJDOStockMethods()
        throws NoSuchMethodException
    {
        Class[] params = {(persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass};
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("getPersistenceManager", params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("getObjectId", params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("getTransactionalObjectId", params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod("isDeleted",
            params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod("isDirty",
            params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod("isNew",
            params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("isPersistent", params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("isTransactional", params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("preSerialize", params));
        translateFromStateManagerMethod(SMTYPE.getDeclaredMethod
            ("makeDirty", new Class[]{ (persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass, (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass }));
    }

    /**
     * Implement a PersistenceCapable method in terms of its equivalent
     * delegation to the {@link StateManager}.
     */
    private void translateFromStateManagerMethod(Method m)
    {
        String name =
            "jdo" + StringUtils.capitalise(m.getName());
        Class[] smParams = m.getParameterTypes();
        // The first state manager parameter is always the instance itself. It is dropped from the
        // generated signature and supplied as this.
        Class[] params = new Class[smParams.length - 1];
        System.arraycopy(smParams, 1, params, 0, params.length);
        Class returnType = m.getReturnType();
        BCMethod method = _jdo.declareMethod(name, returnType, params);
        Code code = method.getCode(true);

        // without a state manager, return false, null or nothing;
        // otherwise delegate to the state manager, passing this
        code.aload().setThis();
        code.getfield().setField(SM, SMTYPE);
        JumpInstruction ifins = code.ifnonnull();

        // Without a state manager, boolean methods return false, reference methods return null,
        // and void methods simply return.
        if (returnType.equals(boolean.class))
            code.constant().setValue(false);
        else if (!returnType.equals(void.class))
            code.constant().setNull();
        code.xreturn().setType(returnType);

        ifins.setTarget(code.aload().setThis());
        code.getfield().setField(SM, SMTYPE);
        code.aload().setThis();
        for (int i = 0; i < params.length; i++)
            code.xload().setParam(i);

        code.invokeinterface().setMethod(m);
        code.xreturn().setType(returnType);

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add the replaceFlags method.
     */
    private void addReplaceFlagsMethod()
    {
        BCMethod method = _jdo.declareMethod("jdoReplaceFlags",
            void.class, null);
        Code code = method.getCode(true);

        // Without a state manager, the flags are left unchanged.
        code.aload().setThis();
        code.getfield().setField(SM, SMTYPE);
        JumpInstruction ifins = code.ifnonnull();
        code.vreturn();
        ifins.setTarget(code.aload().setThis());
        code.aload().setThis();
        code.getfield().setField(SM, SMTYPE);
        code.aload().setThis();
        code.invokeinterface().setMethod(SMTYPE, "replacingFlags", byte.class,
            new Class[]{ (persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass});
        code.putfield().setField("jdoFlags", byte.class);
        code.vreturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add the replaceStateManager method.
     */
    private void addReplaceStateManagerMethod()
    {
        BCMethod method = _jdo.declareMethod("jdoReplaceStateManager",
            void.class, new Class[]{ SMTYPE });
        // The method is synchronized so that concurrent replacements of the state manager on one
        // instance are serialized.
        method.setSynchronized(true);
        method.getExceptions(true).addException((securityExceptionClass == null) ? securityExceptionClass = classForName("java.lang.SecurityException") : securityExceptionClass);
        Code code = method.getCode(true);

        // if (this.jdoStateManager != null)
        // {    this.jdoStateManager =
        //          this.jdoStateManager.replacingStateManager(this, arg);
        //      return; }
        code.aload().setThis();
        code.getfield().setField(SM, SMTYPE);
        // A current state manager decides the replacement itself, and no permission check is made
        // in that case. Only attaching a state manager to an unmanaged instance goes through the
        // security manager.
        JumpInstruction ifins = code.ifnull();
        code.aload().setThis();
        code.aload().setThis();
        code.getfield().setField(SM, SMTYPE);
        code.aload().setThis();
        code.aload().setParam(0);
        code.invokeinterface().setMethod(SMTYPE,
            "replacingStateManager", SMTYPE,
            new Class[]{(persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass, SMTYPE});
        code.putfield().setField(SM, SMTYPE);
        code.vreturn();

        // SecurityManager sec = System.getSecurityManager();
        ifins.setTarget(code.invokestatic().setMethod((systemClass == null) ? systemClass = classForName("java.lang.System") : systemClass,
            "getSecurityManager",
            (securityManagerClass == null) ? securityManagerClass = classForName("java.lang.SecurityManager") : securityManagerClass, null));
        int sec = code.getNextLocalsIndex();
        code.astore().setLocal(sec);

        code.aload().setLocal(sec);
        // With no security manager installed, the permission check is skipped and the assignment
        // happens directly.
        ifins = code.ifnull();

        // if (sec != null)
        //     sec.checkPermission(JDOPermission.SET_STATE_MANAGER);
        code.aload().setLocal(sec);
        code.getstatic().setField((jdoPermissionClass == null) ? jdoPermissionClass = classForName("javax.jdo.spi.JDOPermission") : jdoPermissionClass, "SET_STATE_MANAGER", (jdoPermissionClass == null) ? jdoPermissionClass = classForName("javax.jdo.spi.JDOPermission") : jdoPermissionClass);
        code.invokevirtual().setMethod((securityManagerClass == null) ? securityManagerClass = classForName("java.lang.SecurityManager") : securityManagerClass,
            "checkPermission", void.class,
            new Class[]{ (permissionClass == null) ? permissionClass = classForName("java.security.Permission") : permissionClass});

        // this.jdoStateManager = arg;
        ifins.setTarget(code.aload().setThis());
        code.aload().setParam(0);
        code.putfield().setField(SM, SMTYPE);
        code.vreturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add the non-operating oid methods for the case of no oids.
     */
    private void addNoOpApplicationIdentityMethods()
    {
        BCMethod method = _jdo.declareMethod("jdoCopyKeyFieldsToObjectId",
            void.class, new Class[]{ OIDFSTYPE, (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass });
        Code code = method.getCode(true);
        code.vreturn();
        code.calculateMaxLocals();

        method = _jdo.declareMethod("jdoCopyKeyFieldsToObjectId",
            void.class, new Class[]{ (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass });
        code = method.getCode(true);
        code.vreturn();
        code.calculateMaxLocals();

        method = _jdo.declareMethod("jdoCopyKeyFieldsFromObjectId",
            void.class, new Class[]{ OIDFCTYPE, (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass });
        code = method.getCode(true);
        code.vreturn();
        code.calculateMaxLocals();

        method = _jdo.declareMethod("jdoCopyKeyFieldsFromObjectId",
            void.class, new Class[]{ (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass });
        code = method.getCode(true);
        code.vreturn();
        code.calculateMaxLocals();

        method = _jdo.declareMethod("jdoNewObjectIdInstance",
            (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass, null);
        code = method.getCode(true);
        code.constant().setNull();
        code.areturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();

        method = _jdo.declareMethod("jdoNewObjectIdInstance",
            (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass, new Class[]{ (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass });
        code = method.getCode(true);
        code.constant().setNull();
        code.areturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add a method copying the primary key fields into the object id,
     * either from this instance or from an id field supplier.
     */
    private void addCopyKeyFieldsToObjectIdMethod
        (boolean fieldManager)
        throws NoSuchMethodException
    {
        // The supplier form reads key values from an ObjectIdFieldSupplier. The plain form reads
        // them from this instance's fields.
        Class[] args;
        if (fieldManager)
            args = new Class[]{ OIDFSTYPE, (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass };
        else
            args = new Class[]{ (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass };

        BCMethod method = _jdo.declareMethod("jdoCopyKeyFieldsToObjectId",
            void.class, args);
        Code code = method.getCode(true);

        // The superclass copies its own key fields first. This class then adds only the key fields
        // it declares itself.
        if (_super != null) {
            code.aload().setThis();
            for (int i = 0; i < args.length; i++)
                code.aload().setParam(i);
            code.invokespecial().setMethod(_super,
                "jdoCopyKeyFieldsToObjectId", void.class, args);
        }

        Class oidType = _meta.getObjectIdClass();
        int oid = code.getNextLocalsIndex();
        if (fieldManager)
            code.aload().setParam(1);
        else
            code.aload().setParam(0);
        // The object id parameter is cast to the metadata's id class. A wrong id type fails with
        // ClassCastException.
        code.checkcast().setType(oidType);
        code.astore().setLocal(oid);

        // required for field fetch method
        code.getstatic().setField(INHERIT, int.class);
        int inherited = code.getNextLocalsIndex();
        code.istore().setLocal(inherited);

        FieldMetaData[] fmds = _meta.getDeclaredFields();
        for (int i = 0; i < fmds.length; i++) {
            if (!fmds[i].isPrimaryKey())
                continue;

            Class type = fmds[i].getDeclaredType();
            String name = fmds[i].getName();

            code.aload().setLocal(oid);

            if (fieldManager) {
                code.aload().setParam(0);
                // The supplier is asked for absolute field numbers: the declared index i plus the
                // inherited count.
                code.constant().setValue(i);
                code.iload().setLocal(inherited);
                code.iadd();
                code.invokeinterface().setMethod
                    (getObjectIdFieldSupplierMethod(type));

                // Supplier fetch methods return Object for reference types other than String, so a
                // cast is needed before storing into the typed id field.
                if (!type.isPrimitive() &&
                    !type.getName().equals(((stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass).getName()))
                    code.checkcast().setType(type);
            } else {
                code.aload().setThis();
                code.getfield().setField(name, type);
            }
            // The id class must have an accessible field with the same name and type as each
            // primary key field.
            code.putfield().setField(oidType, name, type);
        }
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add a method copying the primary key fields out of the object id,
     * either into this instance or into an id field consumer.
     */
    private void addCopyKeyFieldsFromObjectIdMethod
        (boolean fieldManager)
        throws NoSuchMethodException
    {
        Class[] args;
        if (fieldManager)
            args = new Class[]{ OIDFCTYPE, (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass };
        else
            args = new Class[]{ (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass };

        BCMethod method = _jdo.declareMethod("jdoCopyKeyFieldsFromObjectId",
            void.class, args);
        Code code = method.getCode(true);

        if (_super != null) {
            code.aload().setThis();
            for (int i = 0; i < args.length; i++)
                code.aload().setParam(i);
            code.invokespecial().setMethod(_super,
                "jdoCopyKeyFieldsFromObjectId", void.class, args);
        }

        Class oidType = _meta.getObjectIdClass();
        int oid = code.getNextLocalsIndex();
        if (fieldManager)
            code.aload().setParam(1);
        else
            code.aload().setParam(0);
        code.checkcast().setType(oidType);
        code.astore().setLocal(oid);

        // required for field store method
        int inherited = 0;
        if (fieldManager) {
            code.getstatic().setField(INHERIT, int.class);
            inherited = code.getNextLocalsIndex();
            code.istore().setLocal(inherited);
        }

        FieldMetaData[] fmds = _meta.getDeclaredFields();
        for (int i = 0; i < fmds.length; i++) {
            if (!fmds[i].isPrimaryKey())
                continue;

            Class type = fmds[i].getDeclaredType();
            String name = fmds[i].getName();

            if (fieldManager) {
                code.aload().setParam(0);
                code.constant().setValue(i);
                code.iload().setLocal(inherited);
                code.iadd();
                code.aload().setLocal(oid);
                code.getfield().setField(oidType, name, type);
                code.invokeinterface().setMethod
                    (getObjectIdFieldConsumerMethod(type));
            } else {
                code.aload().setThis();
                code.aload().setLocal(oid);
                code.getfield().setField(oidType, name, type);
                code.putfield().setField(name, type);
            }
        }
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Get the {@link ObjectIdFieldSupplier#fetch*Field} method for the
     * given type.
     */
    private Method getObjectIdFieldSupplierMethod(Class type)
        throws NoSuchMethodException
    {
        // For example, an int field maps to fetchIntField(int), and any other reference type maps
        // to fetchObjectField(int).
        return getMethod(OIDFSTYPE, type, "fetch", true, false, false);
    }

    /**
     * Get the {@link ObjectIdFieldConsumer#store*Field} method for the
     * given type.
     */
    private Method getObjectIdFieldConsumerMethod(Class type)
        throws NoSuchMethodException
    {
        // For example, a long field maps to storeLongField(int, long). Neither lookup has a
        // PersistenceCapable parameter.
        return getMethod(OIDFCTYPE, type, "store", false, false, false);
    }

    /**
     * Add the method to create a new instance of the object id type.
     */
    private void addNewObjectIdInstanceMethod
        (boolean fromString)
    {
        Class[] args = (fromString) ?
            new Class[]{ (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass }
            : null;
        BCMethod method = _jdo.declareMethod("jdoNewObjectIdInstance",
            (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass, args);
        Code code = method.getCode(true);

        Class oidType = _meta.getObjectIdClass();
        code.anew().setType(oidType);
        code.dup();
        if (fromString) {
            code.aload().setParam(0);
        }
        // The id class needs a no-argument constructor, and for the String variant a constructor
        // taking String.
        code.invokespecial().setMethod(oidType, "<init>", void.class,
            args);
        code.areturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add a get method for the given field.
     */
    private void addGetMethod(int index, FieldMetaData fmd)
        throws NoSuchMethodException
    {
        BCField field = _jdo.getDeclaredField(fmd.getName());
        BCMethod method = _jdo.declareMethod("jdoGet" + fmd.getName(),
            fmd.getDeclaredType(), new Class[]{ _meta.getDescribedType()});
        // The accessor takes the field's access flags, minus TRANSIENT and VOLATILE, so the static
        // method is visible wherever the field was.
        method.setAccessFlags(field.getAccessFlags() & ~Modifier.TRANSIENT & ~Modifier.VOLATILE);
        method.setStatic(true);
        method.setFinal(true);

        Code code = method.getCode(true);
        JumpInstruction ifins;
        Instruction ins;

        // without flag bits CHECK_READ or MEDIATE_READ the field is read directly
        byte fieldFlag = fmd.getFieldFlag();
        // Without flag bits CHECK_READ or MEDIATE_READ the getter simply reads the field.
        if ((fieldFlag & PersistenceCapable.CHECK_READ) == 0 &&
            (fieldFlag & PersistenceCapable.MEDIATE_READ) == 0) {
            code.aload().setParam(0);
            code.getfield().setField(field);
            code.xreturn().setType(fmd.getDeclaredType());
            code.calculateMaxStack();
            code.calculateMaxLocals();
            return;
        }

        ifins = null;
        // With flag bit CHECK_READ, a positive jdoFlags value skips the direct read. Zero or
        // negative flags return the field without consulting the state manager.
        if ((fieldFlag & PersistenceCapable.CHECK_READ) > 0) {
            code.aload().setParam(0);
            code.getfield().setField("jdoFlags", byte.class);
            ifins = code.ifgt();

            code.aload().setParam(0);
            code.getfield().setField(field);
            code.xreturn().setType(fmd.getDeclaredType());
        }

        ins = code.aload().setParam(0);
        if (ifins != null)
            ifins.setTarget(ins);

        code.getfield().setField(SM, SMTYPE);
        // With no state manager the instance is transient, and the field is returned directly.
        ifins = code.ifnonnull();

        code.aload().setParam(0);
        code.getfield().setField(field);
        code.xreturn().setType(fmd.getDeclaredType());

        int fieldLocal = code.getNextLocalsIndex();
        // The absolute field number is the inherited count plus the declared index. For example, 5
        // inherited fields and index 2 give 7, which is used for both isLoaded and the get call.
        ifins.setTarget(code.getstatic().setField(INHERIT, int.class));
        code.constant().setValue(index);
        code.iadd();
        code.istore().setLocal(fieldLocal);

        code.aload().setParam(0);
        code.getfield().setField(SM, SMTYPE);
        code.aload().setParam(0);
        code.iload().setLocal(fieldLocal);

        code.invokeinterface().setMethod(SMTYPE, "isLoaded", boolean.class, new Class[]{(persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass, int.class});
        // A field already loaded is returned directly. Otherwise the state manager's get*Field
        // method supplies the value, which is cast back for reference types.
        ifins = code.ifeq();
        code.aload().setParam(0);
        code.getfield().setField(field);
        code.xreturn().setType(fmd.getDeclaredType());
        ins = code.aload().setParam(0);
        ifins.setTarget(ins);
        code.getfield().setField(SM, SMTYPE);
        code.aload().setParam(0);
        code.iload().setLocal(fieldLocal);
        code.aload().setParam(0);
        code.getfield().setField(field);

        code.invokeinterface().setMethod
            (getStateManagerMethod(fmd.getDeclaredType(), "get", true, true));
        if (!fmd.getDeclaredType().isPrimitive())
            code.checkcast().setType(fmd.getDeclaredType());
        code.xreturn().setType(fmd.getDeclaredType());

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add a set method for the given field.
     */
    private void addSetMethod(int index, FieldMetaData fmd)
        throws NoSuchMethodException
    {
        BCField field = _jdo.getDeclaredField(fmd.getName());
        BCMethod method = _jdo.declareMethod("jdoSet" + fmd.getName(),
            void.class, new Class[]{ _meta.getDescribedType(),
            	fmd.getDeclaredType() });
        method.setAccessFlags(field.getAccessFlags() & ~Modifier.TRANSIENT & ~Modifier.VOLATILE);
        method.setStatic(true);
        method.setFinal(true);

        Code code = method.getCode(true);
        JumpInstruction ifins = null;

        byte fieldFlag = fmd.getFieldFlag();
        // With flag bit CHECK_WRITE, a zero jdoFlags value lets the setter write the field
        // directly. Any non-zero value goes through the state manager check below.
        if ((fieldFlag & PersistenceCapable.CHECK_WRITE) > 0) {
            code.aload().setParam(0);
            code.getfield().setField("jdoFlags", byte.class);
            ifins = code.ifne();

            code.aload().setParam(0);
            code.xload().setParam(1);
            code.putfield().setField(field);
            code.vreturn();
        }

        Instruction ins = code.aload().setParam(0);
        if (ifins != null)
            ifins.setTarget(ins);

        code.getfield().setField(SM, SMTYPE);
        // Without a state manager the write is direct. Otherwise setXField receives the instance,
        // the absolute field number, the old value and the new value.
        ifins = code.ifnonnull();
        code.aload().setParam(0);
        code.xload().setParam(1);
        code.putfield().setField(field);
        code.vreturn();

        ifins.setTarget(code.aload().setParam(0));
        code.getfield().setField(SM, SMTYPE);
        code.aload().setParam(0);
        code.getstatic().setField(INHERIT, int.class);
        code.constant().setValue(index);
        code.iadd();
        code.aload().setParam(0);
        code.getfield().setField(field);
        code.xload().setParam(1);
        code.invokeinterface().setMethod(getStateManagerMethod
            (fmd.getDeclaredType(), "set", false, true));
        code.vreturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Return the proper state manager method given the type and operation.
     *
     * @param type the type of field to linkup with
     * @param prefix the first part of the method name, such as "get"
     * @param get whether the operation is a get (vs. set)
     * @param curValue whether the current field value is passed
     */
    private Method getStateManagerMethod(Class type, String prefix,
        boolean get, boolean curValue)
        throws NoSuchMethodException
    {
        return getMethod(SMTYPE, type, prefix, get, true, curValue);
    }

    /**
     * Return a named method under the given owner class with the given args.
     *
     * @param owner the class to get the method for
     * @param type the type of field to linkup with
     * @param prefix the first part of the method name, such as "get"
     * @param get whether the operation is a get (vs. set)
     * @param pc whether the first parameter is the PersistenceCapable
     * @param curValue whether the current field value is passed
     */
    private Method getMethod(Class owner, Class type, String prefix,
        boolean get, boolean pc, boolean curValue)
        throws NoSuchMethodException
    {
        // Primitives get a capitalized name, for example int becomes "Int". String stays String,
        // and every other type is treated as Object for both the method name and its parameter
        // types.
        String typeName = type.getName();
        if (type.isPrimitive())
            typeName = typeName.substring(0, 1).toUpperCase() + typeName.
                substring(1);
        else if (type.equals((stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass))
            typeName = "String";
        else {
            typeName = "Object";
            type = (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass;
        }

        List plist = new LinkedList();
        if (pc)
            plist.add((persistenceCapableClass == null) ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass);
        // A get without current value has the form (pc, int). A get with current value adds
        // (type). A set adds (old, new). A set without current value, as used by provided and
        // store, has the form (int-or-pc, int, type).
        plist.add(int.class); // field index
        if (!get || curValue)
            plist.add(type); // current value
        if (!get && curValue)
            plist.add(type); // incoming value

        String name = prefix + typeName + "Field";
        Class[] params = (Class[]) plist.toArray(new Class[plist.size()]);
        // getDeclaredMethod only finds methods declared on the owner interface itself. A missing
        // combination throws NoSuchMethodException, which enhance wraps as an internal error.
        return owner.getDeclaredMethod(name, params);
    }

    /**
     * Throw an instance of the given exception.
     */
    private Instruction throwException (Code code, Class type)
    {
        // The exception class needs a no-argument constructor. The instruction returned is the
        // new, which callers use as a jump target.
        Instruction ins = code.anew().setType(type);
        code.dup();
        code.invokespecial().setMethod(type, "<init>", void.class, null);
        code.athrow();
        return ins;
    }

    /**
     * Add necessary serialization code if necessary.
     */
    private void addSerializationCode()
    {
        // if this type is Serializable or Externalizable, and it doesn't already
        // have a serialVersionUID field, then we add it
        Class type = _meta.getDescribedType();
        if (!((serializableClass == null) ? serializableClass = classForName("java.io.Serializable") : serializableClass).isAssignableFrom(type)
            && !((externalizableClass == null) ? externalizableClass = classForName("java.io.Externalizable") : externalizableClass).isAssignableFrom(type))
            return;

        BCField field = _jdo.getDeclaredField("serialVersionUID");
        // A serialVersionUID is added only when none exists. For detachable types it is added only
        // when both detach fields are user-supplied, since generated detach fields would otherwise
        // enter the computed UID.
        if (field == null && (!_meta.isDetachable() || _meta.
            getDetachObjectIdField() != null && _meta.getDetachStateField() != null
            )) {
            Long uid = null;
            try {
                // The UID is computed from the class as loaded, before enhancement. Serialized
                // forms of unenhanced and enhanced classes therefore stay compatible.
                uid = new Long(ObjectStreamClass.lookup(type).getSerialVersionUID());
            } catch (IllegalAccessError iae) {
                // this class may not be accessible in the current classpath; in this
                // case, just log a warning
                _log.warn(_loc.get("enhance-uid-access", type), iae);
            }

            if (uid != null) {
                // private static final long serialVersionUID = uidValue;
                field = _jdo.declareField("serialVersionUID", long.class);
                field.makePrivate();
                field.setStatic(true);
                field.setFinal(true);

                // also add the static initializer
                Code code = getOrCreateClassInitCode(false);
                // The UID assignment is placed at the start of the static initializer.
                code.beforeFirst();
                code.constant().setValue(uid.longValue());
                code.putstatic().setField(field);
                code.calculateMaxStack();
            }
        }

        // A user-written writeObject or readObject is left untouched, and the generated
        // jdoPreSerialize call is then not inserted into it.
        BCMethod write = _jdo.getDeclaredMethod("writeObject",
            new Class[]{ (objectOutputStreamClass == null) ? objectOutputStreamClass = classForName("java.io.ObjectOutputStream") : objectOutputStreamClass});
        if (write == null)
            addWriteObjectMethod();
        BCMethod read = _jdo.getDeclaredMethod("readObject",
            new Class[]{ (objectInputStreamClass == null) ? objectInputStreamClass = classForName("java.io.ObjectInputStream") : objectInputStreamClass});
        if (read == null)
            addReadObjectMethod();
    }

    /**
     * Add writeObject method.
     */
    private void addWriteObjectMethod()
    {
        BCMethod method = _jdo.declareMethod("writeObject", void.class,
            new Class[]{ (objectOutputStreamClass == null) ? objectOutputStreamClass = classForName("java.io.ObjectOutputStream") : objectOutputStreamClass});
        method.getExceptions(true).addException((ioExceptionClass == null) ? ioExceptionClass = classForName("java.io.IOException") : ioExceptionClass);
        method.makePrivate();

        Code code = method.getCode(true);
        code.aload().setThis();
        // jdoPreSerialize runs before defaultWriteObject, so the state manager can load fields
        // before they are written.
        code.invokevirtual().setMethod("jdoPreSerialize", void.class,
            null);
        code.aload().setParam(0);
        code.invokevirtual().setMethod((objectOutputStreamClass == null) ? objectOutputStreamClass = classForName("java.io.ObjectOutputStream") : objectOutputStreamClass, "defaultWriteObject",
            void.class, null);
        code.vreturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add readObject method.
     */
    private void addReadObjectMethod()
    {
        BCMethod method = _jdo.declareMethod("readObject", void.class,
            new Class[]{ (objectInputStreamClass == null) ? objectInputStreamClass = classForName("java.io.ObjectInputStream") : objectInputStreamClass});
        Exceptions exceptions = method.getExceptions(true);
        exceptions.addException((ioExceptionClass == null) ? ioExceptionClass = classForName("java.io.IOException") : ioExceptionClass);
        exceptions.addException((classNotFoundExceptionClass == null) ? classNotFoundExceptionClass = classForName("java.lang.ClassNotFoundException") : classNotFoundExceptionClass);
        method.makePrivate();

        Code code = method.getCode(true);
        code.aload().setParam(0);
        code.invokevirtual().setMethod((objectInputStreamClass == null) ? objectInputStreamClass = classForName("java.io.ObjectInputStream") : objectInputStreamClass, "defaultReadObject", void.class,
            null);
        code.vreturn();

        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Return the Code object for the class initialization method;
     * initialize the method if it is not already initialized.
     *
     * @param replaceLast whether to erase the previous vreturn if the code
     * already exists
     */
    private Code getOrCreateClassInitCode(boolean replaceLast)
    {
        BCMethod clinit = _jdo.getDeclaredMethod("<clinit>");
        Code code;
        if (clinit != null) {
            code = clinit.getCode(true);
            // Only the first return is turned into a nop. Code appended after it runs in sequence,
            // but a return elsewhere in the initializer would still skip the appended code.
            if (replaceLast) {
                Code template = new Code();
                code.searchForward(template.vreturn());
                code.previous();
                code.set(template.nop());
                code.next();
            }
        } else {
            clinit = _jdo.declareMethod("<clinit>", void.class, null);
            clinit.makePackage();
            clinit.setStatic(true);
            clinit.setFinal(true);

            code = clinit.getCode(true);
            // A new initializer meant for prepended code gets its return first. The cursor moves
            // back before it so that inserted code lands ahead of it.
            if (!replaceLast) {
                code.vreturn();
                code.previous();
            }
        }
        return code;
    }

    /**
     * Add code to clone to nullify the state manager and reset the flags.
     */
    private void addCloningCode()
    {
        // for subclasses, only the base will add the cloning code
        if (_super != null)
            return;

        Code code = null;
        BCMethod clone = _jdo.getDeclaredMethod("clone", (String[]) null);
        String superName = _jdo.getSuperclassName();

        if (clone != null) {
            code = clone.getCode(false);
            if (code == null)
                return;
        } else {
            // if the type is cloneable, we add the clone method
            if (!_jdo.isInstanceOf((cloneableClass == null) ? cloneableClass = classForName("java.lang.Cloneable") : cloneableClass) || !superName.
                equals(((objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass).getName()))
                return;

            if (_log.isTraceEnabled())
                _log.trace(_loc.get("enhance-cloneable", _jdo.getType()));

            clone = _jdo.declareMethod("clone", (objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass, null);
            clone.makeProtected();
            clone.getExceptions(true).addException((cloneNotSupportedExceptionClass == null) ? cloneNotSupportedExceptionClass = classForName("java.lang.CloneNotSupportedException") : cloneNotSupportedExceptionClass);
            code = clone.getCode(true);
            code.aload().setLocal(0);
            code.invokespecial().setMethod(superName, "clone",
                ((objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass).getName(), null);
            code.areturn();
        }

        Instruction template = new Code().
            invokespecial().setMethod(superName, "clone",
            ((objectClass == null) ? objectClass = classForName("java.lang.Object") : objectClass).getName(), null);
        code.beforeFirst();
        // Only the first super.clone() call is patched. A clone that never calls super.clone() is
        // left as is.
        if (!code.searchForward(template))
            return;

        // now the vm has a new instance of this class on the stack, which we
        // must manipulate
        code.dup();
        code.checkcast().setType(_jdo);
        code.constant().setNull();
        code.putfield().setField(SM, SMTYPE);
        code.dup();
        code.checkcast().setType(_jdo);
        code.constant().setValue((short) PersistenceCapable.READ_WRITE_OK);
        code.putfield().setField("jdoFlags", byte.class);
        code.calculateMaxStack();
        code.calculateMaxLocals();

    }

    /**
     * Enhance the given classes.
     */
    public static void main(String[] args)
        throws IOException
    {
        Options opts = new Options();
        args = opts.setFromCmdLine(args);
        if (opts.containsKey("help") || opts.containsKey("-help")) {
            System.out.println(_loc.get("enhance-usage"));
            return;
        }

        // The -d or -directory option sets the output directory. Without it, class files are
        // overwritten in place.
        File dir = Configurations.getFile(opts.removeProperty("directory", "d",
            null), null);
        boolean addDefaultConstructor =
            opts.removeBooleanProperty("addDefaultConstructor", "adc", true);
        JDOConfiguration conf = new JDOConfigurationImpl();
        try {
            Configurations.populateConfiguration(conf, opts);
            ClassLoader loader = conf.getClassResolverInstance().
                getClassLoader((jdoEnhancerClass == null) ? jdoEnhancerClass = classForName("kodo.enhance.JDOEnhancer") : jdoEnhancerClass, null);
            if (!run(conf, args, null, dir, loader, null, addDefaultConstructor))
                System.err.println(_loc.get("enhance-usage"));
        } finally {
            // The configuration is closed even when enhancement fails.
            conf.close();
        }
    }

    /**
     * Enhance the given classes.
     *
     * @param repos the repository to use, or null to use the default
     * @param dir the dir to output to, or null to use the default
     * @param parent parent classloader to use
     * @param writer optional writer to output the bytecode to
     * @param defCons whether to add a default constructor if a class lacks one
     * @return false if no class arguments were given
     */
    public static boolean run(JDOConfiguration conf, String[] args,
        JDOMetaDataRepository repos, File dir, ClassLoader parent,
        BytecodeWriter writer, boolean defCons)
        throws IOException
    {
        if (args.length == 0)
            return false;
        if (repos == null)
            repos = new JDOMetaDataRepositoryImpl(conf);

        ClassArgParser cap = new ClassArgParser();
        // Classes are defined from their own class files in a separate loader. This avoids
        // loading, and keeping, the original classes in the parent loader.
        ClassLoader loader = new TemporaryClassLoader(parent);
        cap.setClassLoader(loader);
        cap.setEntityResolver(new JDOEntityResolver());

        Log log = conf.getLog("kodo.Tool");
        Project project = new Project();
        Class[] classes;
        BCClass bc;
        JDOEnhancer enhancer;
        int status;
        for (int i = 0; i < args.length; i++) {
            classes = cap.parseClasses(args[i]);
            // One argument can name several classes, for example a metadata file. Each class gets
            // its own enhancer that shares the repository and Project.
            for (int j = 0; j < classes.length; j++) {
                log.info(_loc.get("enhance-running", classes[j]));
                bc = project.loadClass(classes[j]);
                enhancer = new JDOEnhancer(conf, bc, repos);
                if (writer != null)
                    enhancer.setBytecodeWriter(writer);
                enhancer.setDirectory(dir);
                enhancer.setAddDefaultConstructor(defCons);
                status = enhancer.enhance();
                if (status == ENHANCE_PC)
                    enhancer.writeBytecode();
                else if (status == ENHANCE_AWARE) {
                    log.info(_loc.get("enhance-aware"));
                    enhancer.writeBytecode();
                } else
                    log.info(_loc.get("enhance-norun"));
            }
            // The project is cleared after each argument so that loaded BCClass objects do not
            // pile up.
            project.clear();
        }
        return true;
    }

    static Class classForName (String className)
    {
      try{
           // A missing platform class is reported as NoClassDefFoundError, because it happens
           // during static initialization.
           return Class.forName (className);
         }catch (ClassNotFoundException e)
            { throw new NoClassDefFoundError (e.getMessage());  }

    }
    /**
     * Classloader used when processing arguments. It first attempts to
     * load the class as a resource so that it does not delegate the load
     * up to the system loader.
     */
    private static class TemporaryClassLoader
        extends ClassLoader
    {
        public TemporaryClassLoader(ClassLoader parent) {
            super(parent);
        }

        public Class loadClass(String name)
            throws ClassNotFoundException {
            return loadClass(name, true);
        }

        protected Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
            // JDK classes are loaded normally; other classes are defined
            // from their class file resource
            if (!name.startsWith("java.") && !name.startsWith("sun.")
                && !name.startsWith("jdk.")) {
                String resourceName = name.replace('.', '/') + ".class";
                InputStream resource = getResourceAsStream(resourceName);
                if (resource == null)
                    throw new ClassNotFoundException(name);

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                try {
                    for (int n = 0; (n = resource.read(b, 0, b.length)) != -1;
                        )
                        bout.write(b, 0, n);
                    byte[] classBytes = bout.toByteArray();
                    try {
                        // defineClass may throw SecurityException, for example for protected
                        // package names. The normal parent-first load is used in that case.
                        Class c = defineClass(name, classBytes, 0,
                            classBytes.length);
                        return c;
                    } catch (SecurityException e) {
                        return super.loadClass(name, resolve);
                    }
                } catch (IOException ioe) {
                    // A read failure also falls back to normal loading.
                    return super.loadClass(name, resolve);
                }
            }
            return Class.forName(name);

        }
    }
}
