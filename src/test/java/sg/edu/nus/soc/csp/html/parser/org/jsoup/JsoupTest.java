/*
 * Tests that the taint-aware HTML parser builds the expected tree, and that a node written back
 * keeps its text, taint string and address list aligned character by character. Each page gets its
 * taint from taint() and its addresses from addresses(), so a page character's address parses back
 * to its index and can be compared with the page. The cases cover writing back, raw script and
 * style bodies, void elements, end-tag matching, head creation, edits through attr, removeAttr,
 * remove, append and html, and pretty printing.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Element;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Node;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.parser.ParserUtils;

/**
 * Tests of the taint-aware HTML parser. Page character i has the address "i", so every written
 * character can be traced back to the page.
 */
public class JsoupTest {
    /**
     * assertAligned treats an address equal to this string as markup with no page position, and
     * that markup must be positive.
     */
    private static final String CONSTANT = "*x********";

    /**
     * Taint of a page: '0' on each given part, '1' elsewhere.
     */
    private static String taint(String page, String... negative) {
        // Starts all positive and writes '0' over only the first occurrence of each part; page
        // "<p>Hi" with part "Hi" gives "11100".
        StringBuilder taint = new StringBuilder("1".repeat(page.length()));
        for (String part : negative) {
            int start = page.indexOf(part);
            for (int i = start; i < start + part.length(); i++) {
                taint.setCharAt(i, '0');
            }
        }
        return taint.toString();
    }

    private static ArrayList<String> addresses(int length) {
        ArrayList<String> address = new ArrayList<String>();
        // Address i is the decimal string of i, so Integer.parseInt in assertAligned recovers the
        // page index.
        for (int i = 0; i < length; i++) {
            address.add(String.valueOf(i));
        }
        return address;
    }

    private static Document parse(String page, String taint) {
        Document doc = Jsoup.parse(page, taint, addresses(page.length()));
        // Pretty printing is off so the output keeps the page's own whitespace and can be compared
        // exactly.
        doc.outputSettings().prettyPrint(false);
        return doc;
    }

    /**
     * Checks that the taint and addresses of a node's text match it character for character:
     * markup is positive, and a page character keeps its own taint.
     */
    private static void assertAligned(Node node, String page, String taint) {
        String html = node.toString();
        String written = node.toTaint();
        ArrayList<String> address = node.toAddress();
        assertEquals(html.length(), written.length());
        assertEquals(html.length(), address.size());
        for (int i = 0; i < html.length(); i++) {
            if (address.get(i).equals(CONSTANT)) {
                assertEquals('1', written.charAt(i), "markup at " + i);
            } else {
                int source = Integer.parseInt(address.get(i));
                // Compared without case because names are written in lower case, e.g. the page's
                // "DIV" comes out as "div".
                assertEquals(Character.toLowerCase(page.charAt(source)), Character.toLowerCase(html.charAt(i)), "character at " + i);
                assertEquals(taint.charAt(source), written.charAt(i), "taint at " + i);
            }
        }
    }

    @Test
    public void pageIsWrittenBackWithItsTaint() {
        String page = "<!DOCTYPE html>\n<!-- top -->\n<html>\n<head>\n"
                + "<link rel='stylesheet' href=\"s.css\">\n<script src=\"app.js\" async></script>\n</head>\n<body>\n"
                + "<a href=\"javascript:go(x)\" onclick=\"run(1)\" onclick=\"no\">Go</a>\n"
                + "<img src=pic.png><br>\n<p>Hello\n</body>\n</html>\n";
        String taint = taint(page, "go(x)", "run(1)", "Hello");
        Document doc = parse(page, taint);

        assertEquals("<!DOCTYPE html>\n<!-- top -->\n<html>\n<head>\n"
                + "<link rel=\"stylesheet\" href=\"s.css\">\n<script src=\"app.js\" async=\"\"></script>\n</head>\n<body>\n"
                + "<a href=\"javascript:go(x)\" onclick=\"run(1)\">Go</a>\n"
                + "<img src=\"pic.png\"><br>\n<p>Hello\n</p></body>\n</html>\n", doc.toString());
        assertAligned(doc, page, taint);
        for (Element e : doc.getAllElements()) {
            assertAligned(e, page, taint);
        }
        // Sixteen is "go(x)" 5 plus "run(1)" 6 plus "Hello" 5, so no negative character is lost or
        // repeated on output.
        assertEquals(16, doc.toTaint().chars().filter(c -> c == '0').count());

        // The prefix differs in case from the page's "javascript:", and the lookup still matches.
        Element a = doc.getElementsByAttributeValueStarting("href", "JavaScript:").get(0);
        int start = page.indexOf("run(1)");
        assertEquals("run(1)", a.attr("onclick"));
        assertEquals("000000", a.attrTaint("onclick"));
        // The value's addresses are the six page indices of "run(1)", from start to start + 5.
        assertEquals(addresses(start + 6).subList(start, start + 6), a.attrAddress("onclick"));
    }

    @Test
    public void scriptAndStyleBodiesAreKeptRaw() {
        String page = "<script>if (a<b) x = \"<div></p>\";</SCRIPT><style>/*<i>*/p{}</style><p>t";
        Document doc = parse(page, taint(page, "a<b"));

        Element script = doc.getElementsByTag("script").get(0);
        // The '<' of "a<b" and the tags inside the string literal stay text, and the upper-case
        // "</SCRIPT>" still ends the body.
        assertEquals("if (a<b) x = \"<div></p>\";", script.html());
        assertEquals("<script>if (a<b) x = \"<div></p>\";</script>", script.toString());
        assertEquals(1, script.getAllElements().size());
        assertEquals("/*<i>*/p{}", doc.getElementsByTag("style").get(0).html());
        assertEquals("<p>t</p>", doc.getElementsByTag("p").get(0).toString());
        assertAligned(doc, page, taint(page, "a<b"));
    }

