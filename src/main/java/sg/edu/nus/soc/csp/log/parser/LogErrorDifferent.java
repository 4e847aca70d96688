/*
 * LogError subtype, so callers can catch this case apart from other log errors.
 */
package sg.edu.nus.soc.csp.log.parser;

public class LogErrorDifferent extends LogError {

   private static final long serialVersionUID = -7570197693031157548L;

   public LogErrorDifferent(String message) {
      super(message);
   }
}
