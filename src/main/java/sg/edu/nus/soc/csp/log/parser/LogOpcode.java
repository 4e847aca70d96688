/*
 * Immutable record of one opcode line with its source and destination address and value, all set
 * once in the constructor and only read afterwards through getters.
 */
package sg.edu.nus.soc.csp.log.parser;

public class LogOpcode {

   private String opcodeLine;
   private String srcAddress;
   private String srcValue;
   private String dstAddress;
   private String dstValue;

   /**
    * Argument order is line, source address, source value, destination address, destination value.
    */
   public LogOpcode(String opcodeLine, String srcAddress, String srcValue, String dstAddress, String dstValue) {
      this.opcodeLine = opcodeLine;
      this.srcAddress = srcAddress;
      this.srcValue = srcValue;
      this.dstAddress = dstAddress;
      this.dstValue = dstValue;
   }

   public String getOpcodeLine() {
      return opcodeLine;
   }

   public String getSrcAddress() {
      return srcAddress;
   }

   public String getDstAddress() {
      return dstAddress;
   }

   public String getSrcValue() {
      return srcValue;
   }

   public String getDstValue() {
      return dstValue;
   }
}
