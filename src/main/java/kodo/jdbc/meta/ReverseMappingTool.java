/*
 * Builds persistent classes and their mapping metadata from a database schema, then writes them as
 * Java sources plus a package.jdo and a package.mapping file. The static run entry point
 * configures a tool instance, optionally reads the schema from XML files, and calls run and then
 * record. The main method reaches it after parsing command-line options and loading an optional
 * customizer. During run, each default class mapping, version indicator, class indicator and field
 * mapping calls back into the tool's naming, class-generation and add methods. The tool keeps
 * generated classes by name, accepted mappings by table and in order, and record writes from that
 * shared state.
 */
package kodo.jdbc.meta;

import com.belridex.conf.Configurations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import kodo.enhance.ApplicationIdTool;
import kodo.enhance.CodeGenerator;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.schema.XMLSchemaParser;
import kodo.meta.ClassMetaData;
import kodo.meta.ClassMetaDataImpl;
import kodo.meta.FieldMetaData;
import kodo.meta.FieldMetaDataImpl;
import kodo.meta.JDOMetaDataSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

import serp.bytecode.BCClass;
import serp.bytecode.Project;
import serp.util.Files;
import serp.util.Localizer;
import serp.util.Options;

/**
 * Reverse-mapping tool: makes persistent classes, their sources,
 * package.jdo and package.mapping from an existing schema, through the
 * reverseMap methods of the default mappings.
 */
public class ReverseMappingTool
{
    private static final Localizer _loc = Localizer.forPackage
        (ReverseMappingTool.class);

    /**
     * Generated field names found here get a number appended by unique, so a column named CLASS
     * becomes "class" and then "class1"; the set holds reserved words plus the literals true,
     * false and null.
     */
    private static final Set KEYWORDS = new HashSet (Arrays.asList
        (new String[] { "abstract", "assert", "boolean", "break", "byte",
        "case", "catch", "char", "class", "const", "continue", "default",
        "do", "double", "else", "enum", "extends", "final", "finally",
        "float", "for", "goto", "if", "implements", "import", "instanceof",
        "int", "interface", "long", "native", "new", "package", "private",
        "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws",
        "transient", "try", "void", "volatile", "while", "true", "false",
        "null" }));

    private final JDBCConfiguration _conf;
    private final Log _log;
    private final MappingRepository _repos;
    private final GeneratedLoader _loader;
    private String _package = null;
    private File _dir = null;
    private boolean _datastoreId = false;
    private boolean _pkOnJoin = false;
    private boolean _oneToMany = true;
    private ReverseCustomizer _custom = null;
    private SchemaGroup _schema = null;

    /**
     * Generated classes by fully qualified name; getClassName numbers past names already here, and
     * generateClass returns the stored class instead of defining it again.
     */
    private final Map _classes = new HashMap ();
    /**
     * Accepted class mappings keyed by table, filled by addClassMapping and read by
     * getClassMapping.
     */
    private final Map _tables = new HashMap ();
    /**
     * Accepted class mappings in acceptance order; newClassMetaData scans it for a superclass's
     * mapping and record writes each entry.
     */
    private final List _mappings = new ArrayList ();

    public ReverseMappingTool (JDBCConfiguration conf)
    {
        _conf = conf;
        _log = conf.getLog ("kodo.Tool");
        _repos = new MappingRepository (conf);
        // Generated classes are defined in a child of the configuration's class loader, so through
        // parent delegation they can refer to classes that loader resolves.
        _loader = new GeneratedLoader (conf.getClassResolverInstance ()
            .getClassLoader (ReverseMappingTool.class, null));
    }

    /**
     * The package of the generated classes; null for none.
     */
    public void setPackageName (String pkg)
    {
        _package = pkg;
    }

    /**
     * The source root to write to; null for the current directory.
     */
    public void setDirectory (File dir)
    {
        _dir = dir;
    }

    public boolean getUseDatastoreIdentity ()
    {
        return _datastoreId;
    }

    /**
     * Whether a single numeric primary key column becomes datastore
     * identity rather than an application identity field.
     */
    public void setUseDatastoreIdentity (boolean datastoreId)
    {
        _datastoreId = datastoreId;
    }

    public boolean getPrimaryKeyOnJoin ()
    {
        return _pkOnJoin;
    }

