/*
 * Tokenizes the input once, in the constructor, into index ranges. It then builds a tree by
 * inserting tokens against a stack of open elements whose bottom entry is the root and is never
 * popped. parse wraps the content in html and head through buildDocument, while parseFragment
 * inserts the tokens straight into a temporary container. Every node's text, taint and addresses
 * are cut from the same range of the three inputs, which keeps them aligned.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Element;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Node;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.TextNode;

/**
 * CSP: A small HTML parser that keeps the taint and the address of every character.
 * <p>
 * Nothing is decoded. Text, comments, doctypes ({@code <!...>}, {@code <?...>}) and the bodies
 * of script and style elements become text nodes holding the page's characters. A "&lt;" that
 * does not start a tag, or markup that the page does not finish, is text. Tag names are
 * lowercased; an attribute value is the text between its quotes or the unquoted run; a repeated
 * attribute keeps the first. Void elements and start tags ending in "/&gt;" take no children. An
 * end tag closes the nearest open element of its name and those opened inside it, and is dropped
 * when no such element is open; what is open at the end is closed there.
 * </p>
 * <p>
 * A page gets an html element whose first element child is a head. When the page has an html
 * start tag, everything before that tag stays a child of the document and elements still open
 * there are closed. Otherwise the leading whitespace, comments and doctypes stay children of the document
 * and an html element is made around the rest. A head start tag preceded in the html element by
 * nothing but whitespace and comments is the head; otherwise an empty head is made as the html
 * element's first child, and a later head start tag is an ordinary element. Made elements and
 * the end tags of elements the page left unclosed are markup: positive taint, constant address.
 * </p>
 */
public class Parser {
    private static final int TEXT = 0;
    private static final int COMMENT = 1;
    private static final int START_TAG = 2;
    private static final int END_TAG = 3;

