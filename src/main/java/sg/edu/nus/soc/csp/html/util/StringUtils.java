/*
 * Static helpers that reduce a resource string, parsed as a java.net.URI, to its origin, path,
 * query presence or local status, and that build per-character taint data for a value. Positive
 * taint is a string of '1' and negative taint a string of '0', with one character for each
 * character of the value; isNegativeTainted reads such a string back.
 */
package sg.edu.nus.soc.csp.html.util;

import java.net.URI;
import java.util.ArrayList;

import sg.edu.nus.soc.csp.html.transformer.HtmlTransformer;

public class StringUtils {

   /**
    * Joins the scheme with "://", then the host, then ":" and the port, and drops path, query and
    * fragment. getPort gives -1 when no port is written, so nothing is added for it. With no host,
    * as for a relative path, the input comes back unchanged.
    */
   public static String transformResource(String resource) {
      try {
         URI url = new URI(resource);
         String newResource = "";
         String scheme = url.getScheme();
         if (scheme != null) {
            newResource += (scheme + "://");
         }
         String host = url.getHost();
         if (host != null) {
            newResource += host;
         } else {
            return resource;
         }
         int port = url.getPort();
         if (port >= 0) {
            newResource += (":" + port);
         }
         return newResource;
      } catch (Exception e) {
         // resource with localhost in it can not be
         // transformed into valid URI by Java
         if (resource.contains("localhost")) {
            return "localhost";
         }
      }
      return resource;
   }
   
   /**
    * Any '0' counts, so "110" is negatively tainted while "111" and "" are not.
    */
   public static boolean isNegativeTainted(String string) {
      if (string.contains("0")) {
         return true;
      }
      return false;
   }
   
   /**
    * A trailing '?' with nothing after it gives an empty raw query, so it counts as no parameters.
    */
   public static boolean isResourceWithParameters(String string) {
      try {
         URI url = new URI(string);
         String query = url.getRawQuery();
         if (query == null) {
            return false;
         }
         if (!query.equals("")) {
            return true;
         }
         return false;
      } catch (Exception e) {
         // unparsable resources are treated as having parameters
         return true;
      }
   }
   
   /**
    * The path stays percent-encoded. An opaque URI (null path), an empty path or a parse failure
    * all give the empty string.
    */
   public static String getResourcePath(String string) {
      try {
         URI url = new URI(string);
         String path = url.getRawPath();
         if (path == null) {
            return "";
         }
         if (!path.equals("")) {
            return path;
         }
         return "";
      } catch (Exception e) {
         return "";
      }
   }
   
   /**
    * A relative resource with no host counts as local. Otherwise the host must contain the test
    * host name as a substring.
    */
   public static boolean isLocalResource(String string) {
      try {
         URI url = new URI(string);
         String host = url.getHost();
         if (host == null) {
            return true;
         }
         if (host.contains("csp-test.example")) {
            return true;
         }
         return false;
      } catch (Exception e) {
         // fall back to a plain text check when the URI can not be parsed
         if (string.contains("csp-test.example")) {
            return true;
         }
         return false;
      }
   }
   
   /**
    * One '1' per character, so "abc" gives "111" and an empty value gives an empty string.
    */
   public static String getPositiveValueTaint(String value) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
         sb.append("1");
      }
      return sb.toString();
   }
   
   public static ArrayList<String> getConstantAddress(String value) {
      ArrayList<String> addressList = new ArrayList<String>();
      for (int i = 0; i < value.length(); i++) {
         addressList.add(HtmlTransformer.constantAddress);
      }
      return addressList;
   }
   
   public static String getNegativeValueTaint(String value) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
         sb.append("0");
      }
      return sb.toString();
   }
   
   public static String replaceNonBreakingSpace(String value) {
      String toBeReplaced = "\u00A0";
      String replacement = " ";
      return value.replace(toBeReplaced, replacement);
   }
}
