/*
 * Tests how the style directive edits a parsed page and what style-src text it produces. Each test
 * marks user input in the page with brackets, parses it, and applies the directive with a fault
 * locator over an empty log and a FreeMarker configuration. It then checks the page and the
 * directive's string form. Before each test, Main's folder and request path point into a temporary
 * folder, where one test writes its style.xml.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import freemarker.template.Configuration;
import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.Jsoup;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.util.StringUtils;
import sg.edu.nus.soc.csp.log.parser.LogOpcode;
import sg.edu.nus.soc.csp.main.Main;

class StyleDirectiveTest {

   @TempDir
   Path dir;

   @BeforeEach
   void folders() {
      Main.tmpFolder = dir.toString();
      Main.requestPath = dir.resolve("page.php").toString();
   }

   /** Parses a page whose characters between the markers '[' and ']' are user input. */
   static Document parse(String marked) {
      StringBuilder html = new StringBuilder();
      StringBuilder taint = new StringBuilder();
      // Taint starts positive; '[' switches it to '0' and ']' back to '1', and the brackets stay
      // out of both strings, so "a[b]c" gives page "abc" and taint "101".
      char mark = '1';
      for (char c : marked.toCharArray()) {
         if (c == '[' || c == ']') {
            mark = c == '[' ? '0' : '1';
         } else {
            html.append(c);
            taint.append(mark);
         }
      }
      Document doc = Jsoup.parse(html.toString(), taint.toString(),
            StringUtils.getConstantAddress(html.toString()));
      doc.outputSettings().prettyPrint(false);
      return doc;
   }

   static StyleDirective apply(boolean unsafeInline, Document doc) {
      StyleDirective directive = new StyleDirective(unsafeInline, false,
            new FaultLocator(new ArrayList<LogOpcode>()));
      directive.applyDirective(doc, new Configuration(Configuration.VERSION_2_3_20));
      return directive;
   }

   @Test
   void taintedAndBlankStylesAreRemoved() {
      Document doc = parse("<html><head><style>[p{}]</style><style> </style>"
            + "<link rel=\"stylesheet\" href=\"[http://evil.example/x.css]\"></head>"
            + "<body><p style=\"[color:red]\">a</p><p style=\" \">b</p></body></html>");
      StyleDirective directive = apply(false, doc);
      // Tainted or blank style bodies, the tainted stylesheet link and tainted or blank style
      // attributes are all removed, leaving no style source, hence 'none'.
      assertEquals("<html><head></head><body><p>a</p><p>b</p></body></html>", doc.toString());
      assertEquals("style-src 'none'", directive.toString());
   }

   @Test
   void localLinkMatchingStyleXmlAllowsSelfImages() throws Exception {
      // Only a link under the listed "/theme/" prefix sets isSelfImage; "/css/a.css" does not.
      Files.writeString(dir.resolve("style.xml"), "/theme/\n");
      StyleDirective other = apply(false, parse("<link rel=\"stylesheet\" href=\"/css/a.css\">"));
      assertFalse(other.isSelfImage());
      StyleDirective theme = apply(false, parse("<link rel=\"stylesheet\" href=\"/theme/a.css\">"
            + "<link rel=\"stylesheet\" href=\"http://cdn.example.net/b.css?v=1\">"
            + "<link rel=\"icon\" href=\"http://icons.example.net/i.png\">"));
      assertTrue(theme.isSelfImage());
      assertEquals("style-src 'self' http://webapp.example http://cdn.example.net", theme.toString());
   }

   @Test
   void unsafeInlineKeepsInlineStyles() {
      Document doc = parse("<html><head><style>p{}</style></head>"
            + "<body><p style=\"color:red\">a</p></body></html>");
      // With unsafeInline set, the inline styles stay and the page is unchanged.
      assertEquals("style-src 'unsafe-inline'", apply(true, doc).toString());
      assertEquals("<html><head><style>p{}</style></head><body><p style=\"color:red\">a</p></body></html>",
            doc.toString());
   }
}
