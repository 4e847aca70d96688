/*
 * Hands a page, its taint string and its address list to the parser and returns the document tree.
 * All three must be of equal length, because the parser cuts every token out of them by the same
 * indices.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.parser.Parser;

/**
 * CSP: Entry point of the taint-aware HTML parser.
 */
public class Jsoup {

    /**
     * Only static methods, so no instances are made.
     */
    private Jsoup() {
    }

    /**
     * Parses a whole page, keeping the taint and the address of every character.
     * @param html the page
     * @param taint one taint character per character of the page ('1' positive, '0' not)
     * @param address one address per character of the page
     * @return the parsed document
     */
    public static Document parse(String html, String taint, ArrayList<String> address) {
        return Parser.parse(html, taint, address);
    }
}
