/*
 * Writes text to files, printing and swallowing any exception, so callers get no sign of a failed
 * write.
 */
package sg.edu.nus.soc.csp.html.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

public class Utils {

   /**
    * Overwrites the file, creating it if absent, with the content as given and no trailing
    * newline.
    */
   public static void toFile(String fileName, String content) {
      // Create file
      try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
         out.write(content);
      } catch (Exception e) {// Catch exception if any
         e.printStackTrace();
      }
   }

   /**
    * Appends each \n-separated piece followed by the platform line separator. split drops trailing
    * empty pieces, so "a\n\n" appends only "a" and one separator.
    */
   public static void toFileAppend(String fileName, String content) {
      // append to file
      try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true))) {
         for (String s : content.split("\n")) {
            out.write(s);
            out.newLine();
         }
      } catch (Exception e) {// Catch exception if any
         e.printStackTrace();
      }

   }
   
   public static void toFile(String fileName, ArrayList<String> contentList) {
      // Create file
      try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
         for (String content : contentList) {
            out.write(content);
            out.newLine();
         }
      } catch (Exception e) {// Catch exception if any
         e.printStackTrace();
      }
   }
}
