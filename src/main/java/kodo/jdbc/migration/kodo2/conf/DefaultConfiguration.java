/*
 * Abstract base for a configuration whose settings live in an array of Value objects that
 * subclasses supply through getValues, and every bulk operation walks that array. Settings can
 * come from a class-path resource, a file or a stream, and each of these ends in fromProperties,
 * which gives each Value a TypedProperties view to read its own key from. toProperties runs the
 * reverse path, and equals and hashCode compare those property snapshots. A frozen flag makes
 * checkFrozen throw, and cloning copies the object by serialization and clears that flag.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.MissingResourceException;
import java.util.Properties;

import kodo.jdbc.migration.kodo2.util.FatalException;
import kodo.jdbc.migration.kodo2.util.FatalInternalException;
import kodo.jdbc.migration.kodo2.util.UserException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;
import serp.util.TypedProperties;

public abstract class DefaultConfiguration implements Configuration, java.lang.Cloneable {
   /**
    * Message bundle for this package, used for the frozen error text; the class object is looked
    * up once and cached in defaultConfigurationClass.
    */
   static Localizer _loc = Localizer.forPackage(DefaultConfiguration.defaultConfigurationClass == null ? (DefaultConfiguration.defaultConfigurationClass = DefaultConfiguration.classForName("kodo.jdbc.migration.kodo2.conf.DefaultConfiguration")) : DefaultConfiguration.defaultConfigurationClass);
   /**
    * Transient, so a deserialized copy starts with no log and getLog creates one on first use.
    */
   transient Log _log = null;
   private boolean _frozen = false;
   static Class defaultConfigurationClass;

   protected void loadDefaults() {
      // The boolean from loadProperties is ignored, so a missing resource still leaves system
      // properties applied.
      this.loadProperties();
   }

   protected Log getLog() {
      if (this._log == null) {
         LogFactory.getFactory();
         this._log = LogFactory.getLog("kodo.Configuration");
      }

      return this._log;
   }

   /**
    * Loads the resource named by the "kodo.properties" system property
    * (or "kodo.properties" itself), overlaid with the system properties.
    * Returns whether the resource was found.
    */
   private boolean loadProperties() {
      String rsrc = "kodo.properties";

      try {
         // If a security manager denies reading system properties, the default resource name is
         // kept.
         rsrc = System.getProperty("kodo.properties", "kodo.properties");
      } catch (SecurityException se) {
         ;
      }

      Properties props = new Properties();
      // The context class loader is used, so the resource must be visible to the current thread's
      // loader; a missing resource leaves props empty instead of failing.
      InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(rsrc);
      if (in != null) {
         try {
            props.load(in);
         } catch (IOException ioe) {
            throw new FatalException(ioe.toString(), ioe);
         } finally {
            try {
               in.close();
            } catch (Exception e) {
               ;
            }

         }
      }

      try {
         // System properties are copied after the resource, so a key set both ways takes the
         // system property's value; a -D setting overrides the same key in the file.
         props.putAll(System.getProperties());
      } catch (SecurityException se) {
         ;
      }

      this.fromProperties(props);
      return in != null;
   }

   public void setProperties(String resourceName) throws IOException {
      InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
      if (in == null) {
         // Unlike loadProperties, a missing resource is an error here.
         throw new MissingResourceException(resourceName, this.getClass().getName(), resourceName);
      }
      try {
         this.setPropertiesInputStream(in);
      } finally {
         in.close();
      }
   }

   public void setPropertiesInputStream(InputStream in) throws IOException {
      Properties props = new Properties();
      props.load(in);
      // Only keys that some Value reads take effect; in the Value subclasses shown, an absent key
      // keeps the current setting because it is passed as the default.
      this.fromProperties(props);
   }

   public void setPropertiesFile(File file) throws IOException {
      InputStream in = new FileInputStream(file);
      if (in == null) {
         throw new MissingResourceException(file.getAbsolutePath(), this.getClass().getName(), file.getAbsolutePath());
      } else {
         try {
            this.setPropertiesInputStream(in);
         } finally {
            in.close();
         }
      }
   }

   public void freeze() {
      // Within this class nothing blocks changes except checkFrozen; once set, the flag is only
      // cleared on a clone.
      this._frozen = true;
   }

   public boolean isFrozen() {
      return this._frozen;
   }

   public Object clone() {
      return this.configurationClone();
   }

   /**
    * Deep copy through serialization; the copy is not frozen.
    */
   public Configuration configurationClone() {
      try {
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bout);
         // This object and everything it reaches must be serializable, or the IOException is
         // rethrown as a FatalInternalException.
         out.writeObject(this);
         ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
         ObjectInputStream in = new ObjectInputStream(bin);
         Object result = in.readObject();
         DefaultConfiguration conf = (DefaultConfiguration)result;
         // Cleared so the copy can be changed even when the source was frozen.
         conf._frozen = false;
         return conf;
      } catch (IOException c) {
         throw new FatalInternalException(c.toString(), c);
      } catch (ClassNotFoundException c) {
         throw new FatalInternalException(c.toString(), c);
      }
   }

   public final Properties toProperties() {
      TypedProperties props = new TypedProperties();
      Value[] values = this.getValues();

      for(int i = 0; i < values.length; ++i) {
         // Each Value writes its own key into the shared props, in the order getValues returns
         // them.
         values[i].setIntoProperties(props);
      }

      return props;
   }

   public void fromProperties(Properties properties) {
      if (properties != null) {
         TypedProperties props;
         // A TypedProperties is used as is, and a plain Properties is wrapped, so typed lookups
         // work on either.
         if (properties instanceof TypedProperties) {
            props = (TypedProperties)properties;
         } else {
            props = new TypedProperties(properties);
         }

         Value[] values = this.getValues();

         for(int i = 0; i < values.length; ++i) {
            values[i].setFromProperties(props);
         }

      }
   }

   protected void checkFrozen() {
      if (this.isFrozen()) {
         throw new UserException(_loc.get("frozen"));
      }
   }

   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (!(other instanceof Configuration)) {
         return false;
      } else {
         Configuration conf = (Configuration)other;
         // Compares full property snapshots, so two configurations of different classes with the
         // same settings count as equal; each call rebuilds both snapshots.
         return this.toProperties().equals(conf.toProperties());
      }
   }

   public int hashCode() {
      // Matches equals because both come from toProperties; each call builds a full snapshot.
      return this.toProperties().hashCode();
   }

   public abstract Value[] getValues();

   public abstract String[] getPersistentTypeNames();

   public abstract String getPersistentTypes();

   public abstract void setPersistentTypes(String types);

   public abstract String getConnectionProperties();

   public abstract void setConnectionProperties(String props);

   public abstract Properties getConnectionPropertiesProps();

   public abstract void setConnectionFactory2Properties(String props);

   public abstract String getConnectionFactory2Properties();

   public abstract void setConnectionFactory2(Object factory);

   public abstract Object getConnectionFactory2();

   public abstract void setConnectionFactory2Name(String name);

   public abstract String getConnectionFactory2Name();

   public abstract void setConnectionFactory(Object factory);

   public abstract Object getConnectionFactory();

   public abstract void setConnectionFactoryName(String name);

   public abstract String getConnectionFactoryName();

   public abstract void setConnectionDriverName(String driverName);

   public abstract String getConnectionDriverName();

   public abstract void setConnectionURL(String url);

   public abstract String getConnectionURL();

   public abstract void setConnectionPassword(String password);

   public abstract String getConnectionPassword();

   public abstract void setConnectionUserName(String userName);

   public abstract String getConnectionUserName();

   public abstract Image getIcon(int iconKind);

   public abstract BeanInfo[] getAdditionalBeanInfo();

   public abstract MethodDescriptor[] getMethodDescriptors();

   public abstract int getDefaultPropertyIndex();

   public abstract PropertyDescriptor[] getPropertyDescriptors();

   public abstract int getDefaultEventIndex();

   public abstract EventSetDescriptor[] getEventSetDescriptors();

   public abstract BeanDescriptor getBeanDescriptor();

   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // Turns the checked ClassNotFoundException into an Error so the static field initializer
         // can call this.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