    /**
     * Whether join and collection tables may have a primary key.
     */
    public void setPrimaryKeyOnJoin (boolean pkOnJoin)
    {
        _pkOnJoin = pkOnJoin;
    }

    public boolean getOneToManyRelations ()
    {
        return _oneToMany;
    }

    /**
     * Whether each one-one relation gets its inverse one-many set.
     */
    public void setOneToManyRelations (boolean oneToMany)
    {
        _oneToMany = oneToMany;
    }

    public ReverseCustomizer getCustomizer ()
    {
        return _custom;
    }

    public void setCustomizer (ReverseCustomizer custom)
    {
        _custom = custom;
        // The customizer gets its back-reference before addClassMapping, addFieldMapping or the
        // source generator consult it.
        if (custom != null)
            custom.setTool (this);
    }

    /**
     * The schema to map; by default read from the database.
     */
    public void setSchemaGroup (SchemaGroup schema)
    {
        _schema = schema;
    }

    /**
     * A class name for the table: its name in camel case, in the package.
     */
    public String getClassName (Table table)
    {
        // Example: table DEPT_NAME with package "app" gives camel "deptName", capitalized
        // "DeptName", then "app.DeptName".
        String name = StringUtils.capitalize (camel (table.getName ()));
        if (_package != null && _package.length () > 0)
            name = _package + "." + name;
        String base = name;
        // Only generateClass registers names, so this returns the same name until that class is
        // generated; if app.DeptName and app.DeptName1 exist, the result is app.DeptName2.
        for (int i = 1; _classes.containsKey (name); i++)
            name = base + i;
        return name;
    }

    /**
     * A loadable, empty public class of the given name and superclass.
     */
    public Class generateClass (String name, Class sup)
    {
        // A repeated name returns the cached class and ignores sup.
        Class cls = (Class) _classes.get (name);
        if (cls != null)
            return cls;
        // Bytecode for a new public class with the given superclass, or the default one when sup
        // is null, and a no-argument constructor, defined at once so callers get a real Class.
        BCClass bc = new Project ().loadClass (name, null);
        bc.makePublic ();
        if (sup != null)
            bc.setSuperclass (sup);
        bc.addDefaultConstructor ();
        // ClassLoader refuses to define the same name twice in one loader, so the cache lookup
        // above is what lets callers ask for a name repeatedly.
        cls = _loader.define (name, bc.toByteArray ());
        _classes.put (name, cls);
        return cls;
    }

    /**
     * A field name for the column or table name, unique in the owner.
     */
    public String getFieldName (String name, ClassMapping owner)
    {
        // Example: column EMP_ID gives "empId", or "empId1" if the owner or a persistent
        // superclass already declares empId.
        return unique (camel (name), owner);
    }

    /**
     * The Java type for the column's values.
     */
    public Class getFieldType (Column col, boolean forceObject)
    {
        // Primitives only for columns that are NOT NULL or in the primary key; a nullable non-key
        // column, or forceObject, gets a wrapper that can hold null. Example: nullable INTEGER
        // gives Integer, NOT NULL INTEGER gives int.
        boolean obj = forceObject || (!col.isNotNull ()
            && !col.isPrimaryKey ());
        switch (col.getType ())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return obj ? Boolean.class : boolean.class;
            case Types.TINYINT:
                return obj ? Byte.class : byte.class;
            case Types.SMALLINT:
                return obj ? Short.class : short.class;
            case Types.INTEGER:
                return obj ? Integer.class : int.class;
            case Types.BIGINT:
                return obj ? Long.class : long.class;
            case Types.REAL:
                return obj ? Float.class : float.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return obj ? Double.class : double.class;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Any scale above zero, or a precision beyond what a long holds exactly (over 18
                // digits), needs BigDecimal whatever obj says. NUMERIC(5,2) gives BigDecimal,
                // NUMERIC(12,0) NOT NULL gives long, and NUMERIC(9,0) NOT NULL gives int, since
                // every 9-digit value fits an int.
                if (col.getDecimalDigits () > 0 || col.getSize () > 18)
                    return BigDecimal.class;
                if (col.getSize () > 9)
                    return obj ? Long.class : long.class;
                return obj ? Integer.class : int.class;
            // String, Date and byte[] are already reference types, so nullability does not change
            // them.
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return String.class;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return java.util.Date.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class;
            // Any other SQL type is mapped to Object.
            default:
                return Object.class;
        }
    }

