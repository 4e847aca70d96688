/*
 * Produces the default-src text: applyDirective puts 'none' in the list while the flag is set, and
 * toString joins the list after the name.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;

public class DefaultDirective extends Directive {
	private boolean none;
	private ArrayList<String> srcList;

	public DefaultDirective() {
		none = true;
		srcList = new ArrayList<String>();
	}

	public boolean isNone() {
		return none;
	}

	public void setNone(boolean none) {
		this.none = none;
	}

	/**
	 * Returns the live list, so sources a caller adds here appear in toString.
	 */
	public ArrayList<String> getSrcList() {
		return srcList;
	}

	@Override
	public void applyDirective(Document htmlDoc, Configuration configuration) {
		if (none)
			srcList.add("'none'");
	}

	@Override
	public void create() {

	}

	@Override
	public void logStats() {

	}

	@Override
	public String toString() {
		// An empty list also prints 'none', so with the flag set the result is "default-src
		// 'none'" whether or not applyDirective has run.
		if (srcList.size() == 0) {
			return "default-src 'none'";
		} else {
			String result = "default-src";
			for (String s : srcList)
				result += " " + s;
			return result;
		}
	}

}
