/*
 * Builds the img-src directive by scanning img elements, then link elements whose rel is exactly
 * "icon". Elements with negative whole-element taint and a non-blank URL are removed. Each
 * remaining URL is reported to the fault locator, then either sets the self flag when local or is
 * transformed and added once to the source list. Counters, including PHP URLs with parameters
 * split by taint, build up until logStats appends them to the stats log.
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

public class ImageDirective extends Directive {
	private boolean unsafeInline;
	private boolean unsafeEval;
	private boolean self;
	/**
	 * Holds the tag names scanned by handleImgTagList; fillTagList puts only img in it.
	 */
	private ArrayList<String> tagList;
	private ArrayList<String> srcList;

	private long numProcessed = 0;
	private long numNegative = 0;
	private long numRemoved = 0;
	private long numTransformed = 0;
	private long numPhpEvalNegative = 0;
	private long numPhpEvalPositive = 0;
	private long numCsp = 0;
	private long numCspUni = 0;
	private long numImg = 0;
	private long numLink = 0;

	public ImageDirective() {
		unsafeInline = false;
		unsafeEval = false;
		self = false;
		srcList = new ArrayList<String>();
		tagList = new ArrayList<String>();
		fillTagList();
	}

	public ImageDirective(boolean unsafeInline, boolean unsafeEval,
			FaultLocator fl) {
		super();
		this.unsafeInline = unsafeInline;
		this.unsafeEval = unsafeEval;
		this.fl = fl;
		self = false;
		srcList = new ArrayList<String>();
		tagList = new ArrayList<String>();
		fillTagList();
	}

	/**
	 * Setting self true before applyDirective puts 'self' in the output even with no local images,
	 * but numCspUni then skips the first local source.
	 */
	public void setSelf(boolean self) {
		this.self = self;
	}

	@Override
	public void applyDirective(Document htmlDoc, Configuration configuration) {
		// img tags are handled before icon links; both share srcList, self and the counters, so a
		// URL used by both is listed once.
		handleImgTagList(htmlDoc, configuration);
		handleInlineLinkElement(htmlDoc, configuration);
	}

	@Override
	public void create() {

	}

	@Override
	public void logStats() {
		Utils.toFileAppend(Main.statsLog, "ImageNumProcessed:" + numProcessed);
		Utils.toFileAppend(Main.statsLog, "ImageNumNegative:" + numNegative);
		Utils.toFileAppend(Main.statsLog, "ImageNumRemoved:" + numRemoved);
		Utils.toFileAppend(Main.statsLog, "ImageNumTransformed:"
				+ numTransformed);
		Utils.toFileAppend(Main.statsLog, "ImageNumPhpEvalNegative:"
				+ numPhpEvalNegative);
		Utils.toFileAppend(Main.statsLog, "ImageNumPhpEvalPositive:"
				+ numPhpEvalPositive);
		Utils.toFileAppend(Main.statsLog, "ImageNumCsp:" + numCsp);
		Utils.toFileAppend(Main.statsLog, "ImageNumCspUni:" + numCspUni);
		Utils.toFileAppend(Main.statsLog, "ImageNumImg:" + numImg);
		Utils.toFileAppend(Main.statsLog, "ImageNumLink:" + numLink);
	}

	private void handleImgTagList(Document htmlDoc, Configuration configuration) {
		for (String tag : tagList) {
			Elements tagElements = htmlDoc.getElementsByTag(tag);
			for (Element e : tagElements) {
				numProcessed++;
				numImg++;
				// Taint is taken from the whole element via toTaint, unlike the frame directive,
				// which checks only the src attribute.
				if (StringUtils.isNegativeTainted(e.toTaint())) {
					numNegative++;
					// A negatively tainted img with a blank src counts as negative but stays in
					// the page; only a non-blank src leads to removal.
					if (!e.attr("src").trim().equals("")) {
						numTransformed++;
						numRemoved++;
						String resource = e.attr("src").trim();
						String path = StringUtils.getResourcePath(resource);
						// PHP URLs with parameters are counted as negative here and as positive in
						// the else branch, which splits these stats by taint.
						if (path.endsWith(".php")
								&& StringUtils
										.isResourceWithParameters(resource)) {
							numPhpEvalNegative++;
						}
						e.remove();
					}
				} else {
					if (!e.attr("src").trim().equals("")) {
						// fl must be non-null here, and the no-argument constructor leaves it
						// null.
						fl.findFault("ImageSrcFetch", e.attr("src"),
								e.attrAddress("src"));
						String resource = e.attr("src").trim();
						String path = StringUtils.getResourcePath(resource);
						if (path.endsWith(".php")
								&& StringUtils
										.isResourceWithParameters(resource)) {
							numPhpEvalPositive++;
						}
						boolean localResource = StringUtils
								.isLocalResource(resource);
						if (!localResource) {
							// numCsp counts each kept URL, while numCspUni counts only new list
							// entries plus the first local one; for example, three imgs with the
							// same external src give 3 and 1.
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
	}

	private void handleInlineLinkElement(Document htmlDoc,
			Configuration configuration) {
		Elements inlineElements = htmlDoc.getElementsByTag("link");
		for (Element e : inlineElements) {
			// Only an exact, case-sensitive rel of "icon" qualifies, so "shortcut icon" or "Icon"
			// links are skipped and not counted.
			if (e.attr("rel").equals("icon")) {
				numProcessed++;
				numLink++;
				if (StringUtils.isNegativeTainted(e.toTaint())) {
					numNegative++;
					if (!e.attr("href").trim().equals("")) {
						numTransformed++;
						numRemoved++;
						String resource = e.attr("href").trim();
						String path = StringUtils.getResourcePath(resource);
						if (path.endsWith(".php")
								&& StringUtils
										.isResourceWithParameters(resource)) {
							numPhpEvalNegative++;
						}
						e.remove();
					}
				} else {
					if (!e.attr("href").trim().equals("")) {
						// Icon links report under the same "ImageSrcFetch" label as img tags,
						// passing href and its address instead of src.
						fl.findFault("ImageSrcFetch", e.attr("href"),
								e.attrAddress("href"));
						String resource = e.attr("href").trim();
						String path = StringUtils.getResourcePath(resource);
						if (path.endsWith(".php")
								&& StringUtils
										.isResourceWithParameters(resource)) {
							numPhpEvalPositive++;
						}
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
	}

	@Override
	public String toString() {
		// With no sources and no self, output depends on the unsafe flags alone; for example, both
		// false gives "img-src 'none'".
		if (srcList.size() == 0 && !self) {
			if (unsafeInline) {
				if (unsafeEval) {
					return "img-src 'unsafe-inline' 'unsafe-eval'";
				} else {
					return "img-src 'unsafe-inline'";
				}
			} else if (unsafeEval) {
				return "img-src 'unsafe-eval'";
			} else {
				return "img-src 'none'";
			}
		}
		String result = "img-src";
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

	private void fillTagList() {
		tagList.add("img");
	}

}
