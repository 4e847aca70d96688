/*
 * Rewrites a parsed page so its styles fit a Content Security Policy, and builds the matching
 * style-src directive. applyDirective handles stylesheet links first, then style elements, then
 * style attributes. Negatively tainted items are removed, style element bodies are queued as .css
 * files that links in the head replace, and attribute values become script lines keyed by element
 * id and loaded through one .js file. Remote link sources collect in srcList, and local or moved
 * styles set self; toString turns these into the directive. create must run after applyDirective,
 * because it writes the queued files and the script whose path applyDirective fixes.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Element;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.Elements;
import sg.edu.nus.soc.csp.html.transformer.ftl.TemplateToCode;
import sg.edu.nus.soc.csp.html.util.StringUtils;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.main.Main;

/**
 * Style directive that moves style elements into external style
 * files and style attributes into a script file, and builds the
 * style-src policy.
 */
public class StyleDirective extends Directive {
    /**
     * Flag to indicate inline styles are permitted; default: false.
     */
    private boolean unsafeInline;

    /**
     * Flag to indicate eval is permitted; default: false.
     */
    private boolean unsafeEval;

    /**
     * Boolean value indicating if self is included in the style
     * directive.
     */
    private boolean self;

    /**
     * Boolean value indicating if a local style sheet matches an
     * entry of style.xml.
     */
    private boolean selfImage;

    /**
     * Name string for styles to be used in file names.
     */
    private String styleString;

    /**
     * Index for file names, shared by the .css files and the .js
     * file.
     */
    private int styleIndex;

    /**
     * Name string for style ids to be used in counting style ids.
     */
    private final String STYLEID_STRING = "styleid";

    /**
     * Index for style id counting.
     */
    private int styleidIndex;

    /**
     * List of style sources.
     */
    private ArrayList<String> srcList;

    /**
     * ArrayList of entries obtained from style.xml.
     *
     * A local style sheet whose url contains one of these entries
     * sets selfImage.
     */
    private ArrayList<String> xmlList;

    /**
     * List of style files to create.
     */
    private ArrayList<Script> styleList;

    /**
     * File path for the file setting the kept style attributes.
     */
    private String onloadFileName;

    /**
     * List of code lines setting the kept style attributes.
     */
    private ArrayList<String> attributeCodeList;

    /**
     * Counters for statistics.
     */
    private long numProcessed = 0;
    /**
     * numNegative also counts negatively tainted links with a blank href, which stay in the page,
     * so it can exceed numRemoved.
     */
    private long numNegative = 0;
    private long numRemoved = 0;
    private long numTransformed = 0;
    private long numPhpEvalNegative = 0;
    private long numPhpEvalPositive = 0;
    /**
     * numCsp counts every kept link and every moved style element, repeats included. numCspUni
     * counts each distinct remote source once, plus one for the first local link or moved element.
     */
    private long numCsp = 0;
    private long numCspUni = 0;
    private long numInline = 0;
    private long numLink = 0;
    private long numAttribute = 0;

    /**
     * Constructor for use with transformation. Set the styleString
     * based on the index of slash and dot in the request path, e.g.
     * "/site/page.php" gives "page_style_".
     *
     * @param unsafeInline Whether inline styles are permitted.
     * @param unsafeEval Whether eval is permitted.
     * @param fl Instance of the fault locator.
     */
    public StyleDirective(final boolean unsafeInline,
            final boolean unsafeEval, final FaultLocator fl) {
        this.unsafeInline = unsafeInline;
        this.unsafeEval = unsafeEval;
        this.fl = fl;
        self = false;
        selfImage = false;
        // The name lies between the last slash and the last dot of the request path. If the last
        // dot comes before the last slash, substring throws StringIndexOutOfBoundsException.
        styleString = Main.requestPath.substring(
                Main.requestPath.lastIndexOf('/') + 1,
                Main.requestPath.lastIndexOf('.')) + "_style_";
        styleIndex = 0;
        styleidIndex = 0;
        srcList = new ArrayList<String>();
        xmlList = new ArrayList<String>();
        styleList = new ArrayList<Script>();
        onloadFileName = "";
        attributeCodeList = new ArrayList<String>();
        // Runs last because it adds to xmlList, which must already exist.
        completeStyleSetup();
    }

