/*
 * Holds a mutable map from string keys to elements, handed out directly.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.HashMap;

public class TaintTable {

	private HashMap<String, Element> taintMap;

	public TaintTable() {
		taintMap = new HashMap<String, Element>();
	}
	
	public HashMap<String, Element> getTaintMap() {
		return taintMap;
	}
	
}
