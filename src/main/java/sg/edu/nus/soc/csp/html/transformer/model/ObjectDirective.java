/*
 * Builds a CSP object-src directive from the object, embed and applet elements of a parsed page.
 * handlePluginTags makes three passes, one per tag. Each pass reads a single source attribute:
 * data for object, src for embed, and for applet code, falling back to archive. Negatively tainted
 * elements are removed. Kept ones are reported to the fault locator and recorded either by setting
 * self, for local or absent sources, or as a transformed, de-duplicated entry in srcList. toString
 * renders the result with the unsafe flags and belongs after applyDirective; logStats writes the
 * counters, and no state is reset between documents.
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

public class ObjectDirective extends Directive {
	/**
	 * self turns true on the first kept element whose source is local or blank and then stays
	 * true.
	 */
	private boolean unsafeInline, unsafeEval, self;

	// Non-local sources collected from object, embed and applet tags
	private ArrayList<String> srcList;

	// Statistics
	private long // Common
	numProcessed = 0,
	numNegative = 0,
	numRemoved = 0,
	numTransformed = 0,
	numPhpEvalNegative = 0,
	numPhpEvalPositive = 0,
	numCsp = 0,
	numCspUni = 0,
	// Tag Specific
	numObject = 0,
	numEmbed = 0,
	numApplet = 0; 

	/**
	 * Unlike the media handling there is no tag list to fill; the three tag names are fixed inside
	 * handlePluginTags.
	 */
	public ObjectDirective() {
		self = false;
		unsafeInline = false;
		unsafeEval = false;

		srcList = new ArrayList<String>();
	}

	public ObjectDirective(boolean unsafeInline, boolean unsafeEval,
			FaultLocator fl) {
		this.unsafeInline = unsafeInline;
		this.unsafeEval = unsafeEval;
		this.fl = fl;

		self = false;

		srcList = new ArrayList<String>();
	}

	@Override
	public void create() {
	}

	@Override
	public void applyDirective(Document htmlDoc, Configuration configuration) {
		handlePluginTags(htmlDoc, configuration);
	}

	@Override
	public void logStats() {
		// Same line-per-counter "Name:value" format as the media stats, prefixed with Object.
		Utils.toFileAppend(Main.statsLog, "ObjectNumProcessed:"
				+ numProcessed);
		Utils.toFileAppend(Main.statsLog, "ObjectNumNegative:"
				+ numNegative);
		Utils.toFileAppend(Main.statsLog, "ObjectNumRemoved:"
				+ numRemoved);
		Utils.toFileAppend(Main.statsLog, "ObjectNumTransformed:"
				+ numTransformed);
		Utils.toFileAppend(Main.statsLog, "ObjectNumPhpEvalNegative:"
				+ numPhpEvalNegative);
		Utils.toFileAppend(Main.statsLog, "ObjectNumPhpEvalPositive:"
				+ numPhpEvalPositive);
		Utils.toFileAppend(Main.statsLog, "ObjectNumCsp:" + numCsp);
		Utils.toFileAppend(Main.statsLog, "ObjectNumCspUni:"
				+ numCspUni);
		Utils.toFileAppend(Main.statsLog, "ObjectNumObject:"
				+ numObject);
		Utils.toFileAppend(Main.statsLog, "ObjectNumEmbed:"
				+ numEmbed);
		Utils.toFileAppend(Main.statsLog, "ObjectNumApplet:"
				+ numApplet);
	}

	/* ****************************
	 * 
	 * "Plugin" Tags
	 * 
	 ******************************/
	private void handlePluginTags(Document htmlDoc, Configuration configuration) {
		// Each pass queries the document afresh for its tag name, so the passes run in a fixed
		// order: object, then embed, then applet.
		Elements objectElements = htmlDoc.getElementsByTag("object");
		for (Element e : objectElements) {
			numProcessed++;
			// numObject, numEmbed and numApplet split numProcessed by tag, so the three always sum
			// to it.
			numObject++;
			// A negative element is always removed; the data check only decides whether its
			// resource is first tested for the PHP-with-parameters counter. Trimming makes a
			// whitespace-only data value count as absent.
			if (StringUtils.isNegativeTainted(e.toTaint())) {
				numNegative++;
				if (!e.attr("data").trim().equals("")) {
					numTransformed++;
					numRemoved++;

					String resource = e.attr("data").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalNegative++;
					}
					e.remove();
				} else {
					numTransformed++;
					numRemoved++;
					e.remove();
				}
			} else {
				if (!e.attr("data").trim().equals("")) {
					// The fault locator gets the untrimmed attribute and its address; the trimmed
					// copy is used only for classification below.
					fl.findFault("ObjectDataFetch", e.attr("data"),
							e.attrAddress("data"));

					String resource = e.attr("data").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalPositive++;
					}
					boolean localResource = StringUtils.isLocalResource(resource);
					// Each recorded source raises numCsp, but numCspUni rises only when srcList
					// gains a new transformed value or self first turns on; two objects naming the
					// same remote file give numCsp 2 and numCspUni 1.
					if (!localResource) {
						numCsp++;
						String newResource = StringUtils.transformResource(resource);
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
				} else {
					// A kept object with no data still counts as a source and sets self, so a page
					// whose only plugin is such an object yields 'self' rather than 'none'.
					numCsp++;
					if (!self)
						numCspUni++;
					self = true;
				}
			}
		}

		// The embed pass repeats the object pass with src in place of data and ObjectSrcFetch as
		// the fault label.
		Elements embedElements = htmlDoc.getElementsByTag("embed");
		for (Element e : embedElements) {
			numProcessed++;
			numEmbed++;
			if (StringUtils.isNegativeTainted(e.toTaint())) {
				numNegative++;
				if (!e.attr("src").trim().equals("")) {
					numTransformed++;
					numRemoved++;

					String resource = e.attr("src").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalNegative++;
					}
					e.remove();
				} else {
					numTransformed++;
					numRemoved++;
					e.remove();
				}
			} else {
				if (!e.attr("src").trim().equals("")) {
					fl.findFault("ObjectSrcFetch", e.attr("src"),
							e.attrAddress("src"));

					String resource = e.attr("src").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalPositive++;
					}
					boolean localResource = StringUtils.isLocalResource(resource);
					if (!localResource) {
						numCsp++;
						String newResource = StringUtils.transformResource(resource);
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
				} else {
					// As with objects, a kept embed with a blank src still counts and grants self.
					numCsp++;
					if (!self)
						numCspUni++;
					self = true;
				}
			}
		}

		// ********************** //
		// Applet-specific cases //
		// ******************** //
		Elements appletElements = htmlDoc.getElementsByTag("applet");
		// An applet may name its resource in code or archive; code wins whenever it is non-blank,
		// so an applet with both is reported and recorded once, by its code value only.
		for (Element e : appletElements) {
			numProcessed++;
			numApplet++;
			if (StringUtils.isNegativeTainted(e.toTaint())) {
				numNegative++;
				if (!e.attr("code").trim().equals("")) {
					numTransformed++;
					numRemoved++;

					String resource = e.attr("code").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalNegative++;
					}
					e.remove();
				} else if (!e.attr("archive").trim().equals("")) {
					// Reached only when code is blank; archive is examined solely to count the PHP
					// case before removal.
					numTransformed++;
					numRemoved++;

					String resource = e.attr("archive").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalNegative++;
					}
					e.remove();
				} else {
					numTransformed++;
					numRemoved++;
					e.remove();
				}
			} else {
				if (!e.attr("code").trim().equals("")) {
					fl.findFault("ObjectCodeFetch", e.attr("code"),
							e.attrAddress("code"));

					String resource = e.attr("code").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalPositive++;
					}
					boolean localResource = StringUtils.isLocalResource(resource);
					if (!localResource) {
						numCsp++;
						String newResource = StringUtils.transformResource(resource);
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
				} else if (!e.attr("archive").trim().equals("")) {
					// Same handling as code, under the ObjectArchiveFetch label, and only when
					// code is blank.
					fl.findFault("ObjectArchiveFetch", e.attr("archive"),
							e.attrAddress("archive"));

					String resource = e.attr("archive").trim();
					String path = StringUtils.getResourcePath(resource);
					if (path.endsWith(".php")
							&& StringUtils.isResourceWithParameters(resource)) {
						numPhpEvalPositive++;
					}
					boolean localResource = StringUtils.isLocalResource(resource);
					if (!localResource) {
						numCsp++;
						String newResource = StringUtils.transformResource(resource);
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
				} else {
					// With neither attribute set, the applet is counted and mapped to self like
					// the blank cases above.
					numCsp++;
					if (!self)
						numCspUni++;
					self = true;
				}
			}
		}
	}

	@Override
	public String toString() {

		// Return object-src directive
		if (srcList.size() == 0 && self == false) {
			// Keywords depend only on the flags here: 'none' when both are off, otherwise the set
			// unsafe keywords, e.g. both on gives "object-src 'unsafe-inline' 'unsafe-eval'".
			if (!unsafeInline) {
				if (!unsafeEval) {
					return "object-src 'none'";
				}
				return "object-src 'unsafe-eval'";
			}
			if (!unsafeEval) {
				return "object-src 'unsafe-inline'";
			}
			return "object-src 'unsafe-inline' 'unsafe-eval'";
		}
		String result = "object-src";
		// Parts are joined in fixed order: self and its host, the unsafe keywords, then srcList in
		// first-seen order.
		if (self) {
			result += " 'self' http://proxy.example";
		}
		if (unsafeInline)
			result += " 'unsafe-inline'";
		if (unsafeEval)
			result += " 'unsafe-eval'";
		for (String s : srcList) {
			s = s.trim();
			// A root-relative entry such as "/app.swf" gets the host used after 'self', making it
			// absolute.
			if (s.startsWith("/")) {
				s = "http://proxy.example" + s;
			}
			result += " " + s;
		}
		return result;
	}

}