    /**
     * Read the entries of style.xml into the xml list, as
     * ScriptDirective reads script.xml.
     */
    private void completeStyleSetup() {
        try {
            // Whole lines are added as read, with no trimming or XML parsing. If the file is
            // missing or unreadable, the exception is swallowed and the list keeps whatever lines
            // were read before the failure.
            final FileInputStream fis = new FileInputStream(Main.tmpFolder
                    + "/style.xml");
            final DataInputStream dis = new DataInputStream(fis);
            final BufferedReader br = new BufferedReader(
                    new InputStreamReader(dis));
            String line = "";
            while ((line = br.readLine()) != null) {
                xmlList.add(line);
            }
            dis.close();
        } catch (Exception e) {

        }
    }

    /**
     * Get the value of selfImage property.
     * @return Boolean value of selfImage property.
     */
    public boolean isSelfImage() {
        return selfImage;
    }

    /**
     * Apply style directive.
     *
     * @param htmlDoc DOM document of the processed html page.
     * @param configuration Configuration object from freemarker
     *            library which must be passed from Main.
     */
    @Override
    public void applyDirective(final Document htmlDoc,
            final Configuration configuration) {
        // Links are handled first, so the links that replace style
        // elements are not counted again.
        handleStyleLinkElement(htmlDoc);
        // Style elements take .css file indices here, before any .js index is taken below, so the
        // script file always gets the highest index.
        handleInlineStyleElement(htmlDoc, configuration);
        // When inline styles are allowed, attributeCodeList stays empty, so no script file or
        // script element is produced.
        if (!unsafeInline) {
            handleInlineStyleAttribute(htmlDoc, configuration);
        }
        // add a script element for the attribute file to the head
        if (attributeCodeList.size() > 0) {
            // The file name uses the current shared index; for example, after page_style_0.css and
            // page_style_1.css the script becomes page_style_2.js. create later reads
            // onloadFileName.
            onloadFileName = Main.tmpFolder + "/" + styleString
                    + styleIndex + ".js";
            final String scriptFileSrc = Main.tmpRelFolder + "/"
                    + styleString + styleIndex + ".js";
            styleIndex++;
            final String scriptHtml = "<script src=\"" + scriptFileSrc
                    + "\">" + "</script>";
            // The inserted markup is marked positively tainted with constant addresses, like every
            // other element this class inserts.
            htmlDoc.head().append(
                    scriptHtml,
                    StringUtils.getPositiveValueTaint(scriptHtml),
                    StringUtils.getConstantAddress(scriptHtml));
        }
    }

    /**
     * Create additional files based on this directive.
     */
    @Override
    public void create() {
        // Only the files queued by earlier applyDirective calls are written; calling create before
        // applyDirective writes nothing.
        for (final Script s : styleList) {
            s.toFile();
        }
        // generate the attribute file
        if (attributeCodeList.size() > 0) {
            // The styles are set on DOMContentLoaded, so elements that
            // got generated ids exist before lookups by id run.
            String scriptContent = "document.addEventListener"
                    + "('DOMContentLoaded', function () {\n";
            // Code lines are joined with no separator, so each line must carry its own line end.
            for (final String c : attributeCodeList) {
                scriptContent += c;
            }
            scriptContent += "});";
            final Script script = new Script(onloadFileName, scriptContent);
            script.toFile();
        }
    }

    /**
     * Create statistics file.
     */
    @Override
    public void logStats() {
        // Each counter covers every applyDirective call since construction and is appended as its
        // name and value joined by a colon, in a fixed order.
        Utils.toFileAppend(Main.statsLog, "StyleNumProcessed:"
                + numProcessed);
        Utils.toFileAppend(Main.statsLog, "StyleNumNegative:"
                + numNegative);
        Utils.toFileAppend(Main.statsLog, "StyleNumRemoved:"
                + numRemoved);
        Utils.toFileAppend(Main.statsLog, "StyleNumTransformed:"
                + numTransformed);
        Utils.toFileAppend(Main.statsLog, "StyleNumPhpEvalNegative:"
                + numPhpEvalNegative);
        Utils.toFileAppend(Main.statsLog, "StyleNumPhpEvalPositive:"
                + numPhpEvalPositive);
        Utils.toFileAppend(Main.statsLog, "StyleNumCsp:" + numCsp);
        Utils.toFileAppend(Main.statsLog, "StyleNumCspUni:" + numCspUni);
        Utils.toFileAppend(Main.statsLog, "StyleNumInline:" + numInline);
        Utils.toFileAppend(Main.statsLog, "StyleNumLink:" + numLink);
        Utils.toFileAppend(Main.statsLog, "StyleNumAttribute:"
                + numAttribute);
    }

