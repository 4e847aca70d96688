/*
 * Drives one analysis run: a parser takes opcode, call, user input and server variable lines, then
 * a transformer turns the parser's output into an HTML, CSS or JavaScript result and logs
 * statistics. initialize() must run before any handler, since it creates the parser and
 * transformer the others use. Each transform method ends the parser's timing, passes its four
 * outputs to the transformer, then calls the matching create method. The log methods wrap the
 * parser's and transformer's figures in start and end markers appended to the statistics file. The
 * static path fields are shared by every instance.
 */
package sg.edu.nus.soc.csp.main;

import sg.edu.nus.soc.csp.html.transformer.HtmlTransformer;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.log.parser.LogParser;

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
	
	public void initialize(String requestPath) {
		// Stored statically, so a second initialize() call replaces the path for every instance.
		Main.requestPath = requestPath;
		parser = new LogParser();
		transformer = new HtmlTransformer();
		// Timing starts here and is stopped by whichever transform method runs.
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
	
	public void transform() {
		// Stops the timing before the outputs are read, so the measured span covers all handled
		// input.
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
	 * Appends the parser's and the CSS figures between a start and an end marker.
	 */
	public void logCss() {
		Utils.toFileAppend(statsLog, "StartCss");
		parser.logStats();
		transformer.logStatsCss();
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
		Utils.toFileAppend(statsLog, "StartJs");
		parser.logStats();
		transformer.logStatsJs();
		Utils.toFileAppend(statsLog, "EndJs");
	}	
	
	/**
	 * The HTML path: the parser's, each directive's and the fault locator's figures.
	 */
	public void log() {
		Utils.toFileAppend(statsLog, "StartHtml");
		parser.logStats();
		transformer.logStats();
		Utils.toFileAppend(statsLog, "EndHtml");
	}
	
	/**
	 * Offline start: the request path, the log file the host wrote, and optionally css or js.
	 */
	public static void main(String[] args) {
		// The first two arguments are required; the third is optional.
		if (args.length < 2) {
			System.out.println("usage: java -jar csp.jar <request path, e.g. /var/www/tmp/index.php> <log file> [css|js]");
			return;
		}
		Main main = new Main();
		main.initialize(args[0]);
		main.parser.parseFromFile(args[1]);
		// Any third argument other than "css" or "js", including none, takes the HTML path.
		String kind = args.length > 2 ? args[2] : "";
		if (kind.equals("css")) {
			main.transformCss();
			main.logCss();
		} else if (kind.equals("js")) {
			main.transformJs();
			main.logJs();
		} else {
			main.transform();
			main.log();
		}
	}
}
