/*
 * Element subtype for an array that is tracked as a whole: it keeps one positive and one negative
 * taint flag for the entire array, plus its element count. Taint comes in only through the copy
 * methods, which read another element's flags, and through the setters. Every string and char view
 * returns empty, because the array has no text form.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;

public class ArrayElement extends CompoundElement {

   /**
    * Both flags start false in the constructor.
    */
   private boolean isPositiveTainted;
   private boolean isNegativeTainted;

   /**
    * Records type code 4 and the element count; taint starts cleared.
    */
   public ArrayElement(String address, int elementNum) {
      setAddress(address);
      setElementNum(elementNum);
      setType(4);
      setPositiveTainted(false);
      setNegativeTainted(false);
   }

   @Override
   public void copyPositiveTaintInfo(Element element) {
      if (element instanceof ArrayElement) {
         ArrayElement ae = (ArrayElement) element;
         setPositiveTainted(ae.isPositiveTainted());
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
      if (element instanceof ArrayElement) {
         ArrayElement ae = (ArrayElement) element;
         setNegativeTainted(ae.isNegativeTainted());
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

   /**
    * The no-argument forms set or clear one flag and leave the other as it is.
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
      return "";
   }

   @Override
   public String getCharValue() {
      return "";
   }

   /**
    * Empty because the array has no string value, so there are no characters to carry taint.
    */
   @Override
   public ArrayList<Boolean> getStringPositiveTaintInfo() {
      ArrayList<Boolean> stringPositiveTaintInfo = new ArrayList<Boolean>();
      return stringPositiveTaintInfo;
   }

   @Override
   public ArrayList<Boolean> getStringNegativeTaintInfo() {
      ArrayList<Boolean> stringNegativeTaintInfo = new ArrayList<Boolean>();
      return stringNegativeTaintInfo;
   }
   
   @Override
   public ArrayList<Boolean> getCharPositiveTaintInfo() {
      ArrayList<Boolean> stringPositiveTaintInfo = new ArrayList<Boolean>();
      return stringPositiveTaintInfo;
   }

   @Override
   public ArrayList<Boolean> getCharNegativeTaintInfo() {
      ArrayList<Boolean> stringNegativeTaintInfo = new ArrayList<Boolean>();
      return stringNegativeTaintInfo;
   }

}
