package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Element;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.Elements;
import sg.edu.nus.soc.csp.html.transformer.ftl.TemplateToCode;
import sg.edu.nus.soc.csp.html.util.StringUtils;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.main.Main;

/**
 * Script directive that moves inline scripts, inline event handlers
 * and javascript schemes into external script files and builds the
 * script-src policy.
 */
public class ScriptDirective extends Directive {
    /**
     * Flag to indicate inline scripts are permitted; default: false.
     */
    private boolean unsafeInline;

    /**
     * Flag to indicate eval scripts are permitted; default: false.
     */
    private boolean unsafeEval;

    /**
     * Boolean value indicating if self is included in the script
     * directive.
     */
    private boolean self;

    /**
     * Boolean value indicating if a local script matches an entry of
     * script.xml.
     */
    private boolean selfImage;

    /**
     * Name string for scripts to be used in counting and file names.
     */
    private String scriptString;

    /**
     * Index for file names.
     */
    private int scriptIndex;

    /**
     * Name string for functions to be used in counting function names.
     */
    private final String FUNCTION_STRING = "function";

    /**
     * Index for function name counting.
     */
    private int functionIndex;

    /**
     * Name string for script ids to be used in counting script ids.
     */
    private final String SCRIPTID_STRING = "scriptid";

    /**
     * Index for script id counting.
     */
    private int scriptidIndex;

    /**
     * Name string for attributes to be used in counting attribute names.
     */
    private final String ATTRIBUTE_STRING = "attribute";

    /**
     * Index for attribute naming.
     */
    private int attributeIndex;

    /**
     * List of script sources.
     */
    private ArrayList<String> srcList;

    /**
     * ArrayList of entries obtained from script.xml.
     *
     * A local script whose url contains one of these entries sets
     * selfImage.
     */
    private ArrayList<String> xmlList;

    /**
     * List of script to recreate.
     */
    private ArrayList<Script> scriptList;

    /**
     * List of event handlers (the attributes).
     */
    private ArrayList<String> handlerList;

    /**
     * List of javascript schemes.
     */
    private ArrayList<String> schemeList;

    /**
     * List of attributes for the schemes.
     */
    private ArrayList<String> attributeList;

    /**
     * Map of tag and attribute names to transformation methods.
     */
    private HashMap<String, String> tagAttributeMap;

    /**
     * Boolean value to indicate the creation of an onload event
     * listener.
     */
    private boolean onloadCreated;

    /**
     * File path for the onload file.
     */
    private String onloadFileName;

    /**
     * List of functions to be called by the event listeners.
     */
    private ArrayList<String> functionList;

    /**
     * List of event listeners to replace the event handlers.
     */
    private ArrayList<String> listenerList;

    /**
     * Counters for statistics.
     */
    private long numProcessed = 0;
    private long numNegative = 0;
    private long numRemoved = 0;
    private long numTransformed = 0;
    private long numPhpEvalNegative = 0;
    private long numPhpEvalPositive = 0;
    private long numCsp = 0;
    private long numCspUni = 0;
    private long numInline = 0;
    private long numEvent = 0;
    private long numScheme = 0;

    /**
     * Constructor for use without transformation. Set the
     * scriptString based on the index of slash and dot in the
     * request path.
     */
    public ScriptDirective() {
        unsafeInline = false;
        unsafeEval = false;
        self = false;
        selfImage = false;
        // The request path must contain a dot after its last slash, or substring throws;
        // "/site/page.html" gives "page_", so script files are named page_0.js, page_1.js and so
        // on.
        scriptString = Main.requestPath.substring(
                Main.requestPath.lastIndexOf('/') + 1,
                Main.requestPath.lastIndexOf('.')) + "_";
        scriptIndex = 0;
        functionIndex = 0;
        scriptidIndex = 0;
        attributeIndex = 0;
        srcList = new ArrayList<String>();
        xmlList = new ArrayList<String>();
        scriptList = new ArrayList<Script>();
        handlerList = new ArrayList<String>();
        fillHandlerList();
        schemeList = new ArrayList<String>();
        fillSchemeList();
        attributeList = new ArrayList<String>();
        fillAttributeList();
        tagAttributeMap = new HashMap<String, String>();
        fillTagAttributeMap();
        onloadCreated = false;
        onloadFileName = "";
        functionList = new ArrayList<String>();
        listenerList = new ArrayList<String>();
        // xmlList must already exist here, because completeScriptSetup appends to it.
        completeScriptSetup();
    }

