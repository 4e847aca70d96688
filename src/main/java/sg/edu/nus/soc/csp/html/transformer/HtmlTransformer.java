package sg.edu.nus.soc.csp.html.transformer;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.Version;

import java.io.File;
import java.util.ArrayList;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.Jsoup;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.transformer.model.ConnectDirective;
import sg.edu.nus.soc.csp.html.transformer.model.DefaultDirective;
import sg.edu.nus.soc.csp.html.transformer.model.Directive;
import sg.edu.nus.soc.csp.html.transformer.model.FontDirective;
import sg.edu.nus.soc.csp.html.transformer.model.FrameDirective;
import sg.edu.nus.soc.csp.html.transformer.model.ImageDirective;
import sg.edu.nus.soc.csp.html.transformer.model.MediaDirective;
import sg.edu.nus.soc.csp.html.transformer.model.ObjectDirective;
import sg.edu.nus.soc.csp.html.transformer.model.ScriptDirective;
import sg.edu.nus.soc.csp.html.transformer.model.StyleDirective;
import sg.edu.nus.soc.csp.html.util.StringUtils;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.log.parser.LogOpcode;
import sg.edu.nus.soc.csp.main.Main;

/**
 * Rewrites one HTML response under a set of CSP directives and writes the page and its policy. The
 * CSS and JS paths only record the buffers and write the text back. Each transform method replaces
 * the saved buffers and fault locator, so one instance handles one response.
 */
public class HtmlTransformer {
  
  public static final String constantAddress = "*x********";
  
  /**
   * FaultLocator object
   */
  private FaultLocator fl;

  /**
   * HTML document container
   */
  private Document htmlDoc;
  
  /**
   * Output string value of the HTML document
   */
  private StringBuilder outputStringValue;
  
  /**
   * Output taint value of the HTML document
   */
  private StringBuilder outputTaintValue;
  
  /**
   * Output address value of the HTML document
   */
  private ArrayList<String> outputAddressValue;
  
  
  /**
   * Held apart from directiveList because policy() writes it first, after a space, while list
   * entries follow "; ".
   */
  private DefaultDirective defaultDirective;

  /**
   * Container for all the directives
   */
  private ArrayList<Directive> directiveList;

  /**
   * Configuration for HTML template builder
   */
  private Configuration configuration;
  
  /**
   * Never changed in this class, so every directive is built with false for both flags.
   */
  private boolean unsafeInline = false;
  
  private boolean unsafeEval = false;
  
  /**
   * Millisecond timestamps. They stay 0 until transformJni runs, so logStats reports zero
   * durations before that.
   */
  private long startParsing = 0;
  
  private long endParsing = 0;
  
  private long startTransform = 0;
  
  private long endTransform = 0;
  
  private long numHtmlNodeBeforeCsp = 0;
  
  private long numHtmlNodeAfterCsp = 0;
  
  // CSS
  
  private boolean isPositive = false;
  
  /**
   * Constructor
   */
  public HtmlTransformer() {
    defaultDirective = new DefaultDirective();
    directiveList    = new ArrayList<Directive>();
    // Reads Main.templateFolder now, so it must be set before any instance is built.
    createConfiguration();
  }
  
  /**
   * To create the configuration for HTML template builder
   */
  private void createConfiguration() {
    Configuration configuration = new Configuration();
    try {
      // If the folder cannot be used, this throws and the later settings are skipped. The
      // configuration is still stored, later template lookups fail inside TemplateToCode, and that
      // returns "".
      configuration.setDirectoryForTemplateLoading(new File(Main.templateFolder));
      configuration.setObjectWrapper(new DefaultObjectWrapper());
      configuration.setDefaultEncoding("UTF-8");
      // Template errors reach process(), where TemplateToCode catches them and returns "" rather
      // than partial output.
      configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
      configuration.setIncompatibleImprovements(new Version(2, 3, 20));
    } catch(Exception e) {
      e.printStackTrace();
    }
    this.configuration = configuration;
  }
  
