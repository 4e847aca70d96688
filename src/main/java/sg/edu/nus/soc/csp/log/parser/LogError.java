/*
 * Checked exception for log parsing that keeps its message in its own field and returns it from
 * toString.
 */
package sg.edu.nus.soc.csp.log.parser;

public class LogError extends Exception {

   private static final long serialVersionUID = 1349465837801689210L;
   
   private String message;
   
   public LogError(String message) {
      this.message = message;
   }
   
   @Override
   public String toString() {
      return this.message;
   }
}
