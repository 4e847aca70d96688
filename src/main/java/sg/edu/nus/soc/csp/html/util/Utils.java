package sg.edu.nus.soc.csp.html.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

public class Utils {

   /**
    * Overwrites the file. Failures are only printed, so callers never see them.
    */
   public static void toFile(String fileName, String content) {
      try {
         // Create file
         FileWriter fstream = new FileWriter(fileName);
         BufferedWriter out = new BufferedWriter(fstream);

         out.write(content);
         // Close the output stream
         out.close();
      } catch (Exception e) {// Catch exception if any
         e.printStackTrace();
      }
   }

   public static void toFileAppend(String fileName, String content) {
      try {
         // append to file
         FileWriter fstream = new FileWriter(fileName, true);
         BufferedWriter out = new BufferedWriter(fstream);

         // split drops trailing empty pieces, so "a\n\nb\n" writes "a", "" and "b", each ending
         // with the platform line separator.
         for (String s : content.split("\n")) {
            out.write(s);
            out.newLine();
         }

         // Close the output stream
         out.close();
      } catch (Exception e) {// Catch exception if any
         e.printStackTrace();
      }

   }
   
   /**
    * Overwrites the file, one line per list entry.
    */
   public static void toFile(String fileName, ArrayList<String> contentList) {
      try {
         // Create file
         FileWriter fstream = new FileWriter(fileName);
         BufferedWriter out = new BufferedWriter(fstream);

         for (String content : contentList) {
            out.write(content);
            out.newLine();
         }

         // Close the output stream
         out.close();
      } catch (Exception e) {// Catch exception if any
         e.printStackTrace();
      }
   }
}
