/*
 * Element subtype for a double value, with one positive and one negative taint flag covering the
 * whole number. Its string and char forms are both Double.toString of the value. Each taint list
 * holds one copy of the matching flag per character of that text, so the list length follows the
 * printed width of the number. Taint comes in through the copy methods or the setters.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;

public class DoubleElement extends Element {

   private boolean isPositiveTainted;
   private boolean isNegativeTainted;
   /**
    * Fixed at construction; no setter changes it.
    */
   private double value;

   /**
    * Records type code 2; both taint flags start false.
    */
   public DoubleElement(String address, double value) {
      setAddress(address);
      this.value = value;
      setType(2);
      setPositiveTainted(false);
      setNegativeTainted(false);
   }

   @Override
   public void copyPositiveTaintInfo(Element element) {
      if (element instanceof DoubleElement) {
         DoubleElement de = (DoubleElement) element;
         setPositiveTainted(de.isPositiveTainted());
      } else {
         setPositiveTainted(element.isPositiveTainted());
      }
   }

   @Override
   public void copyIndexedPositiveTaintInfo(Element element) {
      // not allowed to take element's indexed position
      copyPositiveTaintInfo(element);
   }

   @Override
   public void copyNegativeTaintInfo(Element element) {
      if (element instanceof DoubleElement) {
         DoubleElement de = (DoubleElement) element;
         setNegativeTainted(de.isNegativeTainted());
      } else {
         setNegativeTainted(element.isNegativeTainted());
      }
   }

   @Override
   public void copyIndexedNegativeTaintInfo(Element element) {
      // not allowed to take element's indexed position
      copyNegativeTaintInfo(element);
   }

   @Override
   public boolean isPositiveTainted() {
      return isPositiveTainted;
   }

   public void setPositiveTainted(boolean isPositiveTainted) {
      this.isPositiveTainted = isPositiveTainted;
   }

   @Override
   public boolean isNegativeTainted() {
      return isNegativeTainted;
   }

   public void setNegativeTainted(boolean isNegativeTainted) {
      this.isNegativeTainted = isNegativeTainted;
   }

   public double getValue() {
      return value;
   }

   /**
    * The no-argument forms set or clear one flag and leave the other unchanged.
    */
   @Override
   public void setPositiveTainted() {
      this.isPositiveTainted = true;
   }

   @Override
   public void setNegativeTainted() {
      this.isNegativeTainted = true;
   }

   @Override
   public void setNotPositiveTainted() {
      this.isPositiveTainted = false;
   }

   @Override
   public void setNotNegativeTainted() {
      this.isNegativeTainted = false;
   }

   /**
    * Uses Double.toString output: 1.5 gives "1.5", 100.0 gives "100.0" and 1.0E10 gives "1.0E10".
    */
   @Override
   public String getStringValue() {
      return new Double(value).toString();
   }

   @Override
   public String getCharValue() {
      return new Double(value).toString();
   }

   /**
    * With value 1.5 and positive taint set, "1.5" has three characters, so the list is [true,
    * true, true].
    */
   @Override
   public ArrayList<Boolean> getStringPositiveTaintInfo() {
      String value = getStringValue();
      ArrayList<Boolean> stringPositiveTaintInfo = new ArrayList<Boolean>();
      for (int i = 0; i < value.length(); i++) {
         if (isPositiveTainted()) {
            stringPositiveTaintInfo.add(new Boolean(true));
         } else {
            stringPositiveTaintInfo.add(new Boolean(false));
         }
      }
      return stringPositiveTaintInfo;
   }

   /**
    * Same per-character shape as the positive list, filled from the negative flag.
    */
   @Override
   public ArrayList<Boolean> getStringNegativeTaintInfo() {
      String value = getStringValue();
      ArrayList<Boolean> stringNegativeTaintInfo = new ArrayList<Boolean>();
      for (int i = 0; i < value.length(); i++) {
         if (isNegativeTainted()) {
            stringNegativeTaintInfo.add(new Boolean(true));
         } else {
            stringNegativeTaintInfo.add(new Boolean(false));
         }
      }
      return stringNegativeTaintInfo;
   }
   
   /**
    * Reads getStringValue rather than getCharValue; the two give the same text, so the char and
    * string lists are equal.
    */
   @Override
   public ArrayList<Boolean> getCharPositiveTaintInfo() {
      String value = getStringValue();
      ArrayList<Boolean> stringPositiveTaintInfo = new ArrayList<Boolean>();
      for (int i = 0; i < value.length(); i++) {
         if (isPositiveTainted()) {
            stringPositiveTaintInfo.add(new Boolean(true));
         } else {
            stringPositiveTaintInfo.add(new Boolean(false));
         }
      }
      return stringPositiveTaintInfo;
   }

   /**
    * Equal to getStringNegativeTaintInfo for the same reason.
    */
   @Override
   public ArrayList<Boolean> getCharNegativeTaintInfo() {
      String value = getStringValue();
      ArrayList<Boolean> stringNegativeTaintInfo = new ArrayList<Boolean>();
      for (int i = 0; i < value.length(); i++) {
         if (isNegativeTainted()) {
            stringNegativeTaintInfo.add(new Boolean(true));
         } else {
            stringNegativeTaintInfo.add(new Boolean(false));
         }
      }
      return stringNegativeTaintInfo;
   }

}
