/*
 * Array element with type code 5, built through the array constructor and then given its own type.
 */
package sg.edu.nus.soc.csp.log.parser.model;

/**
 * Type code 5. Handled exactly as an array: an empty value and one flag per direction for the
 * whole object.
 */
public class ObjectElement extends ArrayElement {

   public ObjectElement(String address, int elementNum) {
      super(address, elementNum);
      setType(5);
   }

}
