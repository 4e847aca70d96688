/*
 * Abstract Element subtype that adds an element count, set by subclasses such as ArrayElement.
 */
package sg.edu.nus.soc.csp.log.parser.model;

public abstract class CompoundElement extends Element {

   private int elementNum;

   public int getElementNum() {
      return elementNum;
   }

   public void setElementNum(int elementNum) {
      this.elementNum = elementNum;
   }

}
