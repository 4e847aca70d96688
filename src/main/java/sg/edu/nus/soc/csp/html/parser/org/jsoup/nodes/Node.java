/*
 * Base of the tree: a parent link and a mutable child list maintained by Element, plus the
 * serialization shared by every node kind. outerHtml runs a NodeTraversor walk that calls each
 * node's head writer before its children and its tail writer after them. That walk fills an Accum
 * whose html, taint and address grow in step. toString, toTaint and toAddress each serialize anew,
 * so their results line up only while the tree and its settings stay unchanged between the calls.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.parser.ParserUtils;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.NodeTraversor;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.NodeVisitor;

/**
 * The base of all nodes. A node is written out as HTML together with the taint string and the
 * address list of exactly that text, so the three are always of equal length.
 */
public abstract class Node {
    /**
     * Set by Element.appendChild and cleared by remove or Element.html. It is null for a root or a
     * detached node.
     */
    Node parentNode;
    /**
     * Code in this package changes the list directly, while other callers get only the read-only
     * view.
     */
    final List<Node> childNodes = new ArrayList<Node>();

    /**
     * Get the node name, e.g. the lower-case tag name of an element.
     * @return the node name
     */
    public abstract String nodeName();

    /**
     * Get the children of this node.
     * @return a read-only view of the children
     */
    public List<Node> childNodes() {
        return Collections.unmodifiableList(childNodes);
    }

    /**
     * Detach this node from its parent. Does nothing when the node has no parent.
     */
    public void remove() {
        if (parentNode != null) {
            parentNode.childNodes.remove(this);
            parentNode = null;
        }
    }

    /**
     * Get the outer HTML of this node.
     * @return HTML
     */
    @Override
    public String toString() {
        return outerHtml().html.toString();
    }

    /**
     * CSP: Get the taint string of the outer HTML, one character per character of {@link #toString()}.
     * @return the taint string
     */
    public String toTaint() {
        return outerHtml().taint.toString();
    }

    /**
     * CSP: Get the address list of the outer HTML, one entry per character of {@link #toString()}.
     * @return the address list
     */
    public ArrayList<String> toAddress() {
        // The list is built fresh on each call, so changing it does not affect the tree.
        return outerHtml().address;
    }

    /**
     * Writes the start of this node: its start tag or its text.
     */
    abstract void outerHtmlHead(Accum accum, int depth, Document.OutputSettings out);

    /**
     * Writes the end of this node, after its children: its end tag, if any.
     */
    abstract void outerHtmlTail(Accum accum, int depth, Document.OutputSettings out);

    Accum outerHtml() {
        Accum accum = new Accum();
        write(this, accum, outputSettings());
        return accum;
    }

    /**
     * Get the output settings of the document holding this node, or the defaults when the node is
     * not in a document.
     */
    Document.OutputSettings outputSettings() {
        // Climbs to the top of the tree. A detached node or a fragment gets a new default settings
        // object, so pretty print is on for it.
        Node root = this;
        while (root.parentNode != null) {
            root = root.parentNode;
        }
        if (root instanceof Document) {
            return ((Document) root).outputSettings();
        }
        return new Document.OutputSettings();
    }

    /**
     * Tells whether the text at this node must be written as it is: the node is or lies inside a
     * script, style, pre or textarea element.
     */
    static boolean preservesWhitespace(Node node) {
        // Starts at the node itself and climbs through its ancestors. A null argument, such as a
        // root's parent, gives false.
        for (Node n = node; n != null; n = n.parentNode) {
            String name = n.nodeName();
            if (name.equals("script") || name.equals("style") || name.equals("pre") || name.equals("textarea")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared walk for whole-node and children-only output: heads are written in document order and
     * each tail after its subtree.
     */
    static void write(Node root, final Accum accum, final Document.OutputSettings out) {
        new NodeTraversor(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                node.outerHtmlHead(accum, depth, out);
            }

            @Override
            public void tail(Node node, int depth) {
                node.outerHtmlTail(accum, depth, out);
            }
        }).traverse(root);
    }

    /**
     * CSP: The text being written, with its taint string and address list.
     */
    static final class Accum {
        final StringBuilder html = new StringBuilder();
        final StringBuilder taint = new StringBuilder();
        final ArrayList<String> address = new ArrayList<String>();

        /**
         * Adds markup of the serializer's own: positive taint and constant addresses.
         */
        void markup(String text) {
            html.append(text);
            for (int i = 0; i < text.length(); i++) {
                taint.append('1');
            }
            // Each character gets one taint character and one generated address, which keeps the
            // three buffers the same length.
            address.addAll(ParserUtils.generateAddress(text.length()));
        }

        /**
         * Adds text with the taint and addresses it had in the page.
         */
        void page(String text, String textTaint, List<String> textAddress) {
            // The caller must pass a taint string and an address list exactly as long as the text.
            html.append(text);
            taint.append(textTaint);
            address.addAll(textAddress);
        }

        /**
         * Starts a new pretty-print line indented one space per level.
         */
        void indent(int depth) {
            // For example, depth 2 gives "\n  ": three characters, three '1' taint characters and
            // three generated addresses.
            StringBuilder line = new StringBuilder("\n");
            for (int i = 0; i < depth; i++) {
                line.append(' ');
            }
            markup(line.toString());
        }
    }
}
