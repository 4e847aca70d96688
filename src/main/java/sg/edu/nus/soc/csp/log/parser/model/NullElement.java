/*
 * Stands for a value with no content. It keeps positive and negative taint flags that can be set,
 * cleared or copied, but its text form is always empty, so every per-character list it returns is
 * empty. The flags can be seen only through isPositiveTainted and isNegativeTainted.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Type code 0. The value is empty, so its taint lists are empty whatever the flags are.
 */
public class NullElement extends Element {

   private boolean isPositiveTainted;
   private boolean isNegativeTainted;

   /**
    * The type code 0 lets code that holds only an Element tell this kind apart.
    */
   public NullElement(String address) {
      setAddress(address);
      // Both taint flags start cleared.
      setType(0);
      isPositiveTainted = false;
      isNegativeTainted = false;
   }

   /**
    * Only the whole-value flag is copied, never the value.
    */
   @Override
   public void copyPositiveTaintInfo(Element element) {
      // The flag is kept even though no list can show it, so a later isPositiveTainted check
      // reflects the source element.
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
      // Always empty, so the char form and the four list getters give nothing to index into.
      return "";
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
      // The length is 0 here, so the result is always an empty list whatever the flag is.
      return new ArrayList<Boolean>(Collections.nCopies(getStringValue().length(), isPositiveTainted));
   }

   @Override
   public ArrayList<Boolean> getStringNegativeTaintInfo() {
      return new ArrayList<Boolean>(Collections.nCopies(getStringValue().length(), isNegativeTainted));
   }

   @Override
   public ArrayList<Boolean> getCharPositiveTaintInfo() {
      // The char and string forms are the same empty text, so both getters return empty lists.
      return getStringPositiveTaintInfo();
   }

   @Override
   public ArrayList<Boolean> getCharNegativeTaintInfo() {
      return getStringNegativeTaintInfo();
   }

}