    /**
     * A field name for a relation to the given type: the type's short
     * name, plural for a to-many relation.
     */
    public String getRelationName (Class type, boolean toMany, ForeignKey fk,
        boolean inverse, ClassMapping owner)
    {
        // The name comes from the short class name alone, with fk and inverse unused. Type
        // app.Employee gives "employee", or "employees" when to-many; "s" is appended as is, so
        // Address gives "addresss".
        String name = type.getName ();
        name = StringUtils.uncapitalize (name.substring (name.lastIndexOf ('.')
            + 1));
        if (toMany)
            name += "s";
        return unique (name, owner);
    }

    /**
     * New metadata for a generated class; application identity gets a
     * generated id class named after it.
     */
    public ClassMetaData newClassMetaData (Class cls, Class sup, int idType)
    {
        // The metadata is tied to the repository's delegate, which is the same repository the
        // mappings use.
        ClassMetaDataImpl meta = new ClassMetaDataImpl (cls);
        meta.setRepository (_repos.getDelegate ());
        if (sup != null)
        {
            meta.setPCSuperclass (sup);
            // The superclass metadata is taken from the accepted mapping describing sup. If the
            // customizer excluded that mapping, only the superclass type is set.
            for (Iterator itr = _mappings.iterator (); itr.hasNext ();)
            {
                ClassMapping mapping = (ClassMapping) itr.next ();
                if (mapping.getDescribedType () == sup)
                    meta.setPCSuperclassMetaData (mapping.getDelegate ());
            }
        }
        meta.setIdentityType (idType);
        // Only a root class with application identity gets an id class, generated empty and named
        // after it: app.Dept gives app.DeptId. Because that name is registered, a later table
        // DEPT_ID would be named app.DeptId1.
        if (sup == null && idType == ClassMetaData.ID_APPLICATION)
            meta.setObjectIdClass (generateClass (cls.getName () + "Id",
                null));
        return meta;
    }

    /**
     * New metadata for a field of the owner, added by addFieldMapping.
     */
    public FieldMetaData newFieldMetaData (String name, Class type,
        ClassMapping owner)
    {
        // The field is created detached; addFieldMapping attaches it to its owner.
        return new FieldMetaDataImpl (name, type);
    }

    /**
     * Take the class mapping, unless the customizer excludes it.
     */
    public void addClassMapping (ClassMapping mapping)
    {
        // The repository is set before the customizer sees the mapping. A rejected mapping is
        // never stored, so getClassMapping returns null for its table.
        mapping.setRepository (_repos);
        if (_custom != null && !_custom.customize (mapping))
            return;
        _log.info (_loc.get ("revtool-map", mapping.getDescribedType (),
            mapping.getTable ()));
        _mappings.add (mapping);
        // A second mapping for the same table replaces the first in the table lookup, but both
        // stay in the ordered list.
        _tables.put (mapping.getTable (), mapping);
        mapping.refSchemaComponents ();
    }

    /**
     * Add the field mapping to its owner, unless the customizer excludes
     * it; references its schema components.
     */
    public boolean addFieldMapping (FieldMapping field, ClassMapping owner)
    {
        // The owner is set first so the customizer can see which class the field belongs to; on
        // rejection it is cleared again, leaving the field unattached.
        field.setOwner (owner);
        if (_custom != null && !_custom.customize (field))
        {
            field.setOwner (null);
            return false;
        }
        // Only accepted fields are declared on the owner and reference their schema components.
        owner.addDeclaredField (field);
        field.refSchemaComponents ();
        return true;
    }

    /**
     * The class mapped to the table, or null.
     */
    public ClassMapping getClassMapping (Table table)
    {
        return (ClassMapping) _tables.get (table);
    }

    /**
     * The class mappings made so far.
     */
    public ClassMapping[] getMappings ()
    {
        // Returns a new array in acceptance order; changing it does not alter the tool's list.
        return (ClassMapping[]) _mappings.toArray
            (new ClassMapping[_mappings.size ()]);
    }

