package kodo.jdbc.sql;

import com.belridex.conf.Configurations;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.util.FatalUserException;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * DBDictionaryFactory is a factory class that allows new DBDictionary objects to
 * be created for the current JDBC driver and configuration options, if any
 *
 */
public class DBDictionaryFactory
{
  private static final String ORACLE_DICT_NAME = "kodo.jdbc.sql.OracleDictionary";

  private static final Localizer _loc = Localizer.forPackage(DBDictionaryFactory.class);

  /**
   * Sets up a new instance of DBDictionary using a connection obtained
   * from the given JDBC data source.
   * SQL errors are rethrown as fatal data store exceptions.
   *
   * @param conf      the configuration object
   * @param dclass    the class of the DBDictionary to use, or null to create
   *                  a dictionary directly from the JDBC data
   * @param props     properties string used to configure the dictionary,
   *                  or null if none
   * @param ds        data source used to generate a JDBC connection
   * @return          a fully configured DBDictionary
   */
  public static DBDictionary getDBDictionary(JDBCConfiguration conf, String dclass,
                                             String props, DataSource ds)
  {
    Connection conn = null;

    // A dictionary class outside the "kodo." package needs license capability 1024, checked before
    // any connection is opened.
    if (dclass != null && !dclass.startsWith("kodo."))
      conf.getLicense().assertCapabilities(1024);

    try {
      conn = ds.getConnection();

      // The connection is used only to read metadata and is always closed in the finally block,
      // even when this call throws.
      return getDBDictionary(conf, dclass, props, conn);
    }
    catch (SQLException se) {
      // Any SQLException, from getting the connection or reading metadata, becomes a fatal data
      // store exception.
      throw SQLExceptions.getFatalDataStore(se);
    }
    finally {
      // Close failures are ignored so they never hide the result or the first exception.
      if (conn != null)
        try { conn.close(); } catch (SQLException se2) {;}
    }
  }


