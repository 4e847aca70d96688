/*
 * One white-listed table: its name and column names, matched against query text by plain substring
 * tests.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;

public class DBTable {

   private String tableName;
   private ArrayList<String> columnList;

   public DBTable(String tableName, ArrayList<String> columnList) {
      this.tableName = tableName;
      this.columnList = columnList;
   }

   public String getTableName() {
      return tableName;
   }

   public ArrayList<String> getColumnList() {
      return columnList;
   }
   
   /**
    * With table users and column email, a query containing users and email passes, one containing
    * users but neither email nor * fails, and one without users fails at the first check.
    */
   public boolean isResultWhiteListed(String query) {
      if (query.contains(tableName)) {
         if (columnList.size() == 0) {
            // a table without listed columns white lists any query on it
            return true;
         }
         // a * query selects every column
         if (query.contains("*")) {
            return true;
         }
         
         for (String c: this.columnList) {
            if (query.contains(c)) {
               return true;
            }
         }
         return false;
      }
      return false;
   }
}
