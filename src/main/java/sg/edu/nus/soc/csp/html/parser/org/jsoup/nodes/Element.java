/*
 * Element node holding its lowercase tag name with that name's page taint and addresses, its
 * ordered attributes and its children. The parser creates elements, sets their attributes and
 * records their end tags, and appendChild keeps parent links consistent. Serialization goes
 * through Node.write, which calls outerHtmlHead before the children and outerHtmlTail after them,
 * filling three parallel buffers. Pretty-print choices come from the containing document's
 * settings. The search methods walk this subtree with NodeTraversor and test each element against
 * a predicate.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes;

import java.util.ArrayList;
import java.util.function.Predicate;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.parser.Parser;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.Elements;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.NodeTraversor;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.NodeVisitor;

/**
 * An HTML element: a lower-case tag name with its taint and addresses, its attributes in page
 * order, and its children.
 */
public class Element extends Node {
    private final String tagName;
    /**
     * tagTaint and tagAddress carry one entry per character of tagName, since they are written
     * beside it.
     */
    private final String tagTaint;
    private final ArrayList<String> tagAddress;
    private final ArrayList<Attribute> attributes = new ArrayList<Attribute>();

    // Taint and addresses of the name in the page's end tag; null when the page left the element
    // unclosed, and the end tag is then written as markup.
    private String endTagTaint;
    /**
     * The end-tag name range recorded by endTag. It matches tagName in length because the parser
     * lowercases both names character by character.
     */
    private ArrayList<String> endTagAddress;

    /**
     * Create an element.
     * @param tagName the lower-case tag name
     * @param tagTaint the taint of each character of the tag name
     * @param tagAddress the address of each character of the tag name
     */
    public Element(String tagName, String tagTaint, ArrayList<String> tagAddress) {
        this.tagName = tagName;
        this.tagTaint = tagTaint;
        this.tagAddress = tagAddress;
    }

    /**
     * Get the lower-case tag name.
     * @return the tag name
     */
    @Override
    public String nodeName() {
        return tagName;
    }

    /**
     * Records the taint and addresses of the tag name in the end tag that closed this element in
     * the page. Used by the parser.
     * @param taint the taint of the end tag's name
     * @param address the addresses of the end tag's name
     */
    public void endTag(String taint, ArrayList<String> address) {
        this.endTagTaint = taint;
        this.endTagAddress = address;
    }

    /**
     * Add a node as the last child, detaching it from its former parent.
     * @param child the node to add
     * @return this element
     */
    public Element appendChild(Node child) {
        // Detaching first keeps the node in only one child list. A node that is already a child of
        // this element is moved to the end.
        child.remove();
        child.parentNode = this;
        childNodes.add(child);
        return this;
    }

    /**
     * Get an attribute's value.
     * @param key the attribute key
     * @return the value, or "" when the element has no such attribute
     */
    public String attr(String key) {
        Attribute attribute = attribute(key);
        return attribute == null ? "" : attribute.getValue();
    }

    /**
     * CSP: Get the taint of an attribute's value.
     * @param key the attribute key
     * @return the taint of the value, or "" when the element has no such attribute
     */
    public String attrTaint(String key) {
        Attribute attribute = attribute(key);
        return attribute == null ? "" : attribute.getValueTaint();
    }

    /**
     * CSP: Get the addresses of an attribute's value.
     * @param key the attribute key
     * @return the addresses of the value, or an empty list when the element has no such attribute
     */
    public ArrayList<String> attrAddress(String key) {
        Attribute attribute = attribute(key);
        // A new empty list is returned for a missing key, so the caller gets no shared list.
        return attribute == null ? new ArrayList<String>() : attribute.getValueAddress();
    }

    /**
     * CSP: Set an attribute with its taint and addresses. An attribute of the same key is replaced
     * in its place; otherwise the attribute is added last.
     * @return this element
     */
    public Element attr(String key, String keyTaint, ArrayList<String> keyAddress,
            String value, String valueTaint, ArrayList<String> valueAddress) {
        Attribute attribute = new Attribute(key, keyTaint, keyAddress, value, valueTaint, valueAddress);
        // Looks up the key as the new Attribute reports it. Replacing at the same index keeps the
        // page order of the attributes.
        int index = indexOfAttr(attribute.getKey());
        if (index < 0) {
            attributes.add(attribute);
        } else {
            attributes.set(index, attribute);
        }
        return this;
    }

    /**
     * Remove an attribute. Does nothing when the element has no such attribute.
     * @param key the attribute key
     * @return this element
     */
    public Element removeAttr(String key) {
        int index = indexOfAttr(key);
        if (index >= 0) {
            attributes.remove(index);
        }
        return this;
    }

    /**
     * Get the inner HTML of this element.
     * @return HTML
     */
    public String html() {
        return innerHtml().html.toString();
    }

    /**
     * CSP: Replace the children of this element with a parsed fragment.
     * @param html the fragment
     * @param taint the taint of each character of the fragment
     * @param address the address of each character of the fragment
     * @return this element
     */
    public Element html(String html, String taint, ArrayList<String> address) {
        // Children are unlinked before the list is cleared, so none of them still reports this
        // element as its parent.
        for (Node child : childNodes) {
            child.parentNode = null;
        }
        childNodes.clear();
        return append(html, taint, address);
    }