    /**
     * Reverse-map the schema: the class mappings, then the indicators and
     * field mappings.
     */
    public void run () throws SQLException
    {
        // Without a schema from setSchemaGroup, the schema is read from the database, which can
        // throw SQLException.
        if (_schema == null)
        {
            SchemaGenerator gen = new SchemaGenerator (_conf);
            gen.generateSchemas ();
            _schema = gen.getSchemaGroup ();
        }
        // Class mappings are reverse-mapped first, so their tables are in the lookup before
        // indicators and fields are processed; version indicators come before class indicators.
        ClassMapping[] classes = ClassMapping.getDefaults ();
        for (int i = 0; i < classes.length; i++)
            classes[i].reverseMap (_schema, this);
        VersionIndicator[] versions = VersionIndicator.getDefaults ();
        for (int i = 0; i < versions.length; i++)
            versions[i].reverseMap (_schema, this);
        ClassIndicator[] inds = ClassIndicator.getDefaults ();
        for (int i = 0; i < inds.length; i++)
            inds[i].reverseMap (_schema, this);

        // relations first, so that the columns they use are referenced
        // before plain values are mapped
        FieldMapping[] fields = FieldMapping.getDefaults ();
        // Stable split: non-value field mappings keep their default order, then value field
        // mappings follow in theirs.
        List order = new ArrayList ();
        for (int i = 0; i < fields.length; i++)
            if (!(fields[i] instanceof ValueFieldMapping))
                order.add (fields[i]);
        for (int i = 0; i < fields.length; i++)
            if (fields[i] instanceof ValueFieldMapping)
                order.add (fields[i]);
        for (Iterator itr = order.iterator (); itr.hasNext ();)
            ((FieldMapping) itr.next ()).reverseMap (_schema, this);
    }

    /**
     * Write the class and id class sources, package.jdo and
     * package.mapping under the source root.
     */
    public void record () throws IOException
    {
        // Both output files go in the package's directory under the source root, or under the
        // current directory when no root is set.
        File pkgDir = Files.getPackageFile ((_dir == null) ? new File (".")
            : _dir, _package, true);
        File jdo = new File (pkgDir, "package.jdo");
        File map = new File (pkgDir, "package.mapping");

        JDOMetaDataSerializer metaSer = new JDOMetaDataSerializer (_conf);
        MappingInfoRepository infos = new MappingInfoRepository (_conf);
        for (Iterator itr = _mappings.iterator (); itr.hasNext ();)
        {
            ClassMapping mapping = (ClassMapping) itr.next ();
            // Every mapping shares the same two source files, so all classes end up in one
            // package.jdo and one package.mapping.
            mapping.setSourceFile (jdo);
            metaSer.addMetaData (mapping.getDelegate ());
            infos.addMappingInfo (mapping);
            infos.getMappingInfo (mapping.getDescribedType (), true)
                .setSourceFile (map);

            // For each mapping, the class source is generated and written first, then the source
            // of its id class; both go under the same source root.
            CodeGenerator gen = new Generator (mapping);
            gen.setDirectory (_dir);
            gen.generateCode ();
            gen.writeCode ();
            gen = new ApplicationIdTool (_conf, mapping);
            gen.setDirectory (_dir);
            gen.generateCode ();
            gen.writeCode ();
        }
        _log.info (_loc.get ("revtool-write", jdo, map));
        // Serialization waits until the loop has collected every class's metadata and mapping
        // info.
        metaSer.serialize ();
        XMLMappingInfoSerializer mapSer = new XMLMappingInfoSerializer (_conf);
        mapSer.setRepository (infos);
        mapSer.serialize ();
    }

    /**
     * The camel-case form of a database name: DEPT_NAME gives deptName.
     */
    private static String camel (String name)
    {
        // Trace for DEPT_NAME: "dept" is lowered, '_' sets up because the buffer is not empty, N
        // is upper-cased, and "ame" is lowered, giving "deptName". Leading separators set nothing,
        // so _ID gives "id".
        StringBuffer buf = new StringBuffer ();
        boolean up = false;
        for (int i = 0; i < name.length (); i++)
        {
            char c = name.charAt (i);
            if (!Character.isLetterOrDigit (c))
                up = buf.length () > 0;
            else if (up)
            {
                buf.append (Character.toUpperCase (c));
                up = false;
            }
            else
                buf.append (Character.toLowerCase (c));
        }
        // A result that is empty or starts with a digit gets an 'x' prefix: "2ND" gives "x2nd",
        // and "__" gives "x".
        if (buf.length () == 0 || !Character.isLetter (buf.charAt (0)))
            buf.insert (0, 'x');
        return buf.toString ();
    }

