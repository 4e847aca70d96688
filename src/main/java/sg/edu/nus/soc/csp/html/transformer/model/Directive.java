/*
 * Base for policy directives: applyDirective inspects or edits parsed HTML, create and logStats
 * are subclass hooks, and subclass constructors set fl.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;

public abstract class Directive {
	protected FaultLocator fl;

	public abstract void applyDirective(Document htmlDoc,
			Configuration configuration);

	public abstract void create();

	public abstract void logStats();
}
