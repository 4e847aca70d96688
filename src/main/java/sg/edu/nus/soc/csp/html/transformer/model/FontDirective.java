/*
 * Renders the font-src directive from its flags. applyDirective, create and logStats leave state
 * untouched, so only the constructor's unsafeInline and unsafeEval values change the text.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;

public class FontDirective extends Directive {
	private boolean unsafeInline;
	private boolean unsafeEval;
	private boolean self;
	private ArrayList<String> srcList;

	public FontDirective() {
		unsafeInline = false;
		unsafeEval = false;
		self = false;
		srcList = new ArrayList<String>();
	}

	public FontDirective(boolean unsafeInline, boolean unsafeEval,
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
		// Keyword-only branch: both flags give "font-src 'unsafe-inline' 'unsafe-eval'", and
		// neither gives "font-src 'none'", which blocks every font source.
		if (srcList.size() == 0 && !self) {
			if (unsafeInline) {
				if (unsafeEval) {
					return "font-src 'unsafe-inline' 'unsafe-eval'";
				} else {
					return "font-src 'unsafe-inline'";
				}
			} else if (unsafeEval) {
				return "font-src 'unsafe-eval'";
			} else {
				return "font-src 'none'";
			}
		}
		String result = "font-src";
		if (self)
			result += " 'self'";
		if (unsafeInline)
			result += " 'unsafe-inline'";
		if (unsafeEval)
			result += " 'unsafe-eval'";
		for (String s : srcList) {
			// Trimming comes first, so a path like " /f.woff" still matches the slash test and
			// receives the fixed host prefix.
			s = s.trim();
			if (s.startsWith("/"))
				s = "http://webapp.example" + s;
			result += " " + s;
		}
		return result;
	}
}
