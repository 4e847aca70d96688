/*
 * Element subtype for a boolean value, with one positive and one negative taint flag covering the
 * whole value. Its string and char forms are both "1" for true and empty for false. Each taint
 * list has one entry per character of that form, so a true value yields a one-entry list holding
 * its flag, and a false value yields an empty list whatever its flags. Taint comes in through the
 * copy methods or the setters.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;

public class BoolElement extends Element {

   private boolean isPositiveTainted;
   private boolean isNegativeTainted;
   /**
    * Fixed at construction; no setter changes it.
    */
   private boolean value;

   /**
    * Records type code 3; both taint flags start false.
    */
   public BoolElement(String address, boolean value) {
      setAddress(address);
      this.value = value;
      setType(3);
      setPositiveTainted(false);
      setNegativeTainted(false);
   }

   @Override
   public void copyPositiveTaintInfo(Element element) {
      if (element instanceof BoolElement) {
         BoolElement be = (BoolElement) element;
         setPositiveTainted(be.isPositiveTainted());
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
      if (element instanceof BoolElement) {
         BoolElement be = (BoolElement) element;
         setNegativeTainted(be.isNegativeTainted());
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

   public boolean getValue() {
      return value;
   }

   /**
    * The no-argument forms set or clear only the flag named and leave the other untouched.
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

   @Override
   public String getStringValue() {
      // "1" when true, empty when false
      if (value) {
         return "1";
      } else {
         return "";
      }
   }

   @Override
   public String getCharValue() {
      // "1" when true, empty when false
      if (value) {
         return "1";
      } else {
         return "";
      }
   }

   /**
    * Loops over getStringValue, so true with positive taint gives [true], true without it gives
    * [false], and false gives [].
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
    * Same shape as the positive list, but it reads the negative flag.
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
    * Uses getCharValue, which matches getStringValue here, so it returns the same list as
    * getStringPositiveTaintInfo.
    */
   @Override
   public ArrayList<Boolean> getCharPositiveTaintInfo() {
      String value = getCharValue();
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
    * Char-form twin of the negative string list, equal to it for the same reason.
    */
   @Override
   public ArrayList<Boolean> getCharNegativeTaintInfo() {
      String value = getCharValue();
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
