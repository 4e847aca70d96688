/*
 * Holds one call's name with its six string lists. The constructor stores the lists by reference
 * and the getters return them as they are, so a change made through any getter's list shows up in
 * this object.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;

public class Call {

   private String call;
   private ArrayList<String> argList;
   private ArrayList<String> retList;
   private ArrayList<String> dstList;
   private ArrayList<String> ahoList;
   private ArrayList<String> ahnList;
   
   /**
    * Parameter order matches the getters: call, then the arg, ret, dst, aho and ahn lists.
    */
   public Call(String call, ArrayList<String> argList, ArrayList<String> retList, ArrayList<String> dstList, ArrayList<String> ahoList, ArrayList<String> ahnList) {
      this.call = call;
      this.argList = argList;
      this.retList = retList;
      this.dstList = dstList;
      this.ahoList = ahoList;
      this.ahnList = ahnList;
   }

   public String getCall() {
      return call;
   }

   public ArrayList<String> getArgList() {
      return argList;
   }

   public ArrayList<String> getRetList() {
      return retList;
   }

   public ArrayList<String> getDstList() {
      return dstList;
   }

   public ArrayList<String> getAhoList() {
      return ahoList;
   }

   public ArrayList<String> getAhnList() {
      return ahnList;
   }
}