    /**
     * Handle html inline style elements, and transform the html.
     *
     * @param htmlDoc DOM document of the processed html file.
     * @param configuration Configuration object for Freemarker's
     *            templates.
     */
    private void handleInlineStyleElement(final Document htmlDoc,
            final Configuration configuration) {
        // The result is a snapshot, so calling e.remove() inside the loop does not disturb the
        // iteration.
        final Elements inlineElements = htmlDoc.getElementsByTag("style");
        for (final Element e : inlineElements) {
            numProcessed++;
            numInline++;
            // negatively tainted styles are removed
            if (StringUtils.isNegativeTainted(e.toTaint())) {
                numNegative++;
                numTransformed++;
                numRemoved++;
                e.remove();
            } else if (!unsafeInline) {
                // check if there are whitespaces only
                if (e.html().trim().equals("")) {
                    e.remove();
                } else {
                    numTransformed++;
                    numCsp++;
                    // The fault locator gets the element's markup and addresses before the element
                    // is removed.
                    fl.findFault("StyleInline", e.toString(),
                            e.toAddress());
                    // create a new style file
                    final String styleFile = Main.tmpFolder + "/"
                            + styleString + styleIndex + ".css";
                    final String styleFileSrc = Main.tmpRelFolder + "/"
                            + styleString + styleIndex + ".css";
                    styleIndex++;
                    // The file holds the template's rendering of the element body, not the raw
                    // body.
                    final String result = TemplateToCode
                            .contentTemplateToCode(configuration,
                                    e.html());
                    styleList.add(new Script(styleFile, result));
                    // a link to the new file takes the element's place
                    final String linkHtml = "<link rel=\"stylesheet\" href=\""
                            + styleFileSrc + "\">";
                    // The link goes to the end of head, whatever the element's original position
                    // was.
                    htmlDoc.head().append(
                            linkHtml,
                            StringUtils.getPositiveValueTaint(linkHtml),
                            StringUtils.getConstantAddress(linkHtml));
                    e.remove();
                    // ensuring just one self
                    if (!self) {
                        numCspUni++;
                    }
                    self = true;
                }
            }
        }
    }

    /**
     * Handle link elements loading style sheets.
     *
     * @param htmlDoc DOM document of the processed html file.
     */
    private void handleStyleLinkElement(final Document htmlDoc) {
        final Elements linkElements = htmlDoc.getElementsByTag("link");
        for (final Element e : linkElements) {
            // Only rel exactly equal to "stylesheet" matches.
            if (!e.attr("rel").equals("stylesheet")) {
                continue;
            }
            // Links whose rel is not exactly "stylesheet" are skipped before any counter changes.
            numProcessed++;
            numLink++;
            final String resource = e.attr("href").trim();
            // a tainted link with a blank href stays in the document
            if (resource.equals("")) {
                if (StringUtils.isNegativeTainted(e.toTaint())) {
                    numNegative++;
                }
                continue;
            }
            // phpWithParameters feeds only the two PHP eval counters; it does not change whether a
            // link is kept.
            final String path = StringUtils.getResourcePath(resource);
            final boolean phpWithParameters = path.endsWith(".php")
                    && StringUtils.isResourceWithParameters(resource);
            if (StringUtils.isNegativeTainted(e.toTaint())) {
                numNegative++;
                numTransformed++;
                numRemoved++;
                if (phpWithParameters) {
                    numPhpEvalNegative++;
                }
                e.remove();
                continue;
            }
            // The fault locator gets the href untrimmed, while the checks above and below use the
            // trimmed form.
            fl.findFault("StyleSrcFetch", e.attr("href"),
                    e.attrAddress("href"));
            if (phpWithParameters) {
                numPhpEvalPositive++;
            }
            // Counted for every kept link, even when its source repeats.
            numCsp++;
            // srcList holds the transformed form, so two hrefs that transform to the same string
            // add one entry and one numCspUni.
            if (!StringUtils.isLocalResource(resource)) {
                final String newResource = StringUtils
                        .transformResource(resource);
                // add the resource only if not in yet
                if (!srcList.contains(newResource)) {
                    numCspUni++;
                    srcList.add(newResource);
                }
            } else {
                // mark selfImage if the resource matches an entry of
                // style.xml
                if (!selfImage) {
                    // The scan is skipped once selfImage is set and stops at the first entry the
                    // href contains.
                    for (final String css : xmlList) {
                        if (resource.contains(css)) {
                            selfImage = true;
                            break;
                        }
                    }
                }
                // self is shared with handleInlineStyleElement, so numCspUni rises only for
                // whichever of them first sets it.
                if (!self) {
                    numCspUni++;
                }
                self = true;
            }
        }
    }

