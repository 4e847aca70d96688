/*
 * Scans frame and then iframe elements of a parsed page, removes those whose src carries negative
 * taint, and gathers the sources of the rest into a frame-src directive. Each kept non-empty src
 * is reported to the fault locator. It then either sets the self flag, when StringUtils deems it
 * local, or is transformed and added once to the source list. Counters build up across calls until
 * logStats writes them to the stats log, and toString renders the directive from the flags and
 * list.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import freemarker.template.Configuration;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.fault.locator.FaultLocator;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Document;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Element;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.select.Elements;
import sg.edu.nus.soc.csp.html.util.StringUtils;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.main.Main;

public class FrameDirective extends Directive {
	private boolean unsafeInline;
	private boolean unsafeEval;
	private boolean self;
	private ArrayList<String> srcList;
	/**
	 * Counters are never reset, so one instance reused on several documents reports their totals.
	 */
	private long numProcessed = 0;
	private long numNegative = 0;
	private long numTransformed = 0;
	private long numRemoved = 0;
	private long numCsp = 0;
	private long numCspUni = 0;
	private long numFrame = 0;
	private long numIframe = 0;

	public FrameDirective() {
		unsafeInline = false;
		unsafeEval = false;
		self = false;
		srcList = new ArrayList<String>();
	}

	public FrameDirective(boolean unsafeInline, boolean unsafeEval,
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
		// Requires the constructor that takes a FaultLocator: otherwise fl stays null, and the
		// first untainted non-empty src throws a NullPointerException at findFault.
		Elements frameElements = htmlDoc.getElementsByTag("frame");
		for (Element e : frameElements) {
			numProcessed++;
			numFrame++;
			// Negative taint on src removes the element whether or not src is empty, counting it
			// as negative, transformed and removed alike.
			if (StringUtils.isNegativeTainted(e.attrTaint("src"))) {
				numNegative++;
				if (!e.attr("src").equals("")) {
					numTransformed++;
					numRemoved++;
					e.remove();
				} else {
					numTransformed++;
					numRemoved++;
					e.remove();
				}
			} else {
				if (!e.attr("src").equals("")) {
					fl.findFault("FrameSrcFetch", e.attr("src"),
							e.attrAddress("src"));
					String resource = e.attr("src").trim();
					boolean localResource = StringUtils
							.isLocalResource(resource);
					if (!localResource) {
						// numCsp counts every kept source and numCspUni only new ones; for
						// example, two iframes with the same external src plus one local src give
						// numCsp 3 and numCspUni 2.
						numCsp++;
						String newResource = StringUtils
								.transformResource(resource);
						if (!srcList.contains(newResource)) {
							numCspUni++;
							srcList.add(newResource);
						}
					} else {
						numCsp++;
						// Only the first local source counts as unique, since later ones find self
						// already true.
						if (!self)
							numCspUni++;
						self = true;
					}
				}
			}
		}

		// Repeats the frame steps for iframes, with the same counters except numIframe in place of
		// numFrame.
		Elements iframeElements = htmlDoc.getElementsByTag("iframe");
		for (Element e : iframeElements) {
			numProcessed++;
			numIframe++;
			if (StringUtils.isNegativeTainted(e.attrTaint("src"))) {
				numNegative++;
				if (!e.attr("src").equals("")) {
					numTransformed++;
					numRemoved++;
					e.remove();
				} else {
					numTransformed++;
					numRemoved++;
					e.remove();
				}
			} else {
				if (!e.attr("src").equals("")) {
					fl.findFault("FrameSrcFetch", e.attr("src"),
							e.attrAddress("src"));
					String resource = e.attr("src").trim();
					boolean localResource = StringUtils
							.isLocalResource(resource);
					if (!localResource) {
						numCsp++;
						String newResource = StringUtils
								.transformResource(resource);
						if (!srcList.contains(newResource)) {
							numCspUni++;
							srcList.add(newResource);
						}
					} else {
						numCsp++;
						if (!self)
							numCspUni++;
						self = true;
					}
				}
			}
		}
	}

	@Override
	public void create() {

	}

	@Override
	public void logStats() {
		Utils.toFileAppend(Main.statsLog, "FrameNumProcessed:" + numProcessed);
		Utils.toFileAppend(Main.statsLog, "FrameNumNegative:" + numNegative);
		Utils.toFileAppend(Main.statsLog, "FrameNumRemoved:" + numRemoved);
		Utils.toFileAppend(Main.statsLog, "FrameNumTransformed:"
				+ numTransformed);
		Utils.toFileAppend(Main.statsLog, "FrameNumCsp:" + numCsp);
		Utils.toFileAppend(Main.statsLog, "FrameNumCspUni:" + numCspUni);
		Utils.toFileAppend(Main.statsLog, "FrameNumFrame:" + numFrame);
		Utils.toFileAppend(Main.statsLog, "FrameNumIframe:" + numIframe);
	}

	@Override
	public String toString() {
		if (srcList.size() == 0 && !self) {
			if (unsafeInline) {
				if (unsafeEval) {
					return "frame-src 'unsafe-inline' 'unsafe-eval'";
				} else {
					return "frame-src 'unsafe-inline'";
				}
			} else if (unsafeEval) {
				return "frame-src 'unsafe-eval'";
			} else {
				return "frame-src 'none'";
			}
		}
		String result = "frame-src";
		// A local source prints both 'self' and the fixed host, whereas the connect and font
		// directives print 'self' alone.
		if (self)
			result += " 'self' http://webapp.example";
		if (unsafeInline)
			result += " 'unsafe-inline'";
		if (unsafeEval)
			result += " 'unsafe-eval'";
		for (String s : srcList) {
			s = s.trim();
			if (s.startsWith("/"))
				s = "http://webapp.example" + s;
			result += " " + s;
		}
		return result;
	}
}