    /**
     * Constructor for use with transformation. Set the scriptString
     * based on the index of slash and dot in the request path.
     *
     * @param unsafeInline Whether to handle inline script elements
     *            or not.
     * @param unsafeEval Whether to handle eval scripts or not.
     * @param fl Instance of the fault locator.
     */
    public ScriptDirective(final boolean unsafeInline,
            final boolean unsafeEval, final FaultLocator fl) {
        this.unsafeInline = unsafeInline;
        this.unsafeEval = unsafeEval;
        this.fl = fl;
        self = false;
        selfImage = false;
        // Same derivation as the no-argument constructor, with the same need for a dot after the
        // last slash.
        scriptString = Main.requestPath.substring(
                Main.requestPath.lastIndexOf('/') + 1,
                Main.requestPath.lastIndexOf('.')) + "_";
        scriptIndex = 0;
        functionIndex = 0;
        scriptidIndex = 0;
        attributeIndex = 0;
        srcList = new ArrayList<String>();
        xmlList = new ArrayList<String>();
        scriptList = new ArrayList<Script>();
        handlerList = new ArrayList<String>();
        fillHandlerList();
        schemeList = new ArrayList<String>();
        fillSchemeList();
        attributeList = new ArrayList<String>();
        fillAttributeList();
        tagAttributeMap = new HashMap<String, String>();
        fillTagAttributeMap();
        onloadCreated = false;
        onloadFileName = "";
        functionList = new ArrayList<String>();
        listenerList = new ArrayList<String>();
        completeScriptSetup();
    }

