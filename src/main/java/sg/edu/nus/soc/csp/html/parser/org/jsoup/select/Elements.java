/*
 * Holds search results as a plain ArrayList, so every list operation comes from ArrayList and
 * nothing else is added.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.select;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Element;

/**
 * A list of elements in document order. Search results are a snapshot: removing an element from
 * the document does not change a list already returned.
 */
public class Elements extends ArrayList<Element> {
    private static final long serialVersionUID = 1L;
}
