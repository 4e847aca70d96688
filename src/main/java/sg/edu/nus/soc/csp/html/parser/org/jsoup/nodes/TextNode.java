/*
 * Leaf node that writes its stored page text with the taint and addresses cut from the same range,
 * and writes nothing after it because it has no end tag. Under pretty print, whitespace-only runs
 * outside script, style, pre and textarea are dropped, since Element adds its own line breaks and
 * indentation.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes;

import java.util.ArrayList;

/**
 * A run of text kept verbatim: page text, a comment, a doctype, or the body of a script or style
 * element. Nothing in it is decoded or escaped.
 */
public class TextNode extends Node {
    private final String text;
    private final String taint;
    private final ArrayList<String> address;

    /**
     * Create a text node.
     * @param text the text as it is in the page
     * @param taint the taint of each character of the text
     * @param address the address of each character of the text
     */
    public TextNode(String text, String taint, ArrayList<String> address) {
        this.text = text;
        this.taint = taint;
        this.address = address;
    }

    @Override
    public String nodeName() {
        return "#text";
    }

    /**
     * Writes the text as it is; with pretty print on, whitespace-only text is left out unless it
     * lies inside a script, style, pre or textarea element.
     */
    @Override
    void outerHtmlHead(Accum accum, int depth, Document.OutputSettings out) {
        // trim removes every character up to a space, so "\n  " between two tags is dropped while
        // the same run inside a pre is kept. The parent chain is tested because a text node's own
        // name never matches.
        if (out.prettyPrint() && text.trim().isEmpty() && !preservesWhitespace(parentNode)) {
            return;
        }
        accum.page(text, taint, address);
    }

    @Override
    void outerHtmlTail(Accum accum, int depth, Document.OutputSettings out) {
    }
}