    /**
     * The name, numbered if the owner has it or it is a keyword.
     */
    private static String unique (String name, ClassMapping owner)
    {
        String base = name;
        // Numbering continues until the name is neither a keyword nor taken: "class" gives
        // "class1", or "class2" if class1 is also declared.
        for (int i = 1; KEYWORDS.contains (name) || taken (name, owner); i++)
            name = base + i;
        return name;
    }

    private static boolean taken (String name, ClassMapping owner)
    {
        // Walks the owner's metadata and then each persistent superclass's metadata, so inherited
        // field names also count as taken.
        for (ClassMetaData meta = owner.getDelegate (); meta != null;
            meta = meta.getPCSuperclassMetaData ())
        {
            FieldMetaData[] fields = meta.getDeclaredFields ();
            for (int i = 0; i < fields.length; i++)
                if (fields[i].getName ().equals (name))
                    return true;
        }
        return false;
    }

    /**
     * <p>Usage: java kodo.jdbc.meta.ReverseMappingTool [-properties
     * &lt;file&gt;] [-&lt;property&gt; &lt;value&gt;]* [-package/-pkg
     * &lt;name&gt;] [-directory/-d &lt;source root&gt;]
     * [-useDatastoreIdentity/-ds] [-primaryKeyOnJoin/-pkj]
     * [-oneToManyRelations/-otm] [-customizerClass/-cc &lt;class&gt;]
     * [-customizerProperties/-cp &lt;file&gt;] [&lt;schema file&gt;]*</p>
     */
    public static void main (String[] args) throws IOException, SQLException
    {
        Options opts = new Options ();
        // The arguments left over after options are parsed are the schema files passed to run.
        args = opts.setFromCmdLine (args);
        if (opts.containsKey ("help") || opts.containsKey ("-help"))
        {
            System.out.println (_loc.get ("revtool-usage"));
            return;
        }
        String pkg = opts.removeProperty ("package", "pkg", null);
        String dir = opts.removeProperty ("directory", "d", null);
        boolean ds = opts.removeBooleanProperty ("useDatastoreIdentity",
            "ds", false);
        boolean pkj = opts.removeBooleanProperty ("primaryKeyOnJoin", "pkj",
            false);
        // One-to-many relations default to on; the other switches default to off.
        boolean otm = opts.removeBooleanProperty ("oneToManyRelations",
            "otm", true);
        String cls = opts.removeProperty ("customizerClass", "cc", null);
        String props = opts.removeProperty ("customizerProperties", "cp",
            null);

        JDBCConfiguration conf = new JDBCConfigurationImpl ();
        try
        {
            // Options not removed above fill the configuration, as in the usage's -<property>
            // <value>.
            Configurations.populateConfiguration (conf, opts);
            ClassLoader loader = conf.getClassResolverInstance ()
                .getClassLoader (ReverseMappingTool.class, null);
            ReverseCustomizer custom = null;
            if (cls != null)
            {
                try
                {
                    // The customizer is loaded through the configuration's class loader and made
                    // with its no-argument constructor. Any failure becomes an
                    // IllegalArgumentException naming the class and the error.
                    custom = (ReverseCustomizer) Class.forName (cls, true,
                        loader).newInstance ();
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException (_loc.get
                        ("revtool-bad-customizer", cls, e.toString ()));
                }
                // The customizer always gets a Properties object, empty unless -cp names a file;
                // the stream is closed even if loading fails.
                Properties p = new Properties ();
                if (props != null)
                {
                    InputStream in = new FileInputStream
                        (Configurations.getFile (props, loader));
                    try
                    {
                        p.load (in);
                    }
                    finally
                    {
                        in.close ();
                    }
                }
                custom.setConfiguration (p);
            }
            run (conf, args, pkg, (dir == null) ? null : new File (dir), ds,
                pkj, otm, custom);
        }
        finally
        {
            // The configuration is closed whether mapping succeeds or throws.
            conf.close ();
        }
    }

