/*
 * Root of a parsed tree that owns the output settings for every node below it; nodes find those
 * settings by climbing to this root. Its outer HTML is only its children, so it adds no
 * characters, taint or addresses of its own.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes;

import java.util.ArrayList;

/**
 * The root of a parsed page. Its children are what the page has before its html element (e.g. a
 * doctype or a comment), the html element, and what follows the html element's end tag. The
 * document itself writes no markup and is not returned by the element searches.
 */
public class Document extends Element {
    /**
     * One object per document, so changing it changes how every node of this tree is written.
     */
    private final OutputSettings outputSettings = new OutputSettings();

    /**
     * Create an empty document.
     */
    public Document() {
        // Empty taint and address list, because the document's name is never written.
        super("#document", "", new ArrayList<String>());
    }

    /**
     * Get the head element: the first head child of the html element.
     * @return the head element, or null when the document holds none
     */
    public Element head() {
        // Looks only at html elements that are direct children of the document, so a head nested
        // anywhere else is not found.
        for (Node node : childNodes) {
            if (node.nodeName().equals("html")) {
                for (Node child : node.childNodes) {
                    if (child.nodeName().equals("head")) {
                        // Text nodes report "#text", so only an Element can be named "head" and
                        // the cast holds.
                        return (Element) child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the output settings of this document.
     * @return the output settings
     */
    public OutputSettings outputSettings() {
        return outputSettings;
    }

    /**
     * The document is written as its children.
     */
    @Override
    Accum outerHtml() {
        // Bypassing Element's head and tail writers keeps a "<#document>" tag out of the output.
        return innerHtml();
    }

    /**
     * How a document is written out.
     */
    public static class OutputSettings {
        private boolean prettyPrint = true;

        /**
         * Tells whether pretty print is on (the default).
         * @return true when pretty print is on
         */
        public boolean prettyPrint() {
            return prettyPrint;
        }

        /**
         * Turn pretty print on or off.
         * @param pretty the new setting
         * @return these settings
         */
        public OutputSettings prettyPrint(boolean pretty) {
            this.prettyPrint = pretty;
            return this;
        }
    }
}
