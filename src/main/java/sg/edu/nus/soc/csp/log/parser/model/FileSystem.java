/*
 * Loads a white list of file-name fragments from the XML configuration at Main.config and answers
 * whether a file name contains any of them. fill must run before isResultWhiteListed; until then,
 * or when the XML lacks the expected shape, every name is rejected. Calling fill a second time
 * appends the same entries again.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sg.edu.nus.soc.csp.main.Main;

/**
 * White list of files read from the XML file at Main.config.
 */
public class FileSystem {

   private ArrayList<String> fileList;

   public FileSystem() {
      this.fileList = new ArrayList<String>();
   }

   /**
    * Needs exactly one "filesystem" element holding exactly one "files" element, whose "file"
    * elements each give one entry. Otherwise the list stays empty. Any exception is printed.
    */
   public void fill() {
      try {
         // A parser that does not support one of the features below throws here, and the catch at
         // the end leaves the list empty.
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         // keep external entities out of the config parse
         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbFactory.setXIncludeAware(false);
         dbFactory.setExpandEntityReferences(false);
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
         // Main.config is read again on each call; a missing or malformed file goes to the catch
         // with no entries added.
         Document doc = dBuilder.parse(new File(Main.config));

         doc.getDocumentElement().normalize();

         NodeList fsNodeList = doc.getElementsByTagName("filesystem");
         // getElementsByTagName searches all descendants, so a second filesystem or files element
         // anywhere, even a nested one, changes the count from 1 and skips loading.
         if (fsNodeList.getLength() == 1 && fsNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
            NodeList filesNodeList = ((org.w3c.dom.Element) fsNodeList.item(0)).getElementsByTagName("files");
            if (filesNodeList.getLength() == 1 && filesNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
               NodeList fileNodeList = ((org.w3c.dom.Element) filesNodeList.item(0)).getElementsByTagName("file");
               // Nested file elements at any depth inside files are found as well, and entries are
               // added in document order.
               for (int i = 0; i < fileNodeList.getLength(); i++) {
                  // Text is kept as is, like the column names of DB.
                  this.fileList.add(fileNodeList.item(i).getTextContent());
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * True if the file name contains one of the entries, a case-sensitive substring test as in
    * DBTable. With no entries loaded this is always false.
    */
   public boolean isResultWhiteListed(String fileName) {
      // Returns at the first entry the name contains; for example, entries "inc/" and "lib" with
      // the name "src/lib/a.php" match on "lib".
      for (String f : this.fileList) {
         if (fileName.contains(f)) {
            return true;
         }
      }
      return false;
   }
}