  /**
   * To transform the DOM tree into CSP
   * @param outputStringValue
   * @param outputTaintValue
   */
  public void transformJni(StringBuilder outputStringValue, StringBuilder outputTaintValue, ArrayList<String> outputAddressValue, ArrayList<LogOpcode> outputList) {
    
    // Strip anything before the <html tag
    int start = outputStringValue.toString().indexOf("<html");
    // start is -1 when there is no "<html" (the search is case sensitive) and 0 when it already
    // leads. In both cases the input is left untouched.
    if(start > 0) {
      // replace works in place, so the caller's builders are trimmed too. All three buffers drop
      // the same count, which keeps each character aligned with its taint character and address
      // entry. For example, start 3 removes 3 characters, 3 taint characters and the first 3
      // addresses.
      outputStringValue  = outputStringValue. replace(0, start, "");
      outputTaintValue   = outputTaintValue.  replace(0, start, "");
      for(int i = 0; i < start; i++) {
        outputAddressValue.remove(0);
      }
    }
    
    // Save the outputs (string, taint and address)
    this.outputStringValue  = outputStringValue;
    this.outputTaintValue   = outputTaintValue;
    this.outputAddressValue = outputAddressValue;
    this.fl  = new FaultLocator(outputList);

    // Directives join a list created in the constructor and never cleared, so each call adds
    // another full set. Call this once per instance.
    directiveList.add(new ScriptDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new ObjectDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new StyleDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new ImageDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new MediaDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new FrameDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new FontDirective(unsafeInline, unsafeEval, fl));
    directiveList.add(new ConnectDirective(unsafeInline, unsafeEval, fl));
    
    startParsing = System.currentTimeMillis();
    // Parse the HTML document
    this.htmlDoc = Jsoup.parse(this.outputStringValue.toString(), this.outputTaintValue.toString(), this.outputAddressValue);
    endParsing = System.currentTimeMillis();
    
    // Element count taken before any directive rewrites the tree.
    numHtmlNodeBeforeCsp = htmlDoc.getAllElements().size();
    
    // The actual transformation of the HTML document to CSP
    startTransform = System.currentTimeMillis();
    // Pretty printing is off only while directives run and is turned back on afterwards, so the
    // file written by create() is pretty printed.
    htmlDoc.outputSettings().prettyPrint(false);
    
    // Transform HTML document based on the DEFAULT-DIRECTIVE
    defaultDirective.applyDirective(htmlDoc, configuration);
    
    // Transform HTML document based on all other DIRECTIVES
    for(Directive d : directiveList) {
      d.applyDirective(htmlDoc, configuration);
    }
    
    // Allow 'self' images when the script or style directive needs them
    for(Directive d : directiveList) {
      // A script or style directive that needs 'self' images turns on 'self' for the image
      // directive. After a script match the outer break skips the style check, which leaves the
      // image result the same.
      if(d instanceof ScriptDirective) {
        ScriptDirective sd = (ScriptDirective) d;
        if(sd.isSelfImage()) {
          for(Directive innerd : directiveList) {
            if(innerd instanceof ImageDirective) {
              ImageDirective id = (ImageDirective) innerd;
              id.setSelf(true);
              break;
            }
          }
          break;
        }
      }
      if(d instanceof StyleDirective) {
        StyleDirective sd = (StyleDirective) d;
        if(sd.isSelfImage()) {
          for(Directive innerd : directiveList) {
            if(innerd instanceof ImageDirective) {
              ImageDirective id = (ImageDirective) innerd;
              id.setSelf(true);
              break;
            }
          }
          break;
        }
      }
    }
    
    htmlDoc.outputSettings().prettyPrint(true);
    endTransform = System.currentTimeMillis();
    
    // Counted after rewriting; logStats reports it next to the earlier count.
    numHtmlNodeAfterCsp = htmlDoc.getAllElements().size();
  }
  
  
  /**
   * Needs a prior transformJni, because fl is set only by the transform methods.
   */
  public void logStats() {
    Utils.toFileAppend(Main.statsLog, "ParsingTime:" + (endParsing-startParsing));
    Utils.toFileAppend(Main.statsLog, "HtmlNodeBeforeCsp:" + numHtmlNodeBeforeCsp);
    Utils.toFileAppend(Main.statsLog, "HtmlNodeAfterCsp:" + numHtmlNodeAfterCsp);
    Utils.toFileAppend(Main.statsLog, "TransformTime:" + (endTransform-startTransform));
    for(Directive d : directiveList) {
      d.logStats();
    }
    this.fl.logStats();
  }
  
