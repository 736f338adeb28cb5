/*
 * Holds one double setting under a property key, readable as a number or as text.
 */
package kodo.jdbc.migration.kodo2.conf;

import serp.util.TypedProperties;

public class DoubleValue extends Value {
   private double value;

   public DoubleValue(String prop, double value, Class configClass, boolean expert, String type) {
      super(prop, configClass, expert, type);
      this.set(value);
   }

   public void set(double value) {
      this.value = value;
   }

   public double get() {
      return this.value;
   }

   public String getString() {
      return this.value + "";
   }

   public void setFromProperties(TypedProperties props) {
      // An absent key keeps the current value, such as the constructor's default.
      this.value = props.getDoubleProperty(this.getProperty(), this.get());
   }

   /**
    * Parses the given string; unparsable input sets 0.
    */
   public void setString(String stringValue) {
      try {
         // Surrounding spaces are accepted, so " 2.5 " sets 2.5; a null string also ends in 0
         // because the exception is caught.
         this.set(Double.parseDouble(stringValue.trim()));
      } catch (Exception e) {
         this.set(0.0D);
      }

   }
}