    @Test
    public void voidAndSelfClosedElementsTakeNoChildren() {
        String page = "<br>a<img src=x>b<div/>c<input><br/>d";
        Document doc = parse(page, taint(page));

        // The self-closed div gets an end tag, while br, img and input are written without one,
        // and "<br/>" becomes "<br>".
        assertEquals("<head></head><br>a<img src=\"x\">b<div></div>c<input><br>d",
                doc.getElementsByTag("html").get(0).html());
    }

    @Test
    public void endTagsCloseTheNearestOpenMatchAndStrayOnesAreDropped() {
        String page = "<div><span>a</DIV>b</span></i><p>c";
        String taint = taint(page, "DIV");
        Document doc = parse(page, taint);

        // "</DIV>" also closes the open span, so "b" falls after the div; the later "</span>" and
        // "</i>" match nothing and are dropped.
        assertEquals("<html><head></head><div><span>a</span></div>b<p>c</p></html>", doc.toString());
        // The page closed the div, so its end tag name keeps the page's taint; span and p were
        // left open, so their end tags are markup.
        assertTrue(doc.getElementsByTag("div").get(0).toTaint().endsWith("1111111" + "11" + "000" + "1"));
        assertAligned(doc, page, taint);
    }

    @Test
    public void headIsMadeOnlyWhereThePageLacksOne() {
        String page = "<!DOCTYPE html>\n<p>x";
        Document doc = parse(page, taint(page, page));

        assertEquals("<!DOCTYPE html>\n<html><head></head><p>x</p></html>", doc.toString());
        assertSame(doc.getElementsByTag("head").get(0), doc.head());
        // The added head is all markup: thirteen positive characters for "<head></head>", even
        // though the whole page was marked negative.
        assertEquals("1111111111111", doc.head().toTaint());
        assertAligned(doc, page, taint(page, page));

        // Elements still open before the html start tag are closed there.
        String withHead = "<b>w<html lang=en>\n<!-- c -->\n<HEAD><title>t</title></head><body></body></html>\n";
        Document other = parse(withHead, taint(withHead, "HEAD"));
        assertEquals(1, other.getElementsByTag("head").size());
        assertEquals("<title>t</title>", other.head().html());
        // The expected text is the page with the tag name lowered, the attribute value quoted and
        // the open b closed before the html tag.
        assertEquals(withHead.replace("HEAD", "head").replace("=en", "=\"en\"").replace("w<", "w</b><"),
                other.toString());
        assertAligned(other, withHead, taint(withHead, "HEAD"));
    }

    @Test
    public void directiveEditsKeepTaintAligned() {
        String page = "<p><a id=1 href=\"h\" onclick=\"f()\">x</a><script>s()</script><script> </script></p>";
        Document doc = parse(page, taint(page));
        Element a = doc.getElementsByTag("a").get(0);

        // Name and value each come with their own taint and addresses; "z" has taint "0", the only
        // '0' in the taint asserted below.
        a.attr("id", "11", ParserUtils.generateAddress(2), "z", "0", ParserUtils.generateAddress(1));
        a.attr("title", "11111", ParserUtils.generateAddress(5), "t", "1", ParserUtils.generateAddress(1));
        a.removeAttr("onclick");
        assertEquals("<a id=\"z\" href=\"h\" title=\"t\">x</a>", a.toString());
        // Seven positive characters for "<a id=\"", the '0' of "z", then 26 positive characters
        // for the rest of the tag, its text and its end tag.
        assertEquals("1".repeat(7) + "0" + "1".repeat(26), a.toTaint());

        for (Element script : doc.getElementsByTag("script")) {
            script.remove();
        }
        assertEquals("<p><a id=\"z\" href=\"h\" title=\"t\">x</a></p>", doc.getElementsByTag("p").get(0).toString());

        String fragment = "<script src=\"s.js\"></script>";
        doc.head().append(fragment, "0".repeat(fragment.length()), addresses(fragment.length()));
        assertEquals("<head><script src=\"s.js\"></script></head>", doc.head().toString());
        // Tag names and the attribute name and value keep the fragment's '0', while '<', '/', '>',
        // '=', quotes and spaces are positive markup; e.g. " src=\"s.js\"" reads "100011000011".
        assertEquals("111111" + "1000000" + "100011000011" + "110000001" + "1111111", doc.head().toTaint());
        assertEquals("s.js", doc.head().getElementsByTag("script").get(0).attr("src"));

        // Empty html, empty taint and no addresses leave the element with no children.
        doc.head().html("", "", new ArrayList<String>());
        assertEquals("<head></head>", doc.head().toString());
    }

    @Test
    public void prettyPrintIndentsElementsAndKeepsRawBodies() {
        String page = "<html><head><script> a\n  b </script></head><body>\n  <div><p>t</p>  </div>"
                + "<pre> x\n<b>y</b></pre></body></html>";
        Document doc = parse(page, taint(page));
        doc.outputSettings().prettyPrint(true);

        // Elements get a newline and one space of indent per depth, while the script and pre
        // bodies, including the b inside pre, keep their own whitespace.
        assertEquals("<html>\n <head>\n  <script> a\n  b </script>\n </head>\n <body>\n  <div>\n   <p>t</p>\n  </div>\n"
                + "  <pre> x\n<b>y</b></pre>\n </body>\n</html>", doc.toString());
        assertAligned(doc, page, taint(page));
    }
}
