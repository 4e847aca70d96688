package sg.edu.nus.soc.csp.html.transformer.ftl;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.edu.nus.soc.csp.html.transformer.model.Argument;

/**
 * Each method fills a data model, renders one named template from the configured folder and
 * returns the text. Any failure prints a stack trace and yields "", which callers cannot tell
 * apart from a template that rendered nothing.
 */
public class TemplateToCode {
  
  /**
   * The template reads its value under the key "content".
   */
  public static String contentTemplateToCode(Configuration configuration, String content) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("content", content);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("content.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // No charset is given, so the writer encodes with the platform default and bos.toString()
      // decodes with the same default; change both or neither. The UTF-8 set on the configuration
      // affects only reading templates. The writer is never closed, so the text relies on
      // process() flushing it before returning.
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      // Stays "" if getTemplate or process throws.
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * To convert event in function to JavaScript code using template builder
   * @param configuration
   * @param elementIdValue
   * @param functionName
   * @param functionContent
   * @param argumentList
   * @return the JavaScript code
   */
  public static String eventTemplateToCodeFunction(Configuration configuration, String elementIdValue, String functionName, String functionContent, List<Argument> argumentList) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      // The keys id, name, content and argumentList must match the names in the template. Under
      // the rethrow handler a missing one fails rendering and gives "", unless the template
      // supplies a default.
      root.put("name", functionName);
      root.put("content", functionContent);
      // DefaultObjectWrapper exposes the list as a sequence and each Argument through its bean
      // properties, so the template must use those property names.
      root.put("argumentList", argumentList);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("eventFunction.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * To convert event inside listener to JavaScript code using template builder
   * @param configuration
   * @param elementIdValue
   * @param eventHandler
   * @param functionName
   * @return the JavaScript code
   */
  public static String eventTemplateToCodeListener(Configuration configuration, String elementIdValue, String eventHandler, String functionName) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      // Drops the first two characters of the handler name, e.g. "onclick" gives "click". A name
      // shorter than two characters throws, and the method returns "".
      root.put("event", eventHandler.substring(2));
      root.put("name", functionName);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("eventListener.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * To convert inline style of HTML element to JavaScript code using template builder
   * @param configuration
   * @param elementIdValue
   * @param attributeContent
   * @return the JavaScript code
   */
  public static String styleTemplateToCode(Configuration configuration, String elementIdValue, String attributeContent) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      root.put("content", attributeContent);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("style.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * To convert script scheme into function of JavaScript using template builder
   * @param configuration
   * @param elementIdValue
   * @param functionName
   * @param functionContent
   * @param argumentList
   * @return the JavaScript code
   */
  public static String schemeAHrefTemplateToCodeFunction(Configuration configuration, String elementIdValue, String functionName, String functionContent, List<Argument> argumentList) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      root.put("name", functionName);
      root.put("content", functionContent);
      root.put("argumentList", argumentList);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("schemeAHrefFunction.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * To convert script scheme into listener of JavaScript using template builder
   * @param configuration
   * @param elementIdValue
   * @param functionName
   * @return the JavaScript code
   */
  public static String schemeAHrefTemplateToCodeListener(Configuration configuration, String elementIdValue, String functionName) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      // The listener template sees only id and name here; there is no content or argument list.
      root.put("name", functionName);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("schemeAHrefListener.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * To transform JavaScript scheme into JavaScript of function
   * @param configuration
   * @param elementIdValue
   * @param functionName
   * @param functionContent
   * @param argumentList
   * @return the JavaScript code
   */
  public static String schemeDefaultTemplateToCodeFunction(Configuration configuration, String elementIdValue, String functionName, String functionContent, List<Argument> argumentList) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      root.put("name", functionName);
      root.put("content", functionContent);
      root.put("argumentList", argumentList);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("schemeDefaultFunction.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * To transform JavaScript scheme into JavaScript of listener
   * @param configuration
   * @param elementIdValue
   * @param attribute
   * @param functionName
   * @return the JavaScript code
   */
  public static String schemeDefaultTemplateToCodeListener(Configuration configuration, String elementIdValue, String attribute, String functionName) {
    String result = "";
    try {
      // Create the root hash
      Map<String, Object> root = new HashMap<String, Object>();
      
      // Put the content in the root
      root.put("id", elementIdValue);
      // Passed as given, unlike the event name in eventTemplateToCodeListener, which loses its
      // first two characters.
      root.put("attribute", attribute);
      root.put("name", functionName);
      
      // Get the template (uses cache internally)
      Template temp = configuration.getTemplate("schemeDefaultListener.ftl");
      
      // Merge data-model with template
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bos);
      temp.process(root, out);
      result = bos.toString();
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
}