  /**
   * Create a new instance of DBDictionary using a connection to
   * initialize it based on the JDBC data.
   *
   * @param dclass the class of the DBDictionary to use, or null to create
   *              a dictionary directly from the JDBC data
   * @param props properties string used to configure the dictionary,
   *              or null if none
   * @param conn JDBC connection to be used in initializing the DBDictionary
   * @return a DBDictionary for the JDBC connection
   * @throws SQLException if the connection metadata can't be read
   */
  private static DBDictionary getDBDictionary(JDBCConfiguration conf, String dclass,
                                              String props, Connection conn)
    throws SQLException
  {
    // Reading the metadata can throw SQLException, which the public overload turns into a fatal
    // data store exception.
    DatabaseMetaData metaData = conn.getMetaData();
    DBMetaData meta = null;

    meta = new DBMetaData(metaData);
    String URL = metaData.getURL();
    String prodName = metaData.getDatabaseProductName();

    // Product name and URL are never null after these checks, so the matching below needs no null
    // tests.
    if (prodName == null)
      prodName = "";
    // A null or empty URL from the driver falls back to the configured connection URL, then to "".
    if (URL == null || URL.length() == 0)
      URL = conf.getConnectionURL();
    if (URL == null)
      URL = "";

    // Naming the base DBDictionary class counts as no choice, so detection still runs.
    if( (dclass == null) || (dclass.equals (DBDictionary.class.getName())) ) {
      // none specified, so dynamically determine which dictionary to use
      // based on the URL prefix, then on the URL or product name contents

      if (URL.startsWith ("jdbc:db2:"))
        dclass = DB2Dictionary.class.getName();
      else if (URL.startsWith ("jdbc:datadirect:db2:"))
        dclass = DB2Dictionary.class.getName();
      else if (URL.startsWith ("jdbc:hsqldb:"))
        dclass = HSQLDictionary.class.getName();
      else if (URL.startsWith ("jdbc:microsoft:sqlserver:"))
        dclass = SQLServerDictionary.class.getName();
      else if (URL.startsWith ("jdbc:mysql:"))
        dclass = MySQLDictionary.class.getName();
      else if (URL.startsWith ("jdbc:oracle:"))
        dclass = ORACLE_DICT_NAME;
      else if (URL.startsWith ("jdbc:datadirect:oracle:"))
        dclass = ORACLE_DICT_NAME;
      else if (URL.startsWith ("jdbc:pointbase:"))
        dclass = PointbaseDictionary.class.getName();
      else if (URL.startsWith ("jdbc:postgresql:net:"))
        dclass = PostgresDictionary.class.getName();
      else if (URL.startsWith ("jdbc:postgresql:"))
        dclass = PostgresDictionary.class.getName();
      else if (URL.startsWith ("jdbc:sybase:Tds:"))
        dclass = SybaseDictionary.class.getName();
      else if (URL.startsWith ("jdbc:jtds:sybase:"))
        dclass = SybaseDictionary.class.getName();
      else if (URL.startsWith ("jdbc:datadirect:sybase:"))
        dclass = SybaseDictionary.class.getName();
      else if (URL.startsWith ("jdbc:weblogic:mssqlserver"))
        dclass = SQLServerDictionary.class.getName();
      else if (URL.startsWith ("jdbc:jtds:sqlserver:"))
        dclass = SQLServerDictionary.class.getName();
      else if (URL.startsWith ("jdbc:datadirect:sqlserver:"))
        dclass = SQLServerDictionary.class.getName();
      else if (URL.startsWith ("jdbc:JSQLConnect:"))
        dclass = SQLServerDictionary.class.getName();
      else if (URL.startsWith ("jdbc:informix"))
        dclass = InformixDictionary.class.getName();
      else if (URL.startsWith ("jdbc:borland"))
        dclass = JDataStoreDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("db2") != -1
               || prodName.toLowerCase().indexOf("db2") != -1)
        dclass = DB2Dictionary.class.getName();
      else if (URL.toLowerCase().indexOf("hsql") != -1
               || prodName.toLowerCase().indexOf("hsql") != -1)
        dclass = HSQLDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("sqlserver") != -1
               || prodName.toLowerCase().indexOf("sqlserver") != -1)
        dclass = SQLServerDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("mysql") != -1
               || prodName.toLowerCase().indexOf("mysql") != -1)
        dclass = MySQLDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("oracle") != -1
               || prodName.toLowerCase().indexOf("oracle") != -1)
        dclass = ORACLE_DICT_NAME;
      else if (URL.toLowerCase().indexOf("pointbase") != -1
               || prodName.toLowerCase().indexOf("pointbase") != -1)
        dclass = PointbaseDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("postgres") != -1
               || prodName.toLowerCase().indexOf("postgres") != -1)
        dclass = PostgresDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("sybase") != -1
               || prodName.toLowerCase().indexOf("sybase") != -1)
        dclass = SybaseDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("adaptive server") != -1
               || prodName.toLowerCase().indexOf("adaptive server") != -1)
        dclass = SybaseDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("informix") != -1
               || prodName.toLowerCase().indexOf("informix") != -1)
        dclass = InformixDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("foxpro") != -1
               || prodName.toLowerCase().indexOf("foxpro") != -1)
        dclass = FoxProDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("access") != -1
               || prodName.toLowerCase().indexOf("access") != -1)
        dclass = AccessDictionary.class.getName();
      else if (URL.toLowerCase().indexOf("jdatastore") != -1
               || prodName.toLowerCase().indexOf("jdatastore") != -1)
        dclass = JDataStoreDictionary.class.getName();
    }

    // default to standard dictionary
    if (dclass == null)
      dclass = DBDictionary.class.getName();

    // The class is loaded through DBDictionary's class loader; any failure to load, cast or
    // construct becomes a FatalUserException.
    DBDictionary dict = null;
    try {
      dict = (DBDictionary) Class.forName(dclass, true,
          DBDictionary.class.getClassLoader()).newInstance();
    } catch (Exception e) {
      throw new FatalUserException(e.toString(), e);
    }

    Log log = conf.getLog("kodo.jdbc.JDBC");
    // Falling back to the generic dictionary is logged as a warning with the URL.
    if (dclass.equals(DBDictionary.class.getName())
        && log.isWarnEnabled())
    {
      log.warn(_loc.get("warn-generic", URL));
    }

    // dictionaries other than MySQL, Postgres and HSQL need an extra license capability
    if (!dclass.equals(MySQLDictionary.class.getName())
        && !dclass.equals(PostgresDictionary.class.getName())
        && !dclass.equals(HSQLDictionary.class.getName()))
    {
      // Every dictionary except MySQL, Postgres and HSQL needs license capability 2048, including
      // the generic fallback and user classes.
      conf.getLicense().assertCapabilities(2048);
    }

    // The info line shows product and driver name and version; trace logging also appends the full
    // metadata.
    if (log.isInfoEnabled()) {
      String infoString = "";
      if (meta != null)
        infoString = " (" + meta.databaseProductName + " "
               + meta.databaseProductVersion + " ,"
               + meta.driverName + " " + meta.driverVersion + ")";
      if (log.isTraceEnabled())
        infoString = infoString + " [" + meta + "]";
      log.info(_loc.get("using-dict", dclass, infoString));
    }

    // Batching is turned off (limit 0) when the driver lacks batch updates or the license lacks
    // capability 192.
    if (!meta.supportsBatchUpdates
        || !conf.getLicense().hasCapabilities(192))
    {
      dict.setBatchLimit (0);
    }

        // Properties are applied after the batch limit is set, so a property can set it again; the
        // metadata is attached last.
        Configurations.configureInstance(dict, conf, props);
        dict.setDBMetaData (meta);
    return dict;
  }
}
