package kodo.jdbc.migration.toplink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.ClassMetaDataImpl;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * <p>
 * Represents a single TopLink class-descriptor.
 * </p>
 */
class ClassDescriptor {
    private static final Localizer _loc = Localizer.forPackage
        (ClassDescriptor.class);

    // basic info obtained in the handle() stage
    private Element _root;
    private final TopLinkMigrator _mig;
    private final Log _log;
    private final String _type;
    private String _table;
    private String _superclass;

    // mapping & relation info we're looking for
    private Map _fields;
    private Set _pkCols;

    // final output
    private ClassMetaData _meta;
    private ClassMappingInfo _info;

    /**
     * Table, primary key and field parsing run at construction; inheritance, locking and per-field
     * resolution wait for resolve(), since they need other descriptors and the class helper.
     */
    ClassDescriptor(TopLinkMigrator mig, Element root) {
        _mig = mig;
        _log = _mig.getLog();
        _type = DOMHelper.getElementValueReq(root, "java-class",
            _loc.get("no-class"));
        _root = root;
        handleTableInfo();
        handleFields();
    }

    /**
     * Return the field mapped to the given column, or null if no such
     * field.
     */
    FieldDescriptor forColumn(String col) {
        // A null column never matches, even when some field has no column.
        if (col == null)
            return null;

        FieldDescriptor fd;
        // Linear scan over all fields; the first field whose column matches wins if two fields
        // share one.
        for (Iterator i = _fields.values().iterator(); i.hasNext();) {
            fd = (FieldDescriptor) i.next();
            if (col.equals(fd.getColumn()))
                return fd;
        }
        return null;
    }

    /**
     * Grab the simple stuff and verify that it'll work.
     */
    private void handleTableInfo() {
        Element tableNode = DOMHelper.getElement
            (_root, new String[]{ "tables", "table" });
        // Table and primary key names are upper-cased so later equality checks, such as the
        // superclass table comparison, ignore case.
        _table = DOMHelper.getValueReq(tableNode, _loc.get("no-table",
            _type)).toUpperCase();

        _pkCols = new HashSet();
        Element pksNode = DOMHelper.getElement(_root, "primary-key-fields");
        NodeList pks = pksNode.getElementsByTagName("field");

        // Strings.getClassName keeps only the text after the last dot, so a qualified field such
        // as "EMP.ID" is stored as "ID".
        for (int i = 0; i < pks.getLength(); i++)
            _pkCols.add(Strings.getClassName(DOMHelper.getValue
                ((Element) pks.item(i))).toUpperCase());
    }

    /**
     * Pick out the attribute-mappings.
     */
    private void handleFields() {
        _fields = new HashMap();
        Element fields = DOMHelper.getElement(_root, "mappings");

        // A descriptor with no mappings element keeps an empty field map rather than failing.
        if (fields == null)
            return;

        NodeList nl = fields.getElementsByTagName("database-mapping");
        Element field;
        FieldDescriptor fd;
        for (int i = 0; i < nl.getLength(); i++) {
            field = (Element) nl.item(i);
            fd = new FieldDescriptor(this, field);
            _log.info(_loc.get("found-field", fd.getName()));
            // Fields are keyed by name, so a later mapping with the same name replaces the earlier
            // one.
            _fields.put(fd.getName(), fd);
        }
    }

    /**
     * Resolve the locking info.
     */
    private void resolveLock() {
        _log.info(_loc.get("lock-start"));
        Element locking = DOMHelper.getElement(_root, new String[]{
            "locking-policy", "descriptor-locking-policy" });
        // A missing locking policy is only a warning; the class then has no version indicator.
        if (locking == null) {
            _log.warn(_loc.get("no-lock", _type));
            return;
        }

        String col = Strings.getClassName(DOMHelper.
            getElementValueReq(locking, "write-lock-field",
            _loc.get("no-lock-col", _type))).toUpperCase();
        String type = DOMHelper.getElementValueReq(locking, "type",
            _loc.get("no-lock-type", _type)).toLowerCase();
        MappingInfo lock = new MappingInfo();
        lock.addAttribute("column", col);

        // Substring match on the lower-cased type, so qualified policy class names are accepted;
        // anything other than timestamp or version locking stops the migration.
        if (type.indexOf("timestamplocking") >= 0)
            lock.setMappingType("version-date");
        else if (type.indexOf("versionlocking") >= 0)
            lock.setMappingType("version-number");
        else {
            // unsupported lock type. complain and quit
            _log.error(_loc.get("no-lock-support", type));
            throw new MigrationException(_loc.get("no-lock-support", type));
        }

        // Requires _info, which resolve() creates before calling this.
        _info.setVersionIndicator(lock);
    }

