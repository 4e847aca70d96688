/*
 * Another LogError subtype, caught separately from LogErrorDifferent or the base type.
 */
package sg.edu.nus.soc.csp.log.parser;

public class LogErrorUndefined extends LogError {

   private static final long serialVersionUID = 3936348235990931375L;

   public LogErrorUndefined(String message) {
      super(message);
   }
}
