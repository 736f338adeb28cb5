/*
 * Builds a schema group from TopLink's database files as soon as it is constructed. The database
 * file lists table names. Each table's own file supplies an optional schema, a short name and
 * DatabaseField entries, which become columns with primary key membership, size, decimal digits,
 * nullability and an SQL type looked up through the dictionary's DBMetaData. Schema, table and
 * column names are upper-cased. A table that ends up with no columns and no keys is dropped, and
 * so is any schema left with no tables.
 */
package kodo.jdbc.migration.toplink;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBMetaData;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;

class TLSchemaGroup
    extends SchemaGroup
{

    private static final Localizer _loc = Localizer.forPackage
        (TLSchemaGroup.class);

    /**
     * Separator character
     */
    private static final char _sep = File.separatorChar;

    /**
     * The current logging channel.
     */
    private final Log _log;

    /**
     * The current configuration.
     */
    private final TopLinkConfig _config;

    /**
     * The configuration of the current DBAdapter being used to build the 
     * Repository.
     */
    private final JDBCConfiguration _conf;

    /**
     * Has this TLSchemaGroup parsed the TopLink database schema file?
     */
    private boolean _parsed = false;

    /**
     * Parsing happens inside the constructor, so a missing database name or an unreadable file
     * fails construction itself.
     */
    public TLSchemaGroup(TopLinkConfig config,
                         JDBCConfiguration conf)
    {
        _config = config;
        _conf = conf;
        _log = config.getLog();
        parse();
    }

    /**
     * Parses the TopLink database schema file into its own internal
     * structure.
     */
    private void parse() {
        if (_parsed) {
            return;
        }

        String dbName = _config.getDatabase();
        
        // The database name picks the file Database/<name>.xml under the project directory.
        if (dbName == null) {
            throw new MigrationException(_loc.get("tbl-no-db"));
        }
        
        Document doc = DOMHelper.parse(new File(_config.getProjectDir(),
                                                "Database" + _sep + dbName + ".xml"));

        Element base = DOMHelper.getElement(doc.getDocumentElement(),
                                            "tables");

        NodeList nl = base.getElementsByTagName("table");
        // The set drops duplicate names, and empty names are skipped, so each table file is parsed
        // at most once, in no fixed order.
        Set tables = new HashSet();

        for (int i = 0; i < nl.getLength(); ++i) {
            String name = DOMHelper.getValue((Element)nl.item(i));

            if (name != null && !"".equals(name)) {
                tables.add(name);
            }
        }

        // DBMetaData turns TopLink's column type names into SQL type codes in handleColumn.
        DBMetaData dbMeta = _conf.getDBDictionaryInstance().getDBMetaData();
        Iterator i = tables.iterator();

        while (i.hasNext()) {
            handleTable(i.next().toString(), dbMeta);
        }
    }

    private void handleTable(String name, DBMetaData dbMeta) {
        _log.info(_loc.get("tbl-parsing", name));

        Element node = DOMHelper.parse
            (new File(_config.getProjectDir(),
                      "Table" + _sep + name + ".xml"))
            .getDocumentElement();
        // The schema is optional, and a null name is passed on as is to getOrCreateSchema.
        String schemaName = 
            DOMHelper.getElementValueSafe(node, "schema", null);

        if (schemaName != null) {
            schemaName = schemaName.toUpperCase();
        }

        // The table is named by its required shortName, not by the file name from the database
        // list.
        String tableName = DOMHelper.getElementValueReq(node, "shortName", 
                                                        _loc.get("tbl-shortname", name)).toUpperCase();

        Schema schema = getOrCreateSchema(schemaName);
        Table table = schema.addTable(tableName);
        NodeList nl = node.getElementsByTagName("DatabaseField");

        for (int i = 0; (nl != null) && (i < nl.getLength()); ++i) {
            handleColumn(table, (Element)nl.item(i), dbMeta);
        }

        // A table is dropped only when it has no columns, no primary key and no foreign keys.
        if (table.getColumns().length == 0 && table.getPrimaryKey() == null &&
            table.getForeignKeys().length == 0)
        {
            schema.removeTable(table);
        }

        Table[] tables = schema.getTables();

        // This check runs after every table, so a schema whose only table was dropped is removed
        // as well.
        if (tables == null || tables.length == 0) {
            removeSchema(schema);
        }
    }

    private void handleColumn(Table table, Element node,
                              DBMetaData dbMeta)
    {
        Column col = table.addColumn
            (DOMHelper.getElementValueReq(node, "name", _loc.get("tbl-col-name")).toUpperCase());

        // Only the exact text "true" counts; the key is created for the first such column, and
        // later ones are added in document order to form a composite key.
        if ("true".equals(DOMHelper.getElementValue
                          (node, "primaryKey")))
        {
            PrimaryKey pk = table.getPrimaryKey();

            if (pk == null) {
                pk = table.addPrimaryKey();
            }

            pk.addColumn(col);
        }

        String size = DOMHelper.getElementValue(node, "size");

        // A column without a size keeps its default, while size text that is not a number throws
        // NumberFormatException.
        if (size != null) {
            col.setSize(Integer.parseInt(size));
        }

        size = DOMHelper.getElementValueSafe(node, "subSize", "0");

        // subSize defaults to "0", which leaves decimal digits unset; "2", for example, sets 2.
        if (!"0".equals(size)) {
            col.setDecimalDigits(Integer.parseInt(size));
        }

        // defaults to nullable
        if ("false".equals(DOMHelper.getElementValue(node, "allowsNull"))) {
            col.setNotNull(true);
        }

        // The type is required and is converted through the database's metadata.
        col.setType(dbMeta.getSQLType(DOMHelper.getElementValueReq
                                      (node, "type", 
                                       _loc.get("tbl-col-type", col.getName()))));
    }

    /**
     * Reusing an existing schema lets tables that name the same schema share one Schema object.
     */
    protected final Schema getOrCreateSchema(String name) {
        Schema s = getSchema(name);

        if (s == null) {
            return addSchema(name);
        }

        return s;
    }
}
