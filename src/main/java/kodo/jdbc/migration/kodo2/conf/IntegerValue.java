/*
 * Holds one int setting under a property key, readable as a number or as text.
 */
package kodo.jdbc.migration.kodo2.conf;

import serp.util.TypedProperties;

public class IntegerValue extends Value {
   private int value;

   public IntegerValue(String prop, int value, Class configClass, boolean expert, String type) {
      super(prop, configClass, expert, type);
      this.set(value);
   }

   public void set(int value) {
      this.value = value;
   }

   public int get() {
      return this.value;
   }

   public String getString() {
      return this.value + "";
   }

   public void setFromProperties(TypedProperties props) {
      // An absent key keeps the current value, such as the constructor's default.
      this.value = props.getIntProperty(this.getProperty(), this.get());
   }

   /**
    * Parses the given string; unparsable input sets 0.
    */
   public void setString(String stringValue) {
      try {
         // Surrounding spaces are accepted, so " 7 " sets 7, but "3.0" fails to parse and sets 0.
         this.set(Integer.parseInt(stringValue.trim()));
      } catch (Exception e) {
         this.set(0);
      }

   }
}