    /**
     * CSP: Add the nodes of a parsed fragment as the last children of this element.
     * @param html the fragment
     * @param taint the taint of each character of the fragment
     * @param address the address of each character of the fragment
     * @return this element
     */
    public Element append(String html, String taint, ArrayList<String> address) {
        // parseFragment returns a copy of the temporary container's child list. appendChild can
        // therefore remove each node from that container without disturbing this loop.
        for (Node node : Parser.parseFragment(html, taint, address)) {
            appendChild(node);
        }
        return this;
    }

    /**
     * Find the elements with a tag name, this element included.
     * @param tagName the tag name
     * @return the matching elements in document order
     */
    public Elements getElementsByTag(String tagName) {
        // Tag names are stored in lowercase, so the query is normalized the same way; for example
        // " DIV " matches div.
        final String name = tagName.trim().toLowerCase();
        return collect(e -> e.tagName.equals(name));
    }

    /**
     * Find the elements having an attribute, this element included.
     * @param key the attribute key
     * @return the matching elements in document order
     */
    public Elements getElementsByAttribute(String key) {
        return collect(e -> e.indexOfAttr(key) >= 0);
    }

    /**
     * Find the elements whose attribute value starts with a prefix, ignoring case, this element
     * included.
     * @param key the attribute key
     * @param prefix the prefix of the value
     * @return the matching elements in document order
     */
    public Elements getElementsByAttributeValueStarting(String key, String prefix) {
        final String lowerPrefix = prefix.toLowerCase();
        // The presence test matters because attr returns "" for a missing key. With prefix "",
        // every element would otherwise match.
        return collect(e -> e.indexOfAttr(key) >= 0 && e.attr(key).toLowerCase().startsWith(lowerPrefix));
    }

    /**
     * Find this element and all elements below it.
     * @return the elements in document order
     */
    public Elements getAllElements() {
        return collect(e -> true);
    }

    /**
     * Writes the start tag: the name with its page taint, each attribute through Attribute's own
     * writers, and markup around them. With pretty print on, the tag starts a new indented line
     * unless it is the first thing written or lies inside a script, style, pre or textarea.
     */
    @Override
    void outerHtmlHead(Accum accum, int depth, Document.OutputSettings out) {
        // The length test keeps a newline from being written before the very first output. The
        // parent chain is tested rather than this element, so a pre start tag is still indented
        // while tags inside it are not.
        if (out.prettyPrint() && accum.html.length() > 0 && !preservesWhitespace(parentNode)) {
            accum.indent(depth);
        }
        accum.markup("<");
        accum.page(tagName, tagTaint, tagAddress);
        for (Attribute attribute : attributes) {
            accum.markup(" ");
            // Each attribute writes its html, taint and addresses in three separate calls. The
            // three must add the same number of entries, or every later character is paired with
            // the wrong taint and address.
            attribute.html(accum.html, out);
            attribute.htmlTaint(accum.taint, out);
            attribute.htmlAddress(accum.address, out);
        }
        accum.markup(">");
    }

    /**
     * Writes the end tag, none for a void element. With pretty print on, the end tag of an element
     * holding elements goes on its own line.
     */
    @Override
    void outerHtmlTail(Accum accum, int depth, Document.OutputSettings out) {
        // Void elements are written without an end tag, matching the parser, which never gives
        // them children.
        if (Parser.isVoid(tagName)) {
            return;
        }
        // Only element children push the end tag onto its own line, so "<p>hi</p>" stays on one
        // line. This element itself is included in the whitespace check, so a pre's end tag is
        // never indented.
        if (out.prettyPrint() && hasElementChild() && !preservesWhitespace(this)) {
            accum.indent(depth);
        }
        accum.markup("</");
        // No end tag was recorded from the page, so the name is written as markup with positive
        // taint.
        if (endTagTaint == null) {
            accum.markup(tagName);
        } else {
            // The lowercase tagName is paired with the taint and addresses of the page's end-tag
            // name; both lowercase to the same name, so their lengths agree.
            accum.page(tagName, endTagTaint, endTagAddress);
        }
        accum.markup(">");
    }

    /**
     * Writes only the children, not this element's own tags, using the settings of the containing
     * document, or the defaults when detached.
     */
    Accum innerHtml() {
        Accum accum = new Accum();
        Document.OutputSettings out = outputSettings();
        for (Node child : childNodes) {
            write(child, accum, out);
        }
        return accum;
    }

    /**
     * Text children do not count, so an element holding only text keeps its end tag on the same
     * line.
     */
    private boolean hasElementChild() {
        for (Node child : childNodes) {
            if (child instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private Attribute attribute(String key) {
        int index = indexOfAttr(key);
        return index < 0 ? null : attributes.get(index);
    }

    /**
     * Trims and lowercases the lookup key, then compares it exactly with each stored key. The
     * first match wins, and -1 means none.
     */
    private int indexOfAttr(String key) {
        String normalKey = key.trim().toLowerCase();
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getKey().equals(normalKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects the matching elements of this subtree into a snapshot list. The document node is
     * not an HTML element and is never collected.
     */
    private Elements collect(final Predicate<Element> test) {
        final Elements found = new Elements();
        new NodeTraversor(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                // Document extends Element, so it is excluded explicitly.
                if (node instanceof Element && !(node instanceof Document) && test.test((Element) node)) {
                    found.add((Element) node);
                }
            }

            @Override
            public void tail(Node node, int depth) {
            }
        }).traverse(this);
        return found;
    }
}
