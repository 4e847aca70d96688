/*
 * Loads table white-list rules from the XML file named by Main.config and answers whether a
 * query's result is white-listed. fill parses the file and appends one DBTable per table element,
 * taking its first name element and the text of every column element. isResultWhiteListed then
 * asks each stored table in turn. Until fill has run the list is empty, so every query is
 * rejected.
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

public class DB {

   /**
    * Only grows: fill appends and nothing removes, so calling fill twice stores each table twice.
    */
   private ArrayList<DBTable> tableList;

   public DB() {
      this.tableList = new ArrayList<DBTable>();
   }

   /**
    * Needs exactly one "database" element holding exactly one "tables" element. Otherwise the list
    * stays empty. Any exception is printed and leaves only the tables added before it.
    */
   public void fill() {
      try {
         File xmlFile = new File(Main.config);
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         // keep external entities out of the config parse
         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbFactory.setXIncludeAware(false);
         dbFactory.setExpandEntityReferences(false);
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
         Document doc = dBuilder.parse(xmlFile);

         doc.getDocumentElement().normalize();

         NodeList databaseNodeList = doc.getElementsByTagName("database");
         if (databaseNodeList.getLength() == 1 && databaseNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
            org.w3c.dom.Element databaseElement = (org.w3c.dom.Element) databaseNodeList.item(0);

            NodeList tablesNodeList = databaseElement.getElementsByTagName("tables");
            if (tablesNodeList.getLength() == 1 && tablesNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
               org.w3c.dom.Element tablesElement = (org.w3c.dom.Element) tablesNodeList.item(0);

               // getElementsByTagName searches all descendants, not only children, so table
               // elements nested deeper under tables are collected too.
               NodeList tableNodeList = tablesElement.getElementsByTagName("table");
               if (tableNodeList.getLength() > 0) {
                  for (int i =0; i < tableNodeList.getLength(); i++) {
                     Node tableNode = tableNodeList.item(i);
                     if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
                        org.w3c.dom.Element tableElement = (org.w3c.dom.Element) tableNode;

                        // A table without a name element makes item(0) null and throws. The catch
                        // prints it, and later tables are not loaded.
                        String tableName = tableElement.getElementsByTagName("name").item(0).getTextContent();
                        ArrayList<String> columnsList = new ArrayList<String>();
                 
                        NodeList columnsNodeList = tableElement.getElementsByTagName("columns");
                        // Unless there is exactly one columns element, the table keeps an empty
                        // column list, which DBTable treats as white-listing any query that names
                        // the table.
                        if (columnsNodeList.getLength() == 1) {
                           org.w3c.dom.Element columnsElement = (org.w3c.dom.Element) columnsNodeList.item(0);

                           NodeList columnNodeList = columnsElement.getElementsByTagName("column");
                           for (int j = 0; j < columnNodeList.getLength(); j++) {
                              Node columnNode = columnNodeList.item(j);
                              if (columnNode.getNodeType() == Node.ELEMENT_NODE) {
                                 org.w3c.dom.Element columnElement = (org.w3c.dom.Element) columnNode;
                                 String columnName = columnElement.getTextContent();
                                 columnsList.add(columnName);
                              }
                           }
                        }
                        this.tableList.add(new DBTable(tableName, columnsList));
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   /**
    * True as soon as one table accepts the query; false for an empty table list.
    */
   public boolean isResultWhiteListed(String query) {
      for (DBTable t: this.tableList) {
         if (t.isResultWhiteListed(query)) {
            return true;
         }
      }
      return false;
   }
}