    /**
     * Handle inline style attributes: each kept one is set from the
     * generated script file instead.
     *
     * @param htmlDoc DOM document of the processed html file.
     * @param configuration Configuration object for Freemarker's
     *            templates.
     */
    private void handleInlineStyleAttribute(final Document htmlDoc,
            final Configuration configuration) {
        // The result is a snapshot, so removing the attribute inside the loop leaves the iteration
        // intact.
        final Elements styleElements = htmlDoc
                .getElementsByAttribute("style");
        for (final Element e : styleElements) {
            numProcessed++;
            numAttribute++;
            // negatively tainted style attributes are removed
            if (StringUtils.isNegativeTainted(e.attrTaint("style"))) {
                numNegative++;
                numTransformed++;
                numRemoved++;
                e.removeAttr("style");
            } else if (e.attr("style").trim().equals("")) {
                e.removeAttr("style");
            } else {
                numTransformed++;
                fl.findFault("StyleInlineAttribute", e.attr("style"),
                        e.attrAddress("style"));
                String elementIdValue = e.attr("id");
                // An id is generated only when the element has none,
                // e.g. styleid0 then styleid1.
                if (elementIdValue.equals("")) {
                    elementIdValue = STYLEID_STRING + styleidIndex;
                    styleidIndex++;
                    // The generated id and its name are marked positively tainted with constant
                    // addresses, so the new attribute is not treated as negatively tainted.
                    e.attr("id",
                            StringUtils.getPositiveValueTaint("id"),
                            StringUtils.getConstantAddress("id"),
                            elementIdValue,
                            StringUtils.getPositiveValueTaint(elementIdValue),
                            StringUtils.getConstantAddress(elementIdValue));
                }
                // The value is read here, before removeAttr below deletes it.
                attributeCodeList.add(TemplateToCode.styleTemplateToCode(
                        configuration, elementIdValue, e.attr("style")));
                e.removeAttr("style");
            }
        }
    }

    /**
     * Convert to the string form of the style directive.
     *
     * @return The string form of the style directive.
     */
    @Override
    public String toString() {
        // With no sources and no self, only keywords remain; for example, neither flag set gives
        // "style-src 'none'".
        if (srcList.size() == 0 && !self) {
            if (unsafeInline) {
                if (unsafeEval) {
                    return "style-src 'unsafe-inline' 'unsafe-eval'";
                } else {
                    return "style-src 'unsafe-inline'";
                }
            } else if (unsafeEval) {
                return "style-src 'unsafe-eval'";
            } else {
                return "style-src 'none'";
            }
        }
        // For example, self true, no flags and srcList ["/a.css"] gives style-src, 'self', the
        // fixed host, then that host followed by /a.css.
        String result = "style-src";
        // 'self' is followed by the fixed host as an explicit source.
        if (self) {
            result += " 'self' http://webapp.example";
        }
        if (unsafeInline) {
            result += " 'unsafe-inline'";
        }
        if (unsafeEval) {
            result += " 'unsafe-eval'";
        }
        // Entries are trimmed, and one starting with a slash gets the fixed host put in front of
        // it.
        for (String s : srcList) {
            s = s.trim();
            if (s.startsWith("/")) {
                s = "http://webapp.example" + s;
            }
            result += " " + s;
        }
        return result;
    }
}