    /**
     * Read the entries of script.xml into the xml list.
     */
    private void completeScriptSetup() {
        try {
            // Any exception while opening or reading script.xml is swallowed, so xmlList keeps
            // only the lines read before the failure, possibly none, and selfImage then stays
            // false.
            FileInputStream fis = new FileInputStream(Main.tmpFolder
                    + "/script.xml");
            DataInputStream dis = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(dis));
            String line = "";
            while ((line = br.readLine()) != null) {
                // Each line is kept as read, without trimming; a blank line matches every local
                // resource in the contains test.
                xmlList.add(line);
            }
            // Closing the outermost stream is enough here; the reader wraps it, so nothing else is
            // left open on a normal read.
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
     * Get the value of unsafe inline directive.
     * @return Boolean value of unsafe inline directive.
     */
    public boolean isUnsafeInline() {
        return unsafeInline;
    }

    /**
     * Set the value of unsafe inline directive.
     *
     * @param unsafeInline Boolean value for unsafe inline.
     */
    public void setUnsafeInline(final boolean unsafeInline) {
        this.unsafeInline = unsafeInline;
    }

    /**
     * Get the array list of regular sources.
     * @return ArrayList of sources.
     */
    public ArrayList<String> getSrcList() {
        // This returns the live list, so a caller that changes it also changes the policy that
        // toString builds.
        return srcList;
    }

    /**
     * Apply script directive.
     *
     * @param htmlDoc DOM document of the processed html page.
     * @param configuration Configuration object from freemarker
     *            library which must be passed from Main.
     */
    @Override
    public void applyDirective(final Document htmlDoc,
            final Configuration configuration) {
        // handle inline elements transformation first
        handleInlineScriptElement(htmlDoc, configuration);
        // Inline script elements are always visited, but event handlers and javascript schemes are
        // only moved out when inline scripts are not permitted.
        if (!unsafeInline) {
            handleInlineEventHandler(htmlDoc, configuration);
        }
        if (!unsafeInline) {
            handleInlineJavascriptScheme(htmlDoc, configuration);
        }
        // add a script element for the onload file to the head
        if (onloadCreated) {
            // This takes the first index not used by an inline script file, so with page_0.js and
            // page_1.js already created the onload file is page_2.js. create() writes to
            // onloadFileName, so it must run after this method.
            onloadFileName = Main.tmpFolder + "/" + scriptString
                    + scriptIndex + ".js";
            final String scriptFileSrc = Main.tmpRelFolder + "/"
                    + scriptString + scriptIndex + ".js";
            scriptIndex++;
            final String scriptHtml = "<script src=\"" + scriptFileSrc
                    + "\">" + "</script>";
            // A single script element in the head loads every generated function and listener,
            // however many handlers and schemes were moved.
            htmlDoc.head().append(
                    scriptHtml,
                    StringUtils.getPositiveValueTaint(scriptHtml),
                    StringUtils.getConstantAddress(scriptHtml));
        }
    }

    /**
     * Create additional file based on this directive.
     */
    @Override
    public void create() {
        // Inline script files are written first; onloadFileName is only set by applyDirective, so
        // create() relies on it having run.
        for (final Script s : scriptList) {
            s.toFile();
        }
        // generate the onload file
        if (onloadCreated) {
            // Function definitions come before the listener block, so every function exists by the
            // time a listener refers to it.
            String scriptContent = "";
            for (final String f : functionList) {
                scriptContent += f;
            }
            // Listeners are attached on DOMContentLoaded, so elements that got generated ids exist
            // before lookups by id run.
            scriptContent += "document.addEventListener"
                    + "('DOMContentLoaded', function () {\n";
            for (final String l : listenerList) {
                scriptContent += l;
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
        // Each counter is appended as its own "Name:value" line, e.g. "ScriptNumInline:3".
        // numProcessed counts every visited element or attribute, numCsp every occurrence that
        // needs a policy source, and numCspUni each distinct source, with self counted once.
        Utils.toFileAppend(Main.statsLog, "ScriptNumProcessed:"
                + numProcessed);
        Utils.toFileAppend(Main.statsLog, "ScriptNumNegative:"
                + numNegative);
        Utils.toFileAppend(Main.statsLog, "ScriptNumRemoved:"
                + numRemoved);
        Utils.toFileAppend(Main.statsLog, "ScriptNumTransformed:"
                + numTransformed);
        Utils.toFileAppend(Main.statsLog, "ScriptNumPhpEvalNegative:"
                + numPhpEvalNegative);
        Utils.toFileAppend(Main.statsLog, "ScriptNumPhpEvalPositive:"
                + numPhpEvalPositive);
        Utils.toFileAppend(Main.statsLog, "ScriptNumCsp:" + numCsp);
        Utils.toFileAppend(Main.statsLog, "ScriptNumCspUni:" + numCspUni);
        Utils.toFileAppend(Main.statsLog, "ScriptNumInline:" + numInline);
        Utils.toFileAppend(Main.statsLog, "ScriptNumEvent:" + numEvent);
        Utils.toFileAppend(Main.statsLog, "ScriptNumScheme:" + numScheme);
    }

    /**
     * Handle html inline script elements, and transform the html.
     *
     * @param htmlDoc DOM document of the processed html file.
     * @param configuration Configuration object for Freemarker's
     *            templates.
     */
    private void handleInlineScriptElement(final Document htmlDoc,
            final Configuration configuration) {
        // The element list is taken once, before any script is removed or rewritten.
        final Elements inlineElements = htmlDoc.getElementsByTag("script");
        for (final Element e : inlineElements) {
            numProcessed++;
            numInline++;
            // negatively tainted scripts are removed
            if (StringUtils.isNegativeTainted(e.toTaint())) {
                numNegative++;
                if (!e.attr("src").trim().equals("")) {
                    numTransformed++;
                    numRemoved++;
                    final String resource = e.attr("src").trim();
                    final String path = StringUtils.getResourcePath(resource);
                    // A .php source with query parameters is only counted here; the element is
                    // still removed.
                    if (path.endsWith(".php")
                            && StringUtils.isResourceWithParameters(resource)) {
                        numPhpEvalNegative++;
                    }
                    e.remove();

                } else {
                    if (unsafeInline) {
                        numTransformed++;
                        numRemoved++;
                        e.remove();
                    } else {
                        // remove
                        numTransformed++;
                        numRemoved++;
                        e.remove();
                    }
                }
            } else {
                if (!e.attr("src").trim().equals("")) {
                    fl.findFault("ScriptSrcFetch", e.attr("src"), e
                            .attrAddress("src"));
                    final String resource = e.attr("src").trim();
                    final String path = StringUtils.getResourcePath(resource);
                    if (path.endsWith(".php")
                            && StringUtils.isResourceWithParameters(resource)) {
                        numPhpEvalPositive++;
                    }
                    // External sources go into srcList, and local ones are covered by 'self'
                    // instead.
                    final boolean localResource = StringUtils
                            .isLocalResource(resource);
                    if (!localResource) {
                        // declaring the resource as needing support
                        numCsp++;
                        // Deduplication uses the transformed form, so two raw URLs that transform
                        // to the same value add one entry and one numCspUni.
                        final String newResource = StringUtils
                                .transformResource(resource);
                        // add the resource only if not in yet
                        if (!srcList.contains(newResource)) {
                            numCspUni++;
                            srcList.add(newResource);
                        }
                    } else {
                        // declaring self as needing support
                        numCsp++;
                        // mark selfImage if the resource matches an
                        // entry of script.xml
                        if (selfImage == false) {
                            // The scan is skipped once selfImage is set and stops at the first
                            // matching entry; selfImage is never reset to false.
                            for (final String js : xmlList) {
                                if (resource.contains(js)) {
                                    selfImage = true;
                                    break;
                                }
                            }
                        }
                        // 'self' is counted in numCspUni only the first time it becomes needed,
                        // here or in any later branch.
                        if (!self) {
                            numCspUni++;
                        }
                        self = true;
                    }
                } else {

                    // When inline scripts are permitted, an inline body stays in place and is not
                    // counted as transformed.
                    if (!unsafeInline) {
                        // check if there are whitespaces only
                        if (e.html().trim().equals("")) {
                            // A whitespace-only body is dropped without counting as transformed or
                            // adding 'self'.
                            e.remove();

                        } else {
                            numTransformed++;
                            numCsp++;
                            fl.findFault("ScriptInline",
                                    e.toString(),
                                    e.toAddress());
                            // create a new script file
                            final String scriptFile = Main.tmpFolder
                                    + "/"
                                    + scriptString
                                    + scriptIndex
                                    + ".js";
                            // Both names share the same index: the file is written under
                            // tmpFolder, and the src refers to it through tmpRelFolder, e.g.
                            // tmpRelFolder + "/page_0.js".
                            final String scriptFileSrc = Main.tmpRelFolder
                                    + "/"
                                    + scriptString
                                    + scriptIndex
                                    + ".js";
                            // The index is incremented only after both names are built, so the
                            // next inline script or the onload file gets the next number.
                            scriptIndex++;
                            // transform the template into code
                            final String result = TemplateToCode
                                    .contentTemplateToCode(
                                            configuration,
                                            e.html());
                            // The file is only written later, in create(); until then the script
                            // is kept in scriptList.
                            final Script script = new Script(
                                    scriptFile, result);
                            scriptList.add(script);
                            // set attribute to point to
                            // the resource
                            e.attr(
                                    "src",
                                    StringUtils
                                            .getPositiveValueTaint("src"),
                                    StringUtils
                                            .getConstantAddress("src"),
                                    scriptFileSrc,
                                    StringUtils
                                            .getPositiveValueTaint(scriptFileSrc),
                                    StringUtils
                                            .getConstantAddress(scriptFileSrc));
                            // set body to empty
                            e.html(
                                    "",
                                    "",
                                    new ArrayList<String>());
                            // ensuring just one self
                            // no duplicate
                            if (!self) {
                                numCspUni++;
                            }
                            self = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle inline event handlers.
     *
     * @param htmlDoc The html doc.
     * @param configuration The configuration object.
     */
    private void handleInlineEventHandler(final Document htmlDoc,
            final Configuration configuration) {
        // Handlers are processed in handlerList order, not document order, so function and id
        // numbers follow that order. Handlers not listed are left inline.
        for (final String eventHandler : handlerList) {
            final Elements inlineEventHandlerElements = htmlDoc
                    .getElementsByAttribute(eventHandler);
            // An element with several listed handlers is visited once per handler; the id it gets
            // the first time is reused for the rest.
            for (final Element e : inlineEventHandlerElements) {
                numProcessed++;
                numEvent++;
                // negatively tainted handlers are removed
                if (StringUtils
                        .isNegativeTainted(e.attrTaint(eventHandler))) {
                    numNegative++;
                    if (unsafeInline) {
                        numTransformed++;
                        numRemoved++;
                        e.removeAttr(eventHandler);
                    } else {
                        numTransformed++;
                        numRemoved++;
                        e.removeAttr(eventHandler);
                    }
                } else {
                    // A blank handler is removed without being counted as transformed and without
                    // adding a function.
                    if (e.attr(eventHandler).trim().equals("")) {
                        e.removeAttr(eventHandler);
                    } else {
                        // create content of event handler in
                        // a function
                        // and adjust id of the element
                        numTransformed++;
                        numCsp++;
                        fl.findFault("ScriptInlineEvent",
                                e.attr(eventHandler), e
                                .attrAddress(eventHandler));
                        // functionIndex is shared with the scheme handling, so names such as
                        // function0 and function1 are unique across the whole page.
                        final String functionName = FUNCTION_STRING
                                + functionIndex;
                        functionIndex++;
                        String elementIdValue = e.attr("id");
                        // An id is generated only when the element has none, e.g. scriptid0 then
                        // scriptid1, and the listener finds the element through it.
                        if (elementIdValue.equals("")) {
                            elementIdValue = SCRIPTID_STRING
                                    + scriptidIndex;
                            scriptidIndex++;
                            e.attr(
                                    "id",
                                    StringUtils
                                            .getPositiveValueTaint("id"),
                                    StringUtils
                                            .getConstantAddress("id"),
                                    elementIdValue,
                                    StringUtils
                                    .getPositiveValueTaint(elementIdValue),
                                    StringUtils
                                            .getConstantAddress(elementIdValue));
                        }
                        // The handler text is read before the attribute is removed further down.
                        final String functionContent = e
                                .attr(eventHandler);
                        final List<Argument> argumentList = new ArrayList<Argument>();
                        // Comments are recorded and '#' comments are allowed, so handler text
                        // containing them can still be parsed.
                        final CompilerEnvirons env = new CompilerEnvirons();
                        env.setRecordingLocalJsDocComments(true);
                        env.setAllowSharpComments(true);
                        env.setRecordingComments(true);
                        try {
                            // The source name is null and numbering starts at line 1.
                            final AstNode node = new Parser(env).parse(
                                    functionContent, null, 1);
                            final ArgumentVisitor av = new ArgumentVisitor();
                            if (node != null) {
                                node.visit(av);
                                // replace string references with
                                // attribute values
                                final Set<String> argumentSet = av
                                        .getArgumentSet();
                                // Each collected argument is copied into a new attribute on the
                                // element, e.g. the first two become attribute0 and attribute1.
                                // attributeIndex is shared page-wide, so the names never repeat.
                                for (final String argument : argumentSet) {
                                    // create a new attribute
                                    final String argumentAttributeName = ATTRIBUTE_STRING
                                            + attributeIndex;
                                    attributeIndex++;
                                    // add to argument list
                                    argumentList
                                            .add(new Argument(
                                                    argument,
                                                    argumentAttributeName));
                                    e.attr(
                                            argumentAttributeName,
                                            StringUtils
                                                    .getPositiveValueTaint(argumentAttributeName),
                                            StringUtils
                                                    .getConstantAddress(argumentAttributeName),
                                            argument,
                                            StringUtils
                                                    .getPositiveValueTaint(argument),
                                            StringUtils
                                                    .getConstantAddress(argument));
                                }
                            }
                        } catch (final Exception e1) {
                            // catch nothing
                        }
                        // If parsing throws, argumentList holds only the arguments added before
                        // the failure, and the function is still generated from the raw handler
                        // text.
                        final String function = TemplateToCode
                                .eventTemplateToCodeFunction(
                                        configuration,
                                        elementIdValue,
                                        functionName,
                                        functionContent,
                                        argumentList);
                        functionList.add(function);
                        final String listener = TemplateToCode
                                .eventTemplateToCodeListener(
                                        configuration,
                                        elementIdValue,
                                        eventHandler,
                                        functionName);
                        listenerList.add(listener);
                        // remove existing event handler
                        e.removeAttr(eventHandler);
                        // set onload creation to true
                        onloadCreated = true;
                        // ensures no multiple selfs
                        if (!self) {
                            numCspUni++;
                        }
                        self = true;
                    }
                }
            }
        }
    }

    /**
     * Handle inline attributes with javascript schemes.
     *
     * @param htmlDoc The html doc.
     * @param configuration The configuration object.
     */
    private void handleInlineJavascriptScheme(final Document htmlDoc,
            final Configuration configuration) {
        // A processed attribute is rewritten to "#" or emptied, so it no longer starts with the
        // scheme and is not matched again by a later lookup.
        for (final String scheme : schemeList) {
            for (final String attribute : attributeList) {
                // Matching is a prefix test on the attribute value, so text before the scheme
                // means the attribute is not found.
                final Elements inlineJavascriptSchemeElements = htmlDoc
                        .getElementsByAttributeValueStarting(
                                attribute, scheme);
                for (final Element e : inlineJavascriptSchemeElements) {
                    numProcessed++;
                    numScheme++;
                    // negatively tainted schemes are removed
                    if (StringUtils
                            .isNegativeTainted(e
                                    .attrTaint(attribute))) {
                        // A negatively tainted attribute is removed whatever unsafeInline is.
                        numNegative++;
                        if (unsafeInline) {
                            numTransformed++;
                            numRemoved++;
                            e.removeAttr(attribute);
                        } else {
                            numTransformed++;
                            numRemoved++;
                            e.removeAttr(attribute);
                        }
                    } else {
                        // Unlike event handlers, no blank-content check is made here; even a bare
                        // "javascript:" is turned into a function.
                        fl.findFault("ScriptInlineScheme",
                                e.attr(attribute), e
                                .attrAddress(attribute));
                        // cast the attribute into a tag
                        // attribute string
                        processInlineJavascriptScheme(htmlDoc,
                                configuration, e, attribute,
                                scheme);
                    }
                }
            }
        }
    }

    /**
     * Process inline javascript scheme.
     *
     * @param htmlDoc The html doc.
     * @param configuration The configuration object.
     * @param element The element to process.
     * @param attribute The targeted attribute.
     * @param scheme The targeted javascript scheme.
     */
    private void processInlineJavascriptScheme(final Document htmlDoc,
            final Configuration configuration, final Element element,
            final String attribute, final String scheme) {
        final String tag = element.nodeName();
        // The key is the tag name and the attribute name joined by a dash, e.g. "a-href" for an
        // anchor's href.
        final String tagAttribute = tag + "-" + attribute;
        // An unmapped key gives null, and switching on a null String throws NullPointerException,
        // so null is turned into "", which falls to default.
        final String transformation = tagAttributeMap.get(tagAttribute);
        // tag attributes without a mapping use the default transformation
        switch (transformation == null ? "" : transformation) {
            // Anchors get their own templates, and their href is set to "#" rather than emptied.
            case "a-href":
                numTransformed++;
                numCsp++;
                final String functionName = FUNCTION_STRING
                        + functionIndex;
                functionIndex++;
                String elementIdValue = element.attr("id");
                if (elementIdValue.equals("")) {
                    elementIdValue = SCRIPTID_STRING + scriptidIndex;
                    scriptidIndex++;
                    element.attr("id", StringUtils
                            .getPositiveValueTaint("id"),
                            StringUtils.getConstantAddress("id"),
                            elementIdValue, StringUtils
                            .getPositiveValueTaint(elementIdValue),
                            StringUtils
                                    .getConstantAddress(elementIdValue));
                }
                // The scheme prefix is cut off by length, e.g. "javascript:go()" gives "go()";
                // this relies on the value starting with the scheme, which the lookup ensures.
                final String functionContent = element.attr(attribute)
                        .substring(scheme.length());
                final List<Argument> argumentList = new ArrayList<Argument>();
                final CompilerEnvirons env = new CompilerEnvirons();
                env.setRecordingLocalJsDocComments(true);
                env.setAllowSharpComments(true);
                env.setRecordingComments(true);
                try {
                    final AstNode node = new Parser(env).parse(
                            functionContent, null, 1);
                    final ArgumentVisitor av = new ArgumentVisitor();
                    if (node != null) {
                        node.visit(av);
                        // replace string references with
                        // attribute values
                        final Set<String> argumentSet = av
                                .getArgumentSet();
                        for (final String argument : argumentSet) {
                            // create a new attribute
                            final String argumentAttributeName = ATTRIBUTE_STRING
                                    + attributeIndex;
                            attributeIndex++;
                            // add to argument list
                            argumentList.add(new Argument(argument,
                                    argumentAttributeName));
                            element.attr(
                                    argumentAttributeName,
                                    StringUtils
                                            .getPositiveValueTaint(argumentAttributeName),
                                    StringUtils
                                            .getConstantAddress(argumentAttributeName),
                                    argument,
                                    StringUtils
                                            .getPositiveValueTaint(argument),
                                    StringUtils
                                            .getConstantAddress(argument));
                        }
                    }
                } catch (Exception e) {
                    // catch nothing
                }
                // If parsing threw above, argumentList may be empty or partial, and the function
                // is still built from the raw text.
                final String function = TemplateToCode
                        .schemeAHrefTemplateToCodeFunction(
                                configuration,
                                elementIdValue,
                                functionName,
                                functionContent,
                                argumentList);
                functionList.add(function);
                // The anchor listener template is not given the attribute name, unlike the default
                // listener.
                final String listener = TemplateToCode
                        .schemeAHrefTemplateToCodeListener(
                                configuration,
                                elementIdValue,
                                functionName);
                listenerList.add(listener);
                // set the attribute value to #
                element.attr(
                        attribute,
                        StringUtils
                                .getPositiveValueTaint(attribute),
                        StringUtils
                                .getConstantAddress(attribute),
                        "#",
                        StringUtils.getPositiveValueTaint("#"),
                        StringUtils.getConstantAddress("#"));
                // set onload creation to true
                onloadCreated = true;
                // ensures no multiple selfs
                if (!self) {
                    numCspUni++;
                }
                self = true;
                break;
            // Every tag-attribute pair other than "a-href" takes this path.
            default:
                numTransformed++;
                numCsp++;
                final String defaultFunctionName = FUNCTION_STRING
                        + functionIndex;
                functionIndex++;
                String defaultElementIdValue = element.attr("id");
                if (defaultElementIdValue.equals("")) {
                    defaultElementIdValue = SCRIPTID_STRING
                            + scriptidIndex;
                    scriptidIndex++;
                    element.attr("id", StringUtils
                            .getPositiveValueTaint("id"),
                            StringUtils.getConstantAddress("id"),
                            defaultElementIdValue, StringUtils
                            .getPositiveValueTaint(defaultElementIdValue),
                            StringUtils
                                    .getConstantAddress(defaultElementIdValue));
                }
                // The prefix is removed the same way as for anchors.
                final String defaultFunctionContent = element.attr(
                        attribute).substring(scheme.length());
                final List<Argument> defaultArgumentList = new ArrayList<Argument>();
                final CompilerEnvirons defaultEnv = new CompilerEnvirons();
                defaultEnv.setRecordingLocalJsDocComments(true);
                defaultEnv.setAllowSharpComments(true);
                defaultEnv.setRecordingComments(true);
                try {
                    final AstNode node = new Parser(defaultEnv).
                            parse(defaultFunctionContent, null, 1);
                    final ArgumentVisitor av = new ArgumentVisitor();
                    if (node != null) {
                        node.visit(av);
                        // replace string references with
                        // attribute values
                        final Set<String> argumentSet = av
                                .getArgumentSet();
                        for (final String argument : argumentSet) {
                            // create a new attribute
                            final String argumentAttributeName = ATTRIBUTE_STRING
                                    + attributeIndex;
                            attributeIndex++;
                            // add to argument list
                            defaultArgumentList.add(new Argument(argument,
                                    argumentAttributeName));
                            element.attr(
                                    argumentAttributeName,
                                    StringUtils
                                            .getPositiveValueTaint(argumentAttributeName),
                                    StringUtils
                                            .getConstantAddress(argumentAttributeName),
                                    argument,
                                    StringUtils
                                            .getPositiveValueTaint(argument),
                                    StringUtils
                                            .getConstantAddress(argument));
                        }
                    }
                } catch (Exception e) {
                    // catch nothing
                }
                final String defaultFunction = TemplateToCode
                        .schemeDefaultTemplateToCodeFunction(
                                configuration,
                                defaultElementIdValue,
                                defaultFunctionName,
                                defaultFunctionContent,
                                defaultArgumentList);
                functionList.add(defaultFunction);
                // The default listener template receives the attribute name, so it knows which
                // attribute the code was taken from.
                final String defaultListener = TemplateToCode
                        .schemeDefaultTemplateToCodeListener(
                                configuration,
                                defaultElementIdValue,
                                attribute,
                                defaultFunctionName);
                // After the listener is registered, the attribute is emptied, which also keeps it
                // from matching the scheme again.
                listenerList.add(defaultListener);
                // clear the attribute value
                element.attr(
                        attribute,
                        StringUtils
                                .getPositiveValueTaint(attribute),
                        StringUtils
                                .getConstantAddress(attribute),
                        "",
                        StringUtils.getPositiveValueTaint(""),
                        StringUtils.getConstantAddress(""));
                // set onload creation to true
                onloadCreated = true;
                // ensures no multiple selfs
                if (!self) {
                    numCspUni++;
                }
                self = true;
                break;
        }
    }

    /**
     * Convert to the string form of the script directive.
     *
     * @return The string form of the script directive.
     */
    @Override
    public String toString() {
        // With no external source and no 'self', the directive depends only on the two flags.
        if (srcList.size() == 0 && !self) {
            if (unsafeInline) {
                if (unsafeEval) {
                    return "script-src 'unsafe-inline' 'unsafe-eval'";
                } else {
                    return "script-src 'unsafe-inline'";
                }
            } else {
                // don't allow any scripts to load
                if (unsafeEval) {
                    return "script-src 'unsafe-eval'";
                }

                // With neither flag set and nothing to load, no script is allowed.
                return "script-src 'none'";
            }
        }
        String result = "script-src";
        if (self) {
            result += " 'self'";
            // The origin host is always listed together with 'self'.
            result += " http://origin.example";
        }
        if (unsafeInline) {
            // allows use of inline resources
            result += " 'unsafe-inline'";
        }
        if (unsafeEval) {
            result += " 'unsafe-eval'";
        }
        for (String s : srcList) {
            // Entries are trimmed only here; the stored list keeps its values as added.
            s = s.trim();
            //if resource is internal to the host site, prepend origin host
            if (s.startsWith("/")) {
                s = "http://origin.example" + s;
            }
            result += " " + s;
        }
        return result;
    }

    /**
     * Fill handler list.
     */
    private void fillHandlerList() {
        // Mouse events
        handlerList.add("onclick");
        handlerList.add("ondblclick");
        handlerList.add("onmousedown");
        handlerList.add("onmousemove");
        handlerList.add("onmouseover");
        handlerList.add("onmouseout");
        handlerList.add("onmouseup");
        // Window events
        handlerList.add("onabort");
        handlerList.add("onerror");
        handlerList.add("onload");
        handlerList.add("onresize");
        handlerList.add("onscroll");
        handlerList.add("onunload");
        this.handlerList.add("onblur");
        // Mixed
        this.handlerList.add("onchange");
        this.handlerList.add("onfocus");
        this.handlerList.add("onreset");
        this.handlerList.add("onselect");
        this.handlerList.add("onsubmit");
    }

    /**
     * Fill scheme list.
     */
    private void fillSchemeList() {
        // Only this prefix is looked for in the attributes listed in attributeList.
        schemeList.add("javascript:");
    }

    /**
     * Fill attribute list.
     */
    private void fillAttributeList() {
        // Only these attribute names are searched for the javascript scheme; the same value in any
        // other attribute is left as it is.
        attributeList.add("action");
        attributeList.add("archive");
        attributeList.add("background");
        attributeList.add("cite");
        attributeList.add("classid");
        attributeList.add("codebase");
        attributeList.add("data");
        attributeList.add("dsync");
        attributeList.add("formaction");
        attributeList.add("href");
        attributeList.add("icon");
        attributeList.add("longdesc");
        attributeList.add("manifest");
        attributeList.add("poster");
        attributeList.add("profile");
        attributeList.add("src");
        attributeList.add("usemap");
    }

    /**
     * Fill tag attribute map.
     */
    private void fillTagAttributeMap() {
        // Only anchor href has its own transformation; any pair not mapped here uses the default
        // case.
        tagAttributeMap.put("a-href", "a-href");
    }
}
