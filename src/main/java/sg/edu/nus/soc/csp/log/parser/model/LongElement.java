/*
 * Holds an int value from the log with one positive and one negative taint flag, each covering the
 * whole value. The per-character taint lists are built on request by repeating a flag once per
 * character of the decimal text, so they always match its length. Indexed copies fall back to
 * whole-value copies, because a number has no sub-ranges here.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Type code 1. Taint is one flag per direction for the whole value, spread over its decimal form.
 */
public class LongElement extends Element {

   private boolean isPositiveTainted;
   private boolean isNegativeTainted;
   private int value;

   public int getValue() {
      return value;
   }

   /**
    * The type code 1 lets code that holds only an Element tell this kind apart.
    */
   public LongElement(String address, int value) {
      setAddress(address);
      this.value = value;
      // Both taint flags start cleared.
      setType(1);
      isPositiveTainted = false;
      isNegativeTainted = false;
   }

   /**
    * Only the whole-value flag is copied, never the value.
    */
   @Override
   public void copyPositiveTaintInfo(Element element) {
      // Only the other element's whole-value flag is read, so a partly tainted source gives
      // whatever its isPositiveTainted reports.
      isPositiveTainted = element.isPositiveTainted();
   }

   @Override
   public void copyIndexedPositiveTaintInfo(Element element) {
      // not allowed to take element's indexed position
      copyPositiveTaintInfo(element);
   }

   @Override
   public void copyNegativeTaintInfo(Element element) {
      isNegativeTainted = element.isNegativeTainted();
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

   @Override
   public boolean isNegativeTainted() {
      return isNegativeTainted;
   }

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
      // For example, -42 gives "-42", which is three characters, so the taint lists below have
      // three entries, one of them for the minus sign.
      return Integer.toString(value);
   }

   @Override
   public String getCharValue() {
      return getStringValue();
   }

   /**
    * One entry per character of the string form, each equal to the positive flag.
    */
   @Override
   public ArrayList<Boolean> getStringPositiveTaintInfo() {
      // A new list on each call, so changing it leaves the flag unchanged.
      return new ArrayList<Boolean>(Collections.nCopies(getStringValue().length(), isPositiveTainted));
   }

   @Override
   public ArrayList<Boolean> getStringNegativeTaintInfo() {
      return new ArrayList<Boolean>(Collections.nCopies(getStringValue().length(), isNegativeTainted));
   }

   @Override
   public ArrayList<Boolean> getCharPositiveTaintInfo() {
      // The char and string forms are the same text here, so both getters return equal lists.
      return getStringPositiveTaintInfo();
   }

   @Override
   public ArrayList<Boolean> getCharNegativeTaintInfo() {
      return getStringNegativeTaintInfo();
   }

}
