/*
 * Builds a Kodo properties set from a TopLink XML file. It first fills JDO option defaults from a
 * fresh JDBCConfigurationImpl, then picks a reader by the root element name ("Database" or
 * "project") and overwrites the connection driver, URL, user name and password. main parses
 * command-line options, copies the remaining options into the parsed properties and writes them to
 * the file named by -out. The static Class fields hold class objects resolved lazily through
 * classForName and are then reused.
 */
package kodo.jdbc.migration.toplink;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import serp.util.Localizer;
import serp.util.Options;
import serp.util.TypedProperties;

/**
 * Builds Kodo configuration properties from a TopLink configuration file.
 */
public class TopLinkProperties {
  /**
   * Resolves and caches this class in topLinkPropertiesClass while initializing, because that
   * field is still null when this initializer runs; the field's declaration has no initializer, so
   * the cached value is kept.
   */
  private static Localizer _loc = Localizer.forPackage(TopLinkProperties.
      topLinkPropertiesClass == null ? (TopLinkProperties.topLinkPropertiesClass =
                                        classForName(
                                            "kodo.jdbc.migration.toplink.TopLinkProperties"))
      : TopLinkProperties.topLinkPropertiesClass);

  static Class topLinkPropertiesClass;
  static Class persistenceManagerFactoryClass;
  /**
   * Parse properties from the given TopLink XML file.
   */
  public TypedProperties parse(File xml) {
    // Defaults go in first, so the values read from the file replace them for the same keys.
    TypedProperties conf = new TypedProperties();
    setDefaults(conf);

    Document doc = DOMHelper.parse(xml);
    Element root = doc.getDocumentElement();

    // The root element name selects the file layout; any other name, such as "toplink", ends in a
    // MigrationException that carries that name.
    if ("Database".equals(root.getNodeName()))
      setFromDatabase(conf, root);
    else if ("project".equals(root.getNodeName()))
      setFromProject(conf, root);
    else
      throw new MigrationException(_loc.get("prop-tool-name",
          root.getNodeName()));
    return conf;
  }

  /**
   * Set default values for properties.
   */
  private void setDefaults(TypedProperties conf) {
    JDBCConfiguration defaults = new JDBCConfigurationImpl();

    // The license key value is taken from the package's localized messages, not from the TopLink
    // file.
    conf.setProperty("kodo.LicenseKey", _loc.get("prop-tool-lic"));
    // The key is the PersistenceManagerFactory class name plus "Class", which gives
    // "javax.jdo.PersistenceManagerFactoryClass".
    conf.setProperty(((persistenceManagerFactoryClass == null ?
        (persistenceManagerFactoryClass = classForName(
            "javax.jdo.PersistenceManagerFactory"))
        : persistenceManagerFactoryClass)).getName() + "Class",
        defaults.getPersistenceManagerFactoryClass());
    conf.setProperty("javax.jdo.option.Optimistic", defaults.getOptimistic());
    conf.setProperty("javax.jdo.option.RetainValues",
        defaults.getRetainValues());
    conf.setProperty("javax.jdo.option.RestoreValues",
        defaults.getRestoreValues());
    conf.setProperty("javax.jdo.option.IgnoreCache",
        defaults.getIgnoreCache());
    conf.setProperty("javax.jdo.option.NontransactionalRead",
        defaults.getNontransactionalRead());
    conf.setProperty("javax.jdo.option.NontransactionalWrite",
        defaults.getNontransactionalWrite());
    conf.setProperty("javax.jdo.option.Multithreaded",
        defaults.getMultithreaded());
  }

  /**
   * Configure properties from XML database file.
   */
  private void setFromDatabase(TypedProperties conf, Element root) {
    // Walks the nested element path loginInfos, then LoginInfo, to reach the login block.
    Element loginInfo = DOMHelper.getElement(root,
        new String[] { "loginInfos", "LoginInfo" });
    conf.setProperty("javax.jdo.option.ConnectionDriverName",
        DOMHelper.getElementValue(loginInfo, "driverClass"));
    conf.setProperty("javax.jdo.option.ConnectionURL",
        DOMHelper.getElementValue(loginInfo, "url"));
    conf.setProperty("javax.jdo.option.ConnectionUserName",
        DOMHelper.getElementValue(loginInfo, "name"));
    // Unlike the three lookups above, the password lookup passes a localized value as its third
    // argument.
    conf.setProperty("javax.jdo.option.ConnectionPassword",
        DOMHelper.getElementValueSafe(loginInfo, "password",
            _loc.get("prop-tool-pwd")));
  }

  /**
   * Configure properties from XML project file.
   */
  private void setFromProject(TypedProperties conf, Element root) {
    Element loginInfo = DOMHelper.getElement(root,
        new String[] { "login", "database-login" });
    conf.setProperty("javax.jdo.option.ConnectionDriverName",
        DOMHelper.getElementValue(loginInfo, "driver-class"));
    conf.setProperty("javax.jdo.option.ConnectionURL",
        DOMHelper.getElementValue(loginInfo, "connection-url"));
    conf.setProperty("javax.jdo.option.ConnectionUserName",
        DOMHelper.getElementValue(loginInfo, "user-name"));
    // Project files never supply a password here; it is always set from the localized message.
    conf.setProperty("javax.jdo.option.ConnectionPassword",
        _loc.get("prop-tool-pwd"));
  }

  /**
   * Usage: java kodo.jdbc.migration.toplink.TopLinkProperties
   * [-&lt;property name&gt; &lt;property value&gt;]*
   * -out &lt;output file&gt; &lt;TopLink XML file&gt;
   */
  public static void main(String[] args)
      throws IOException {
    Options opts = new Options();
    // setFromCmdLine consumes the -name value pairs into opts and returns only the positional
    // arguments.
    args = opts.setFromCmdLine(args);
    TopLinkProperties props = new TopLinkProperties();

    String out = opts.removeProperty("out");
    // The tool needs exactly one positional argument, the XML file, and a non-blank -out;
    // otherwise it throws the usage message.
    if (args.length != 1 || out == null || "".equals(out.trim()))
      throw new MigrationException(_loc.get("prop-tool-usage"));

    File xml = new File(args[0]);
    TypedProperties conf = props.parse(xml);
    // Command-line options are copied into the properties only after the file is parsed.
    opts.setInto(conf);
    OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
    // The class name is written as the header comment of the stored properties file.
    conf.store(os, (topLinkPropertiesClass == null ?
        (topLinkPropertiesClass = classForName(
            "kodo.jdbc.migration.toplink.TopLinkProperties")) : topLinkPropertiesClass)
        .getName());
    os.flush();
    os.close();
  }

  /**
   * Helper method to return a Class for a given class name.
   */
  static Class classForName(String name) {
    try {
      // Turns the checked ClassNotFoundException into an unchecked error, so that static field
      // initializers can call this method.
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