    /** Elements that take no children and are written without an end tag. */
    private static final Set<String> VOID_TAGS = new HashSet<String>(Arrays.asList(
            "area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "param", "source", "track", "wbr"));

    private final String html;
    private final String taint;
    private final ArrayList<String> address;
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * Index 0 is the root; the last entry is the innermost open element and receives new nodes.
     */
    private final List<Element> stack = new ArrayList<Element>();

    /**
     * Tells whether an element takes no children and is written without an end tag.
     * @param tagName the lower-case tag name
     * @return true for a void element
     */
    public static boolean isVoid(String tagName) {
        return VOID_TAGS.contains(tagName);
    }

    private Parser(String html, String taint, ArrayList<String> address) {
        this.html = html;
        this.taint = taint;
        this.address = address;
        // Tokens are ready before parse or parseFragment start inserting.
        tokenize();
    }

    /**
     * Parse a whole page.
     * @param html the page
     * @param taint the taint of each character of the page
     * @param address the address of each character of the page
     * @return the document
     */
    public static Document parse(String html, String taint, ArrayList<String> address) {
        Parser parser = new Parser(html, taint, address);
        Document doc = new Document();
        // With the root on the stack first, insert always has a current element.
        parser.stack.add(doc);
        parser.buildDocument();
        return doc;
    }

    /**
     * Parse a fragment, without making an html or a head element.
     * @param html the fragment
     * @param taint the taint of each character of the fragment
     * @param address the address of each character of the fragment
     * @return the top-level nodes of the fragment, still attached to a temporary parent
     */
    public static List<Node> parseFragment(String html, String taint, ArrayList<String> address) {
        Parser parser = new Parser(html, taint, address);
        Document container = new Document();
        parser.stack.add(container);
        for (Token token : parser.tokens) {
            parser.insert(token);
        }
        return new ArrayList<Node>(container.childNodes());
    }

    private void buildDocument() {
        int htmlIndex = -1;
        // Only the first html start tag is used; any later one is inserted as an ordinary element.
        for (int i = 0; i < tokens.size() && htmlIndex < 0; i++) {
            if (tokens.get(i).type == START_TAG && tokens.get(i).name.equals("html")) {
                htmlIndex = i;
            }
        }

        int i = 0;
        Element htmlElement;
        if (htmlIndex >= 0) {
            for (; i < htmlIndex; i++) {
                // Tokens before the html tag are inserted normally, so they may nest inside
                // elements they open.
                insert(tokens.get(i));
            }
            // Dropping everything above the root closes elements left open before the html tag;
            // their end tags are then written as markup.
            stack.subList(1, stack.size()).clear();
            htmlElement = element(tokens.get(i));
            i++;
        } else {
            // For example, in "<!doctype html>\n<p>x" the doctype and the newline stay in the
            // document, and an html element is made before "<p>".
            for (; i < tokens.size() && isBeforeHead(tokens.get(i)); i++) {
                insert(tokens.get(i));
            }
            htmlElement = madeElement("html");
        }
        stack.get(0).appendChild(htmlElement);
        stack.add(htmlElement);

        int next = i;
        // Looks ahead without consuming, past whitespace and comments, to see whether the html
        // element's content starts with a head.
        while (next < tokens.size() && isBeforeHead(tokens.get(next))) {
            next++;
        }
        // The made head is not pushed onto the stack, so the following content goes into html
        // after it. For example, "<p>x" gives html holding an empty head and then the p.
        if (next == tokens.size() || tokens.get(next).type != START_TAG || !tokens.get(next).name.equals("head")) {
            htmlElement.appendChild(madeElement("head"));
        }

        // A real head start tag is inserted here as the head. An "</html>" end tag pops back to
        // the document, so what follows it lands there.
        for (; i < tokens.size(); i++) {
            insert(tokens.get(i));
        }
    }

    /**
     * Tells whether a token may come before the head: whitespace, a comment or a doctype.
     */
    private boolean isBeforeHead(Token token) {
        // Doctypes and "<?" blocks count as well, because the tokenizer gives them the COMMENT
        // type.
        return token.type == COMMENT || (token.type == TEXT && html.substring(token.start, token.end).trim().isEmpty());
    }

    private void insert(Token token) {
        Element current = stack.get(stack.size() - 1);
        if (token.type == TEXT || token.type == COMMENT) {
            current.appendChild(new TextNode(html.substring(token.start, token.end),
                    taint.substring(token.start, token.end), ParserUtils.subList(address, token.start, token.end)));
        } else if (token.type == START_TAG) {
            Element element = element(token);
            current.appendChild(element);
            // Void and self-closing elements are appended but not pushed, so the content that
            // follows stays with the current element.
            if (!token.selfClosing && !isVoid(token.name)) {
                stack.add(element);
            }
        } else {
            // Searches from the top down and stops above index 0, so the root is never closed. For
            // example, with the stack [doc, html, div, p], "</div>" closes div and p, and p keeps
            // no end-tag taint, so its end tag is written as markup. An unmatched end tag is
            // dropped and leaves no node.
            for (int i = stack.size() - 1; i > 0; i--) {
                Element open = stack.get(i);
                if (open.nodeName().equals(token.name)) {
                    // Only the name's range is recorded, not "</" or ">", since the serializer
                    // writes those as markup.
                    open.endTag(taint.substring(token.nameStart, token.nameEnd),
                            ParserUtils.subList(address, token.nameStart, token.nameEnd));
                    stack.subList(i, stack.size()).clear();
                    break;
                }
            }
        }
    }

    private Element element(Token token) {
        Element element = new Element(token.name, taint.substring(token.nameStart, token.nameEnd),
                ParserUtils.subList(address, token.nameStart, token.nameEnd));
        // Keys keep their page case. A key without "=" has an empty value range, giving the value
        // "".
        for (int[] range : token.attributes) {
            element.attr(html.substring(range[0], range[1]), taint.substring(range[0], range[1]),
                    ParserUtils.subList(address, range[0], range[1]), html.substring(range[2], range[3]),
                    taint.substring(range[2], range[3]), ParserUtils.subList(address, range[2], range[3]));
        }
        return element;
    }

    private static Element madeElement(String name) {
        // One '1' and one generated address per character, as for the serializer's own markup.
        return new Element(name, "1".repeat(name.length()), ParserUtils.generateAddress(name.length()));
    }

    /**
     * Splits the input into text, comment, start tag and end tag tokens. After a script or style
     * start tag, everything up to its end tag (in any case) is one text token.
     */
    private void tokenize() {
        int len = html.length();
        int textStart = 0;
        int i = 0;
        while (i < len) {
            Token token = null;
            // A '<' as the last character never starts a token.
            if (html.charAt(i) == '<' && i + 1 < len) {
                char next = html.charAt(i + 1);
                if (isLetter(next)) {
                    token = readStartTag(i);
                } else if (next == '/' && i + 2 < len && isLetter(html.charAt(i + 2))) {
                    token = readEndTag(i);
                } else if (next == '!' || next == '?') {
                    token = readComment(i);
                }
            }
            // An unrecognized or unfinished tag leaves the '<' in the pending text, and scanning
            // resumes at the next character. For example, "a<b" becomes a single text token.
            if (token == null) {
                i++;
                continue;
            }
            // Flushes the text between the previous token and this one.
            addText(textStart, i);
            tokens.add(token);
            i = token.end;
            if (token.type == START_TAG && !token.selfClosing
                    && (token.name.equals("script") || token.name.equals("style"))) {
                // The end tag is searched case-insensitively. If it is missing, the body runs to
                // the end of the input; otherwise the end tag is read normally on the next pass.
                int close = indexOfIgnoreCase("</" + token.name, i);
                int bodyEnd = close < 0 ? len : close;
                addText(i, bodyEnd);
                i = bodyEnd;
            }
            textStart = i;
        }
        addText(textStart, len);
    }

    private void addText(int start, int end) {
        if (start < end) {
            tokens.add(new Token(TEXT, start, end));
        }
    }

    private Token readComment(int start) {
        int end;
        // The search starts after "<!--", so "<!-->" cannot close itself, while "<!---->" ends at
        // index 7.
        if (html.startsWith("<!--", start)) {
            end = html.indexOf("-->", start + 4);
            end = end < 0 ? -1 : end + 3;
        } else {
            // Other "<!" and "<?" blocks end at the first '>'.
            end = html.indexOf('>', start + 2);
            end = end < 0 ? -1 : end + 1;
        }
        return end < 0 ? null : new Token(COMMENT, start, end);
    }

    private Token readEndTag(int start) {
        int p = start + 2;
        int nameEnd = skipName(p);
        // Anything between the name and '>' is ignored, so "</div foo>" still closes a div.
        int close = html.indexOf('>', nameEnd);
        if (close < 0) {
            return null;
        }
        Token token = new Token(END_TAG, start, close + 1);
        token.setName(p, nameEnd, lower(p, nameEnd));
        return token;
    }

    private Token readStartTag(int start) {
        int len = html.length();
        int p = start + 1;
        int nameEnd = skipName(p);
        // end stays -1 until the closing '>' is found.
        Token token = new Token(START_TAG, start, -1);
        token.setName(p, nameEnd, lower(p, nameEnd));
        p = nameEnd;

        Set<String> keys = new HashSet<String>();
        boolean slash = false;
        while (p < len) {
            char c = html.charAt(p);
            if (c == '>') {
                token.selfClosing = slash;
                token.end = p + 1;
                return token;
            }
            // slash survives only when '/' directly precedes '>', so "<br/>" is self-closing but
            // "<br/ >" is not.
            slash = c == '/';
            if (slash || isSpace(c)) {
                p++;
                continue;
            }

            int keyStart = p;
            // The do-while consumes at least one character even when the key starts with '=', so
            // the loop always advances.
            do {
                p++;
            } while (p < len && !isSpace(html.charAt(p)) && "/>=".indexOf(html.charAt(p)) < 0);
            int keyEnd = p;
            p = skipSpace(p);
            int valueStart = p;
            int valueEnd = p;
            if (p < len && html.charAt(p) == '=') {
                p = skipSpace(p + 1);
                // An "=" with nothing after it makes the whole tag fail and become text.
                if (p >= len) {
                    return null;
                }
                char quote = html.charAt(p);
                if (quote == '"' || quote == '\'') {
                    valueStart = p + 1;
                    valueEnd = html.indexOf(quote, valueStart);
                    // An unclosed quote makes the whole tag text.
                    if (valueEnd < 0) {
                        return null;
                    }
                    p = valueEnd + 1;
                } else {
                    valueStart = p;
                    // An unquoted value stops only at whitespace or '>', so "<a href=x/>" gives
                    // the value "x/" and is not self-closing.
                    while (p < len && !isSpace(html.charAt(p)) && html.charAt(p) != '>') {
                        p++;
                    }
                    valueEnd = p;
                }
            }
            // Keys are compared in lowercase and the first occurrence is kept, so "<a ID=1 id=2>"
            // keeps ID=1.
            if (keys.add(html.substring(keyStart, keyEnd).toLowerCase())) {
                token.attributes.add(new int[] {keyStart, keyEnd, valueStart, valueEnd});
            }
        }
        // The input ended before '>', so this is not a tag.
        return null;
    }

    private int skipName(int p) {
        // Stopping at '/' gives "<br/>" the name "br".
        while (p < html.length() && !isSpace(html.charAt(p)) && html.charAt(p) != '/' && html.charAt(p) != '>') {
            p++;
        }
        return p;
    }

    private int skipSpace(int p) {
        while (p < html.length() && isSpace(html.charAt(p))) {
            p++;
        }
        return p;
    }

    private int indexOfIgnoreCase(String needle, int from) {
        for (int i = from; i + needle.length() <= html.length(); i++) {
            if (html.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lowercases a range character by character, so the name keeps one taint character and one
     * address per character.
     */
    private String lower(int start, int end) {
        StringBuilder name = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            name.append(Character.toLowerCase(html.charAt(i)));
        }
        return name.toString();
    }

    /**
     * ASCII letters only, so "<1" or "< p" stays text.
     */
    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * A piece of the input: its range, and for tags the name's range and the attributes.
     */
    private static final class Token {
        final int type;
        final int start;
        /**
         * Not final: a start tag's end is known only after its attributes are scanned.
         */
        int end;
        /**
         * The name fields are set only for start and end tags.
         */
        String name;
        int nameStart;
        int nameEnd;
        boolean selfClosing;
        // Key start, key end, value start and value end of each attribute, the first of each key.
        final List<int[]> attributes = new ArrayList<int[]>();

        Token(int type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }

        void setName(int nameStart, int nameEnd, String name) {
            this.nameStart = nameStart;
            this.nameEnd = nameEnd;
            this.name = name;
        }
    }
}
