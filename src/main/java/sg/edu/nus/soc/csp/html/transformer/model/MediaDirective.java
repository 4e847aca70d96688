/*
 * Builds a CSP media-src directive from a parsed page by scanning its video, audio, source and
 * track elements. applyDirective queries each tag name in turn. Elements whose taint marks them
 * negative are removed. Each kept element that has a src is reported to the fault locator and
 * recorded, either as the self flag or as a transformed entry in srcList. toString renders the
 * directive from what was recorded plus the two unsafe flags, so it should follow applyDirective;
 * logStats writes the counters, and since nothing is reset, several documents merge into one
 * policy.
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

public class MediaDirective extends Directive {
	// 'self' is set once a media tag has a 'src' attribute pointing to a
	// local resource
	private boolean unsafeInline, unsafeEval, self;

	/**
	 * srcList holds transformed non-local sources in first-seen order without duplicates;
	 * mediaTagList fixes which tag names are scanned and in what order.
	 */
	private ArrayList<String> srcList, mediaTagList;

	// Statistics
	private long numProcessed = 0, numNegative = 0, numRemoved = 0,
			numTransformed = 0, numPhpEvalNegative = 0, numPhpEvalPositive = 0,
			numCsp = 0, numCspUni = 0, numMedia = 0;

	public MediaDirective() {
		unsafeInline = false;
		unsafeEval = false;
		self = false;

		srcList = new ArrayList<String>();
		mediaTagList = new ArrayList<String>();
		// Both constructors must fill the tag list, or handleMediaTags has no tag names to query
		// and records nothing.
		fillMediaTagList();
	}

	public MediaDirective(boolean unsafeInline, boolean unsafeEval,
			FaultLocator fl) {
		this.unsafeInline = unsafeInline;
		this.unsafeEval = unsafeEval;
		this.fl = fl;

		self = false;

		srcList = new ArrayList<String>();
		mediaTagList = new ArrayList<String>();
		fillMediaTagList();
	}

	@Override
	public void create() {
	}

	@Override
	public void applyDirective(Document htmlDoc, Configuration configuration) {
		handleMediaTags(htmlDoc, configuration);
	}

	@Override
	public void logStats() {
		// Each counter is appended as its own "Name:value" line, prefixed with Media so it stays
		// apart from the Object counters.
		Utils.toFileAppend(Main.statsLog, "MediaNumProcessed:"
				+ numProcessed);
		Utils.toFileAppend(Main.statsLog, "MediaNumNegative:"
				+ numNegative);
		Utils.toFileAppend(Main.statsLog, "MediaNumRemoved:"
				+ numRemoved);
		Utils.toFileAppend(Main.statsLog, "MediaNumTransformed:"
				+ numTransformed);
		Utils.toFileAppend(Main.statsLog, "MediaNumPhpEvalNegative:"
				+ numPhpEvalNegative);
		Utils.toFileAppend(Main.statsLog, "MediaNumPhpEvalPositive:"
				+ numPhpEvalPositive);
		Utils.toFileAppend(Main.statsLog, "MediaNumCsp:" + numCsp);
		Utils.toFileAppend(Main.statsLog, "MediaNumCspUni:"
				+ numCspUni);
		Utils.toFileAppend(Main.statsLog, "MediaNumMedia:"
				+ numMedia);
	}

	private void handleMediaTags(Document htmlDoc, Configuration configuration) {
		for (String mediaTag : mediaTagList) {
			Elements mediaTagElements = htmlDoc.getElementsByTag(mediaTag);
			for (Element e : mediaTagElements) {
				numProcessed++;
				numMedia++;
				// A negative element is always removed and counted once as transformed and once as
				// removed; whether it has a src only decides if the PHP-with-parameters counter is
				// checked first.
				if (StringUtils.isNegativeTainted(e.toTaint())) {
					numNegative++;
					if (!e.attr("src").equals("")) {
						numTransformed++;
						numRemoved++;
						
						String resource = e.attr("src").trim();
						String path = StringUtils.getResourcePath(resource);
						// Only a path ending in .php whose resource also carries parameters raises
						// this counter; the element is removed either way.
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
					// A kept element without a src adds nothing to the policy, whereas object
					// handling still sets self in that case.
					if (!e.attr("src").equals("")) {
						// The fault locator receives the raw attribute value and its address under
						// the MediaSrcFetch label; only the classification below uses the trimmed
						// copy.
						fl.findFault("MediaSrcFetch", e.attr("src"),
								e.attrAddress("src"));

						String resource = e.attr("src").trim();
						String path = StringUtils.getResourcePath(resource);
						if (path.endsWith(".php")
								&& StringUtils.isResourceWithParameters(resource)) {
							numPhpEvalPositive++;
						}

						boolean localResource = StringUtils.isLocalResource(resource);
						// numCsp counts every recorded source, numCspUni only distinct ones: two
						// local srcs plus the same remote src twice give numCsp 4 and numCspUni 2,
						// since only the first local one turns self on and the second remote copy
						// is already in srcList.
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
					}
				}
			}

		}
	}

	@Override
	public String toString() {
		// With nothing recorded only keywords remain: 'none' when both unsafe flags are off,
		// otherwise the set flags, e.g. unsafeInline alone gives "media-src 'unsafe-inline'".
		if (srcList.size() == 0 && self == false) {
			if (!unsafeInline) {
				if (!unsafeEval) {
					return "media-src 'none'";
				}
				return "media-src 'unsafe-eval'";
			}
			if (!unsafeEval) {
				return "media-src 'unsafe-inline'";
			}
			return "media-src 'unsafe-inline' 'unsafe-eval'";
		}
		String result = "media-src";
		// Parts are joined in fixed order: self with its host, the unsafe keywords, then srcList
		// entries in insertion order, each after one space.
		if (self) {
			result += " 'self' http://proxy.example";
		}
		if (unsafeInline)
			result += " 'unsafe-inline'";
		if (unsafeEval)
			result += " 'unsafe-eval'";
		for (String s : srcList) {
			s = s.trim();
			// Root-relative entries get the same host that follows 'self', so "/v.mp4" becomes an
			// absolute source.
			if (s.startsWith("/")) {
				s = "http://proxy.example" + s;
			}
			result += " " + s;
		}
		return result;
	}

	private void fillMediaTagList() {
		mediaTagList.add("video");
		mediaTagList.add("audio");
		mediaTagList.add("source");
		mediaTagList.add("track");
	}

}
