/*
 * Tests the log parser by writing a short request log to a temporary file and checking the output
 * text, taint and addresses it collects from echo blocks. Helpers build ZEND_ECHO, ZEND_CONCAT and
 * CALL blocks whose operand lines carry a type, an address and a value after "1#0#". The cases
 * cover GET input, constants, white-listed database and file results, unknown operands,
 * sub-ranges, single-character fetches, summary rules and a call whose return comes in a later
 * block.
 */
package sg.edu.nus.soc.csp.log.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sg.edu.nus.soc.csp.log.parser.model.DB;
import sg.edu.nus.soc.csp.log.parser.model.FileSystem;
import sg.edu.nus.soc.csp.main.Main;

public class LogParserTest {

   @TempDir
   Path dir;

   @BeforeEach
   void settings() {
      // The white lists are read from this config, and one test points it at a missing file, so it
      // is reset before each test.
      Main.config = "src/main/resources/config.xml";
   }

   /** An echo block of a string operand; kind 1 marks a constant, 4 a variable. */
   public static String echo(int kind, String address, String value) {
      return "FUNC:ZEND_ECHO:" + kind + ":8\nSRC:6:" + address + ":::1#0#" + value
            + "\nDST:6:out" + address + ":::1#0#" + value + "\nEND\n";
   }

   static String concat(String constant, String variableAddress, String variable, String result) {
      // The constant operand's address is "c" plus the result address, and the result value is the
      // constant followed by the variable.
      return "FUNC:ZEND_CONCAT:1:4\nSRC:6:c" + result + ":::1#0#" + constant + "\nSRC:6:"
            + variableAddress + ":::1#0#" + variable + "\nDST:6:" + result + ":::1#0#"
            + constant + variable + "\nEND\n";
   }

   static String call(String name, String arg, String ret) {
      return "CALL:" + name + ":1\nARG:" + arg + "\nRET:" + ret + "\nEND\n";
   }

   LogParser parse(String log) throws Exception {
      Path file = dir.resolve("request.log");
      Files.writeString(file, log);
      LogParser parser = new LogParser();
      parser.parseFromFile(file.toString());
      // Text, taint and address list must always have equal length, whatever a test checks next.
      assertEquals(parser.getOutputStringValue().length(), parser.getOutputTaintValue().length());
      assertEquals(parser.getOutputStringValue().length(), parser.getOutputAddressValue().size());
      return parser;
   }

   @Test
   void taintAnalysisMarksConstantsAndWhiteListedResultsOnly() throws Exception {
      LogParser parser = parse("GET:6:0xg:::1#0#evil\n"
            + echo(1, "0xc1", "<p>")
            + echo(4, "0xg", "evil")
            + concat("Hi ", "0xg", "evil", "0xcat") + echo(4, "0xcat", "Hi evil")
            + call("mysql_query", "6:0xq1:::1#0#SELECT title FROM news", "7:0xr1:::1#0#mysql result")
            + call("mysql_fetch_array", "7:0xr1:::1#0#mysql result", "6:0xrow1:::1#0#Top")
            + echo(4, "0xrow1", "Top")
            + call("mysql_query", "6:0xq2:::1#0#SELECT pw FROM users", "7:0xr2:::1#0#mysql result")
            + call("mysql_fetch_array", "7:0xr2:::1#0#mysql result", "6:0xrow2:::1#0#Pw")
            + echo(4, "0xrow2", "Pw")
            + call("file_get_contents", "6:0xf1:::1#0#/var/www/static/motd.txt", "6:0xfc1:::1#0#Sun")
            + echo(4, "0xfc1", "Sun")
            + call("file_get_contents", "6:0xf2:::1#0#/etc/passwd", "6:0xfc2:::1#0#root")
            + echo(4, "0xfc2", "root"));
      assertEquals("<p>evilHi evilTopPwSunroot", parser.getOutputStringValue().toString());
      // Traced in order: "<p>" is constant, "evil" comes from GET, "Hi " is constant and is then
      // followed by "evil", "Top" comes from the news query, "Pw" from the users query, "Sun" from
      // the static file and "root" from /etc/passwd. Only the constants and white-listed results
      // are positive.
      assertEquals("111" + "0000" + "1110000" + "111" + "00" + "111" + "0000",
            parser.getOutputTaintValue().toString());
      // Index 3 is the first echoed character of "evil", which keeps the GET operand's address.
      assertEquals("0xg", parser.getOutputAddressValue().get(3));
   }