  /**
   * To finally create the CSP output (in .html, .csp, .js, .css)
   */
  public void create() {
    //INIT: Output the transformed HTML file
    String filename = Main.requestPath.substring(0, Main.requestPath.lastIndexOf('.')) + ".html";
    
    // Swaps the last extension of Main.requestPath, e.g. "site/page.php" becomes "site/page.html".
    // A path with no '.' makes substring throw.
    Utils.toFile(filename, StringUtils.replaceNonBreakingSpace(htmlDoc.toString()));
    
    //INIT: Output the generated JavaScript files
    for(Directive d : directiveList) {
      d.create();
    }

    //INIT: Output the policy file
    policy();

    //INIT: Output the fault file
    this.fl.create();
  }
  
  /**
   * To create the .csp file
   */
  public void policy() {
    // The result looks like "Content-Security-Policy: <default>; <d1>; <d2>". Only list entries
    // with empty text are dropped; the default is always written.
    String policy = "Content-Security-Policy:";
    
    // Add the default directive
    policy += " " + defaultDirective.toString();
    
    // Add the other directives
    for(Directive d : directiveList) {
      if(d.toString().equals("")) continue;
      policy += "; " + d.toString();
    }
    
    String filename = Main.requestPath.substring(0, Main.requestPath.lastIndexOf('.')) + ".csp";
    Utils.toFile(filename, policy);
  }
  
  // For CSS
  
  /**
   * To transform CSS file
   * @param outputStringValue
   * @param outputTaintValue
   * @param outputAddressValue
   * @param outputList
   */
  public void transformCssJni(StringBuilder outputStringValue, StringBuilder outputTaintValue, ArrayList<String> outputAddressValue, ArrayList<LogOpcode> outputList) {
    // Save the outputs (string, taint and address)
    this.outputStringValue  = outputStringValue;
    this.outputTaintValue   = outputTaintValue;
    this.outputAddressValue = outputAddressValue;
    
    // Create the FaultLocator object
    this.fl = new FaultLocator(outputList);
    
    // Generate report for CSS
    if(StringUtils.isNegativeTainted(this.outputTaintValue.toString())) this.isPositive = false;
    else this.isPositive = true;
  }
  
  /**
   * To create CSS file
   */
  public void createCss() {
    String filename = Main.requestPath.substring(0, Main.requestPath.lastIndexOf('.')) + ".css";
    // Writes the saved text trimmed. No parsing or directive touches CSS or JS.
    Utils.toFile(filename, StringUtils.replaceNonBreakingSpace(this.outputStringValue.toString().trim()));
  }
  
  /**
   * To log the related stats
   */
  public void logStatsCss() {
    if(this.isPositive) Utils.toFileAppend(Main.statsLog, "PositiveCss:" + 1);
    else Utils.toFileAppend(Main.statsLog, "PositiveCss:" + 0);
  }
  
  
  // For JavaScript
  
  /**
   * To transform JavaScript file
   * @param outputStringValue
   * @param outputTaintValue
   * @param outputAddressValue
   * @param outputList
   */
  public void transformJsJni(StringBuilder outputStringValue, StringBuilder outputTaintValue, ArrayList<String> outputAddressValue, ArrayList<LogOpcode> outputList) {
    // Save the outputs (string, taint and address)
    this.outputStringValue  = outputStringValue;
    this.outputTaintValue   = outputTaintValue;
    this.outputAddressValue = outputAddressValue;
    
    // Create the FaultLocator object
    this.fl = new FaultLocator(outputList);
    
    // Generate report for JS
    if(StringUtils.isNegativeTainted(this.outputTaintValue.toString())) this.isPositive = false;
    else this.isPositive = true;
  }
  
  /**
   * To create JavaScript file
   */
  public void createJs() {
    String filename = Main.requestPath.substring(0, Main.requestPath.lastIndexOf('.')) + ".js";
    Utils.toFile(filename, StringUtils.replaceNonBreakingSpace(this.outputStringValue.toString().trim()));
  }
  
  /**
   * To log the related stats
   */
  public void logStatsJs() {
    if(this.isPositive) Utils.toFileAppend(Main.statsLog, "PositiveJs:" + 1);
    else Utils.toFileAppend(Main.statsLog, "PositiveJs:" + 0);
  }
}