    /**
     * Resolve the strange concept of inheritance mappings
     */
    private void resolveInheritance() {
        _log.info(_loc.get("inherit-start"));
        _info.setMappingType("base");
        _info.addAttribute("table", getTable());

        // oid type just defaults to 'application identity'
        _meta.setIdentityType(ClassMetaData.ID_APPLICATION);

        // check for an inheritance policy
        Element inherit = DOMHelper.getElement(_root, new String[]{
            "inheritance-policy", "descriptor-inheritance-policy" });
        if (inherit == null) {
            setObjectId();
            _log.info(_loc.get("no-inherit", _type));
        } else {
            String pcSuperclass = DOMHelper.getElementValue(inherit,
                "parent-class");
            // No parent class means this is a hierarchy root: it gets its own id class and stores
            // the class name in the indicator column.
            if (pcSuperclass == null || "".equals(pcSuperclass)) {
                // do we use classname as class indicator?
                setObjectId();
                MappingInfo classInd = new MappingInfo();
                classInd.setMappingType("in-class-name");
                classInd.addAttribute("column", Strings.getClassName(
                    DOMHelper.getElementValueReq(inherit,
                        "class-indicator-field", _loc.get("no-class-col",
                        _type))).toUpperCase());
                _info.setClassIndicator(classInd);
            } else {
                // we have a superclass. is it flat? we treat this just
                // like TopLink more or less. for non-flat, we have to
                // see if the other superclass is mapped to a different
                // table
                ClassDescriptor superDesc =
                    _mig.getDescriptor(pcSuperclass);
                if (superDesc == null) {
                    _log.error(_loc.get("missing-inherit",
                        new Object[]{ pcSuperclass, _type }));
                    // An unknown parent is logged and skipped, leaving this class mapped as a base
                    // class instead of failing the migration.
                    return;
                }

                _log.info(_loc.get("set-superpc", pcSuperclass));
                _meta.setPCSuperclass(_mig.getClassHelper().
                    getClass(pcSuperclass));

                // do we actually have a separate table? if not, then
                // we'll have to look for the class indicator field.
                // otherwise just assume vertical inheritance
                String superTable = superDesc.getTable();
                // A subclass on the same table as its parent, or a parent with no table, is mapped
                // flat; a different table means vertical inheritance joined back to the parent.
                if (superTable == null || _table.equals(superTable)) {
                    // check the class-ind field given by user
                    String useClass = DOMHelper.getElementValueSafe
                        (inherit, "should-use-class-name-as-indicator", "").
                        toLowerCase();
                    // Only the class name indicator is supported, so any other setting just gets a
                    // warning.
                    if (!"true".equals(useClass))
                        _log.warn(_loc.get("class-name-ind", _type));
                    _info.setMappingType("flat");
                } else {
                    // vertical inheritance
                    _info.setMappingType("vertical");
                    TLHelper.reference(_mig, pcSuperclass, _pkCols,
                        "ref-column", _info);
                }
            }
        }
    }

    /**
     * The id class is the described type's name plus "Id", e.g. "com.x.Emp" gives "com.x.EmpId";
     * getClass creates it if it cannot be loaded.
     */
    private void setObjectId() {
        _meta.setObjectIdClass(_mig.getClassHelper().getClass
            (_meta.getDescribedType().getName() + "Id"));
    }

    /**
     * Resolve individual fields.
     */
    private void resolveFields() {
        FieldDescriptor fd;
        for (Iterator i = _fields.values().iterator(); i.hasNext();) {
            fd = (FieldDescriptor) i.next();
            _log.info(_loc.get("resolve-field",
                new Object[]{ getDescribedType(), fd.getName() }));
            fd.resolve();
        }
    }

    TopLinkMigrator getMigrator() {
        return _mig;
    }

    String getDescribedType() {
        return _type;
    }

    String getTable() {
        return _table;
    }

    Set getPrimaryKeys() {
        return _pkCols;
    }

    ClassMetaData getMeta() {
        return _meta;
    }

    ClassMappingInfo getInfo() {
        return _info;
    }

    /**
     * Order matters: inheritance sets the identity type and mapping type before locking and fields
     * add to _info, and both objects are registered only once complete.
     */
    void resolve() {
        Class type = _mig.getClassHelper().getClass(_type);
        _meta = new ClassMetaDataImpl(type);
        _meta.setValidate(ClassMetaData.VALIDATE_NONE);
        _info = new ClassMappingInfo(_type);

        resolveInheritance();
        resolveLock();
        resolveFields();

        // Registered in the repositories before _root is cleared; after this call the DOM is gone,
        // so resolve() must not run twice.
        _mig.getRepos().getDelegate().addMetaData(_meta);
        _mig.getRepos().getMappingInfoRepository().addMappingInfo(_info);

        // drop this to drop reference to temporary DOM
        _root = null;
    }
}
