package sg.edu.nus.soc.csp.main;

import sg.edu.nus.soc.csp.html.transformer.HtmlTransformer;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.log.parser.LogParser;

/**
 * The parser and transformer exist only after initialize, so the handle and transform methods need
 * it called first.
 */
public class Main {

	public static String hostFolder = "/var/www";
	public static String tmpRelFolder = "/tmp";
	public static String tmpFolder = "/var/www/tmp";
	public static String templateFolder = "/var/www/tmp/ftl";
	public static String requestPath = "";
	public static String jniLog = "/var/www/tmp/jni";
	public static String statsLog = "/var/www/tmp/stat";
	public static String docx = "/var/www/tmp/html.docx";
	public static String config = "/var/www/tmp/config.xml";
	
	public LogParser parser;
	public HtmlTransformer transformer;
	
	/**
	 * requestPath is static, so each call overwrites it for every Main instance.
	 */
	public void initialize(String requestPath) {
		Main.requestPath = requestPath;
		parser = new LogParser();
		transformer = new HtmlTransformer();
		parser.startTime();
	}

	public void handleOpcode(String opcode) {
		parser.handleOpcode(opcode);
	}
	
	public void handleCall(String call) {
		parser.handleCall(call);
	}
	
	public void handleUserInput(String userInput) {
		parser.handleUserInput(userInput);
	}

	public void handleServerVars(String serverVars) {
		parser.handleServerVars(serverVars);
	}
	
	/**
	 * The parser's timing window closes before output is built, and create runs only after
	 * transformJni has received the parser output.
	 */
	public void transform() {
		parser.endTime();
		transformer.transformJni(
			parser.getOutputStringValue(), 
			parser.getOutputTaintValue(), 
			parser.getOutputAddressValue(), 
			parser.getOutputOpcodeList()
		);
		transformer.create();
	}	
	
	public void transformCss() {
		parser.endTime();
		transformer.transformCssJni(
			parser.getOutputStringValue(), 
			parser.getOutputTaintValue(), 
			parser.getOutputAddressValue(), 
			parser.getOutputOpcodeList()
		);
		transformer.createCss();
	}	
	
	/**
	 * Appends only a start marker and an end marker, with nothing between them.
	 */
	public void logCss() {
		Utils.toFileAppend(statsLog, "StartCss");
		Utils.toFileAppend(statsLog, "EndCss");
	}
	
	public void transformJs() {
		parser.endTime();
		transformer.transformJsJni(
			parser.getOutputStringValue(), 
			parser.getOutputTaintValue(), 
			parser.getOutputAddressValue(), 
			parser.getOutputOpcodeList()
		);
		transformer.createJs();
	}	
	
	public void logJs() {
	}	
	
	public static void main(String[] args) {
	}
}
