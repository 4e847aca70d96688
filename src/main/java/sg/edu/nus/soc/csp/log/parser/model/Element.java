/*
 * Defines the common shape of every value read from the log: an address, a type code, an optional
 * inclusive index range within a larger value, and taint queries and setters for two directions.
 * Taint can be read as one flag per direction or as per-character lists that line up with the
 * value's text form. Subclasses choose how the flags are stored and how copies from another
 * element are done.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;

/**
 * Base of every value the log names: its address, its type code and, for a value cut out of
 * another one, the range it was taken from. Subclasses keep the taint information.
 */
public abstract class Element {

   private String address;
   private int type;
   private boolean isSubElement;
   private int startIndex;
   /**
    * The setters do no checking; startIndex and endIndex mean something only while isSubElement is
    * true.
    */
   private int endIndex;

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * Set only when the log line gives both indices; the range is inclusive at both ends.
    */
   public boolean isSubElement() {
      return isSubElement;
   }

   public void setSubElement(boolean isSubElement) {
      this.isSubElement = isSubElement;
   }

   public int getStartIndex() {
      return startIndex;
   }

   public void setStartIndex(int startIndex) {
      this.startIndex = startIndex;
   }

   public int getEndIndex() {
      return endIndex;
   }

   public void setEndIndex(int endIndex) {
      this.endIndex = endIndex;
   }

   /**
    * The copy methods take taint from another element. The Indexed forms are for copies that use
    * this element's range, but LongElement and NullElement make them plain whole-value copies.
    */
   public abstract void copyPositiveTaintInfo(Element element);

   public abstract void copyIndexedPositiveTaintInfo(Element element);

   public abstract void copyNegativeTaintInfo(Element element);

   public abstract void copyIndexedNegativeTaintInfo(Element element);

   /**
    * The set and setNot pairs mark or clear one direction; the positive and negative flags are
    * independent.
    */
   public abstract boolean isPositiveTainted();

   public abstract boolean isNegativeTainted();

   public abstract void setPositiveTainted();

   public abstract void setNegativeTainted();

   public abstract void setNotPositiveTainted();

   public abstract void setNotNegativeTainted();

   /**
    * getStringValue and getCharValue give the text form, and the four list getters give one flag
    * per character of it, as LongElement and NullElement do.
    */
   public abstract String getStringValue();

   public abstract String getCharValue();

   public abstract ArrayList<Boolean> getStringPositiveTaintInfo();

   public abstract ArrayList<Boolean> getStringNegativeTaintInfo();

   public abstract ArrayList<Boolean> getCharPositiveTaintInfo();

   public abstract ArrayList<Boolean> getCharNegativeTaintInfo();

}