   @Test
   void whiteListsMatchConfiguredEntriesOnly() {
      DB db = new DB();
      db.fill();
      assertTrue(db.isResultWhiteListed("SELECT title FROM news"));
      // The same table queried for a different column is not white-listed.
      assertFalse(db.isResultWhiteListed("SELECT body FROM news"));
      FileSystem fs = new FileSystem();
      fs.fill();
      // Two files under /var/www/static/ are both accepted, while /etc/passwd is not.
      assertTrue(fs.isResultWhiteListed("/var/www/static/a.txt"));
      assertFalse(fs.isResultWhiteListed("/etc/passwd"));
      // A missing config leaves the file white list empty without throwing, so nothing matches.
      Main.config = dir.resolve("missing.xml").toString();
      FileSystem none = new FileSystem();
      none.fill();
      assertFalse(none.isResultWhiteListed("/var/www/static/a.txt"));
   }

   @Test
   void unknownOperandIsNegative() throws Exception {
      // An operand with no known origin counts as negative: both characters of "ab" get '0'.
      assertEquals("00", parse(echo(4, "0xnowhere", "ab")).getOutputTaintValue().toString());
   }

   @Test
   void subElementTakesTheTaintOfItsRange() throws Exception {
      // "ab" is constant and "cd" user input; trim returns characters 1 to 2 of "abcd".
      LogParser parser = parse("GET:6:0xg:::1#0#cd\n" + concat("ab", "0xg", "cd", "0xs")
            + call("trim", "6:0xs:::1#0#abcd", "6:0xt:1:2:1#0#bc") + echo(4, "0xt", "bc"));
      // The "1:2" fields of the return operand give its range within the argument, so 'b' takes
      // the constant's '1' and 'c' takes the input's '0'.
      assertEquals("10", parser.getOutputTaintValue().toString());
   }

   @Test
   void strTakesOneCharactersTaint() throws Exception {
      // Each STR triple gives a string, an index and the fetched character: 0xb is index 1 of
      // "abcd" and 0xc is index 2, so 'b' is positive and 'c' negative.
      LogParser parser = parse("GET:6:0xg:::1#0#cd\n" + concat("ab", "0xg", "cd", "0xs")
            + "FUNC:ZEND_FETCH_DIM_R:4:1\nSTR:6:0xs:::1#0#abcd\nSTR:1:0xi:::1#0#1\nSTR:6:0xb:::1#0#b\n"
            + "STR:6:0xs:::1#0#abcd\nSTR:1:0xj:::1#0#2\nSTR:6:0xc:::1#0#c\nEND\n"
            + echo(4, "0xb", "b") + echo(4, "0xc", "c"));
      assertEquals("10", parser.getOutputTaintValue().toString());
   }

   @Test
   void summaryRuleCoversCallsWithoutArgumentsAndTheSprintfFormat() throws Exception {
      // phpversion() takes no argument, so its result gets the positive summary.
      LogParser parser = parse("CALL:phpversion:0\nRET:6:0xv:::1#0#8.1\nEND\n" + echo(4, "0xv", "8.1")
            // A user-given "%d" format with a constant argument makes the result negative.
            + "GET:6:0xf:::1#0#%d\n" + echo(1, "0xn", "5")
            + "CALL:sprintf:2\nARG:6:0xf:::1#0#%d\nARG:6:0xn:::1#0#5\nRET:6:0xr:::1#0#5\nEND\n"
            + echo(4, "0xr", "5"));
      assertEquals("8.155", parser.getOutputStringValue().toString());
      // "8.1" and the constant "5" are positive, while sprintf's "5" is negative because its
      // format came from GET.
      assertEquals("111" + "1" + "0", parser.getOutputTaintValue().toString());
   }

   @Test
   void pendingCallIsFinishedWhenItsReturnFollows() throws Exception {
      // The CALL block has no RET; the return that arrives after an unrelated ZEND_NOP block still
      // completes it, so "HI" takes the constant taint of "hi".
      LogParser parser = parse(echo(1, "0xc", "hi")
            + "CALL:strtoupper:1\nARG:6:0xc:::1#0#hi\nEND\n"
            + "FUNC:ZEND_NOP:8:8\nEND\n"
            + "RET:6:0xup:::1#0#HI\nEND\n"
            + echo(4, "0xup", "HI"));
      assertEquals("hiHI", parser.getOutputStringValue().toString());
      assertEquals("1111", parser.getOutputTaintValue().toString());
   }
}