    /**
     * Reverse-map the schema of the given XML schema files, or of the
     * database when there are none, and write the results.
     */
    public static void run (JDBCConfiguration conf, String[] schemaFiles,
        String pkg, File dir, boolean useDatastoreIdentity,
        boolean primaryKeyOnJoin, boolean oneToManyRelations,
        ReverseCustomizer customizer)
        throws IOException, SQLException
    {
        conf.getLicense ().assertCapabilities (512);
        ReverseMappingTool tool = new ReverseMappingTool (conf);
        tool.setPackageName (pkg);
        tool.setDirectory (dir);
        tool.setUseDatastoreIdentity (useDatastoreIdentity);
        tool.setPrimaryKeyOnJoin (primaryKeyOnJoin);
        tool.setOneToManyRelations (oneToManyRelations);
        tool.setCustomizer (customizer);
        // Schema files, when given, replace reading the database and are all parsed into one
        // schema group; a null or empty array means the database is read.
        if (schemaFiles != null && schemaFiles.length > 0)
        {
            XMLSchemaParser parser = new XMLSchemaParser (conf);
            for (int i = 0; i < schemaFiles.length; i++)
                parser.parse (new File (schemaFiles[i]));
            tool.setSchemaGroup (parser.getSchemaGroup ());
        }
        // Order matters: record writes only what run accepted.
        tool.run ();
        tool.record ();
    }

    /**
     * Loader of the generated classes.
     */
    private static class GeneratedLoader
        extends ClassLoader
    {
        GeneratedLoader (ClassLoader parent)
        {
            super (parent);
        }

        /**
         * Exposes the protected defineClass for generateClass.
         */
        Class define (String name, byte[] bytes)
        {
            return defineClass (name, bytes, 0, bytes.length);
        }
    }

    /**
     * Class source through the customizer's class, field, declaration and
     * initial value code where it gives some.
     */
    private class Generator
        extends CodeGenerator
    {
        Generator (ClassMapping mapping)
        {
            super (_conf, mapping);
        }

        protected String generate ()
        {
            ClassMapping mapping = (ClassMapping) getMetaData ();
            // Without a customizer the default generator's output is used unchanged; class code
            // from the customizer replaces the whole source.
            if (_custom == null)
                return super.generate ();
            String code = _custom.getClassCode (mapping);
            if (code != null)
                return code;

            Class type = mapping.getDescribedType ();
            String pkg = packageName (type);
            // The header gets an extends clause only when there is a persistent superclass, with
            // type names written relative to the class's package.
            StringBuffer buf = header (type, _loc.get ("revtool-comment",
                mapping.getTable ()), (mapping.getPCSuperclass () == null)
                ? null : "extends " + typeName (mapping.getPCSuperclass (),
                pkg));
            // Sorting by the fields' natural ordering puts declarations and accessors in the same
            // order in both loops.
            FieldMapping[] fields = (FieldMapping[]) new TreeSet
                (Arrays.asList (mapping.getDeclaredFieldMappings ()))
                .toArray (new FieldMapping[0]);
            for (int i = 0; i < fields.length; i++)
            {
                // A declaration from the customizer replaces the whole line. Otherwise a private
                // field is written, with an initializer when one is given, e.g. "private int id =
                // 0;", indented four spaces.
                String decl = _custom.getDeclaration (fields[i]);
                if (decl == null)
                {
                    decl = "private " + typeName (fields[i].getDeclaredType (),
                        pkg) + " " + fields[i].getName ();
                    String init = _custom.getInitialValue (fields[i]);
                    if (init != null)
                        decl += " = " + init;
                    decl += ";";
                }
                buf.append ("    ").append (decl).append ('\n');
            }
            // An explicit public no-argument constructor follows the field declarations.
            buf.append ("\n    public ").append (shortName (type))
                .append (" ()\n    {\n    }\n");
            for (int i = 0; i < fields.length; i++)
            {
                // Field code from the customizer replaces that field's default getter and setter.
                String field = _custom.getFieldCode (fields[i]);
                if (field == null)
                    field = accessors (fields[i], pkg);
                buf.append (field);
            }
            return buf.append ("}\n").toString ();
        }

        private String accessors (FieldMapping field, String pkg)
        {
            String name = field.getName ();
            String cap = StringUtils.capitalize (name);
            String type = typeName (field.getDeclaredType (), pkg);
            // Example: field "name" of type String gives getName () returning name and setName
            // (String name) assigning this.name.
            return "\n    public " + type + " get" + cap + " ()\n    {\n"
                + "        return " + name + ";\n    }\n"
                + "\n    public void set" + cap + " (" + type + " " + name
                + ")\n    {\n        this." + name + " = " + name
                + ";\n    }\n";
        }
    }
}
