/*
 * Builds the connect-src text of a Content Security Policy. The source list and self flag are set
 * only by the constructors, so toString's output is decided by the two unsafe flags passed in.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;

public class ConnectDirective extends Directive {
	private boolean unsafeInline;
	private boolean unsafeEval;
	private boolean self;
	private ArrayList<String> srcList;

	public ConnectDirective() {
		unsafeInline = false;
		unsafeEval = false;
		self = false;
		srcList = new ArrayList<String>();
	}

	public ConnectDirective(boolean unsafeInline, boolean unsafeEval,
			FaultLocator fl) {
		super();
		this.unsafeInline = unsafeInline;
		this.unsafeEval = unsafeEval;
		this.fl = fl;
		self = false;
		srcList = new ArrayList<String>();
	}

	@Override
	public void applyDirective(Document htmlDoc, Configuration configuration) {

	}

	@Override
	public void create() {

	}

	@Override
	public void logStats() {

	}

	@Override
	public String toString() {
		// With no sources and no self, only keywords print: both flags false gives "connect-src
		// 'none'", and unsafeEval alone gives "connect-src 'unsafe-eval'".
		if (srcList.size() == 0 && !self) {
			if (unsafeInline) {
				if (unsafeEval) {
					return "connect-src 'unsafe-inline' 'unsafe-eval'";
				} else {
					return "connect-src 'unsafe-inline'";
				}
			} else if (unsafeEval) {
				return "connect-src 'unsafe-eval'";
			} else {
				return "connect-src 'none'";
			}
		}
		String result = "connect-src";
		if (self)
			result += " 'self'";
		if (unsafeInline)
			result += " 'unsafe-inline'";
		if (unsafeEval)
			result += " 'unsafe-eval'";
		for (String s : srcList) {
			// Each source is trimmed, and one starting with a slash is treated as a path and gets
			// a fixed host prefixed, so "/feed" becomes that host followed by /feed.
			s = s.trim();
			if (s.startsWith("/"))
				s = "http://webapp.example" + s;
			result += " " + s;
		}
		return result;
	}
}
