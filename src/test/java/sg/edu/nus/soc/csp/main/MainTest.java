/*
 * Runs Main end to end on a request path and a log file in a temporary folder, then reads back the
 * files it writes beside the request. With two arguments it writes the transformed page, its
 * policy, a report, statistics, and the scripts and styles moved out of the page. A third
 * argument, "css" or "js", makes it write only that text. Statistics from each run go to one stat
 * file in order, so a test that runs twice sees both blocks.
 */
package sg.edu.nus.soc.csp.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sg.edu.nus.soc.csp.log.parser.LogParserTest.echo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

   @TempDir
   Path dir;

   @BeforeEach
   void folders() {
      Main.tmpFolder = dir.toString();
      Main.statsLog = dir.resolve("stat").toString();
      // These are relative paths into the project's resources, so the tests must run from the
      // project root.
      Main.templateFolder = "src/main/resources/ftl";
      Main.config = "src/main/resources/config.xml";
   }

   String run(String kind, String log) throws Exception {
      Path file = dir.resolve("index.log");
      Files.writeString(file, log);
      String request = dir.resolve("index.php").toString();
      Main.main(kind == null ? new String[] {request, file.toString()}
            : new String[] {request, file.toString(), kind});
      // The output file is index.html when no kind is given, otherwise index.css or index.js.
      return read(kind == null ? "index.html" : "index." + kind);
   }

   String read(String name) throws Exception {
      return Files.readString(dir.resolve(name));
   }

   @Test
   void mainTransformsThePageAndWritesPolicyReportAndStatistics() throws Exception {
      String page = run(null, "GET:6:0xg:::1#0#<script>steal()</script>\n"
            + echo(1, "0xc1", "<html><head><script>var a = 1;</script></head><body>"
                  + "<b onclick=\"go(a)\">x</b><img src=\"http://img.example.org/a.png\">"
                  + "<video src=\"/v.mp4\"></video><p>")
            + echo(4, "0xg", "<script>steal()</script>")
            + echo(1, "0xc2", "</p></body></html>"));
      // The echoed GET script is removed, and the onclick attribute is moved out of the page.
      assertFalse(page.contains("steal"));
      assertFalse(page.contains("onclick"));
      assertTrue(page.contains("<script src=\"/tmp/index_0.js\"></script>"));
      // The inline script body goes to index_0.js, which the page loads through a script tag under
      // /tmp, and the moved handlers go to index_1.js.
      assertEquals("var a = 1;", read("index_0.js"));
      assertTrue(read("index_1.js").contains("addEventListener(\"click\", function0)"));
      String policy = read("index.csp");
      assertTrue(policy.startsWith("Content-Security-Policy: default-src 'none'; script-src 'self'"));
      assertTrue(policy.contains("img-src http://img.example.org"));
      // The report names the log block that wrote the inline script, here the constant echo.
      assertTrue(read("index.report").contains("ScriptInline:FUNC:ZEND_ECHO:1:8"));
      String stat = read("stat");
      assertTrue(stat.startsWith("StartHtml\nTaintAnalysisTime:"));
      assertTrue(stat.contains("\nMediaNumCsp:1\n"));
      assertTrue(stat.contains("\nFaultReported:"));
      assertTrue(stat.endsWith("EndHtml\n"));
   }

   @Test
   void cssAndJsRunsWriteTheTextAndTheirStatistics() throws Exception {
      // Whitespace around the echoed css is trimmed in the written text.
      assertEquals("p { color: red; }", run("css", echo(1, "0xc", " p { color: red; } ")));
      // The js text is written even though it came from GET, and its statistics record
      // PositiveJs:0.
      assertEquals("alert(1);", run("js", "GET:6:0xg:::1#0#alert(1);\n" + echo(4, "0xg", "alert(1);")));
      String stat = read("stat");
      assertTrue(stat.startsWith("StartCss\nTaintAnalysisTime:"));
      // The css block ends before the js block starts, so statistics are appended rather than
      // overwritten.
      assertTrue(stat.contains("PositiveCss:1\nEndCss\nStartJs\n"));
      assertTrue(stat.endsWith("PositiveJs:0\nEndJs\n"));
   }

   @Test
   void tooFewArgumentsOnlyPrintUsage() {
      Main.main(new String[] {dir.resolve("index.php").toString()});
      // With one argument, Main writes no page and does not throw.
      assertFalse(Files.exists(dir.resolve("index.html")));
   }

   @Test
   void transformMovesInlineCodeAndStylesOut() throws Exception {
      String page = run(null, "GET:6:0xg:::1#0#color:red\n"
            + echo(1, "0xc1", "<html><head><style>p { color: blue; }</style>"
                  + "<link rel=\"stylesheet\" href=\"/css/site.css\">"
                  + "<link rel=\"stylesheet\" href=\"http://cdn.example.net/lib.css\">"
                  + "<script>var n = 1;</script></head><body>"
                  + "<button onclick=\"show(n)\">s</button><a href=\"javascript:go()\">g</a>"
                  + "<div style=\"margin: 0\">d</div><p style=\"")
            + echo(4, "0xg", "color:red")
            + echo(1, "0xc2", "\">t</p></body></html>"));
      assertFalse(page.contains("style=") || page.contains("<style") || page.contains("onclick"));
      assertFalse(page.contains("javascript:") || page.contains("color:red"));
      // The onclick is replaced by an id and an attribute0 holding the handler's argument n, which
      // becomes function0's parameter.
      assertTrue(page.contains("<button id=\"scriptid0\" attribute0=\"n\">"));
      // A javascript: href becomes "#", and its code becomes the click handler function1.
      assertTrue(page.contains("<a href=\"#\" id=\"scriptid1\">"));
      assertTrue(page.contains("<div id=\"styleid0\">"));
      // The style element goes to index_style_0.css, style attributes are set from
      // index_style_1.js, and the tainted "color:red" attribute is dropped.
      assertTrue(page.contains("<link rel=\"stylesheet\" href=\"/tmp/index_style_0.css\">"));
      assertTrue(page.contains("<script src=\"/tmp/index_style_1.js\"></script>"));
      assertEquals("var n = 1;", read("index_0.js"));
      String onload = read("index_1.js");
      assertTrue(onload.startsWith("function function0(n) {\nshow(n)\n}\nfunction function1() {\ngo()\n}\n"));
      assertTrue(onload.contains("getElementById(\"scriptid0\").addEventListener(\"click\", function0);"));
      assertTrue(onload.contains("getElementById(\"scriptid1\").addEventListener(\"click\", function1);"));
      assertEquals("p { color: blue; }", read("index_style_0.css"));
      assertEquals("document.addEventListener('DOMContentLoaded', function () {\n"
            + "document.getElementById(\"styleid0\").style.cssText = \"margin: 0\";\n});",
            read("index_style_1.js"));
      String policy = read("index.csp");
      assertTrue(policy.contains("; script-src 'self' "));
      assertTrue(policy.contains("; style-src 'self' http://webapp.example http://cdn.example.net;"));
   }
}
