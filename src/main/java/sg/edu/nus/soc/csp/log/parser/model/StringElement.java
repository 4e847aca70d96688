/*
 * Models a string value with two per-character taint flag lists, positive and negative, each
 * created with one false entry per character of the value. Positive taint for the whole string
 * holds only when every character is positively tainted, while negative taint holds when any
 * character is. The copy methods fill these lists from another element: per character from a
 * StringElement, or by spreading one whole-element flag. The indexed variants read only the source
 * range given by the inherited start and end indices. The taint*Chars methods take a flag list and
 * either copy it entry by entry or collapse it to one flag.
 */
package sg.edu.nus.soc.csp.log.parser.model;

import java.util.ArrayList;
import java.util.Iterator;

public class StringElement extends Element {

	private String value;	
	/**
	 * Holds one entry per character of value, aligned by index; the two lists are kept the same
	 * length only by the constructor, since the setters can replace them.
	 */
	private ArrayList<Boolean> positiveTainting;
	private ArrayList<Boolean> negativeTainting;
	
	public StringElement(String address, String value) {
		setAddress(address);
		this.value = value;
		positiveTainting = new ArrayList<Boolean>();
		negativeTainting = new ArrayList<Boolean>();
		setType(6);
		// Must follow the list creation above, because it appends to both lists.
		initializeTainting();
	}
	
	public void copyPositiveTaintInfo(Element element) {
		if(element instanceof StringElement) {
			final StringElement se = (StringElement)element;
			// Reads the source list up to value.length(), so a shorter source list throws
			// IndexOutOfBoundsException.
			for(int i=0; i<value.length(); i++) {
				positiveTainting.set(
					i, 
					new Boolean(se.getPositiveTainting().get(i).booleanValue())
				);
				
			}
		}
		else {
			// A non-string source has one flag for the whole element, so every character gets that
			// same value.
			for(int i=0; i<value.length(); i++) {
				positiveTainting.set(
					i, 
					new Boolean(element.isPositiveTainted())
				);
			}
		}
	}
	
	public void copyIndexedPositiveTaintInfo(Element element) {
		// For a sub-element, the source range maps onto this element's positions from 0: with
		// start 2 and end 4, source entries 2, 3 and 4 go to positions 0, 1 and 2.
		if(isSubElement()) {
			if(element instanceof StringElement) {
				final StringElement se = (StringElement)element;
				for(int i=getStartIndex(); i<=getEndIndex(); i++) {
					positiveTainting.set(
						i-getStartIndex(), 
						new Boolean(se.getPositiveTainting().get(i).booleanValue())
					);
					
				}
			}
			else {
				for(int i=0; i<value.length(); i++) {
					positiveTainting.set(
						i, 
						new Boolean(element.isPositiveTainted())
					);
				}
			}
		}
		else {
			// Not a sub-element, so the copy is position for position from index 0.
			copyPositiveTaintInfo(element);
		}
	}
	
	public void copyNegativeTaintInfo(Element element) {
		if(element instanceof StringElement) {
			final StringElement se = (StringElement)element;
			for(int i=0; i<value.length(); i++) {
				negativeTainting.set(
					i, 
					new Boolean(se.getNegativeTainting().get(i).booleanValue())
				);
				
			}
		}
		else {
			for(int i=0; i<value.length(); i++) {
				negativeTainting.set(
					i, 
					new Boolean(element.isNegativeTainted())
				);
				
			}
		}
	}
	
	public void copyIndexedNegativeTaintInfo(Element element) {
		if(isSubElement()) {
			if(element instanceof StringElement) {
				final StringElement se = (StringElement)element;
				for(int i=getStartIndex(); i<=getEndIndex(); i++) {
					negativeTainting.set(
						i-getStartIndex(), 
						new Boolean(se.getNegativeTainting().get(i).booleanValue())
					);
					
				}
			}
			else {
				for(int i=0; i<value.length(); i++) {
					negativeTainting.set(
						i, 
						new Boolean(element.isNegativeTainted())
					);
					
				}
			}
		}
		else {
			copyNegativeTaintInfo(element);
		}
	}
	
	private void initializeTainting() {
		for(int i=0; i<value.length(); i++) {
			Boolean posBool = new Boolean(false);
			positiveTainting.add(posBool);
			Boolean negBool = new Boolean(false);
			negativeTainting.add(negBool);
		}
	}

	public String getValue() {
		return value;
	}

	public ArrayList<Boolean> getPositiveTainting() {
		return positiveTainting;
	}

	public ArrayList<Boolean> getNegativeTainting() {
		return negativeTainting;
	}
	
	/**
	 * Wraps entry i in a new one-element list, so changing the result leaves this element's flags
	 * unchanged.
	 */
	public ArrayList<Boolean> getPositiveTainting(int i) {
		final ArrayList<Boolean> posList = new ArrayList<Boolean>();
		posList.add(new Boolean(positiveTainting.get(i)));
		return posList;
	}
	
	public ArrayList<Boolean> getNegativeTainting(int i) {
		final ArrayList<Boolean> negList = new ArrayList<Boolean>();
		negList.add(new Boolean(negativeTainting.get(i)));
		return negList;
	}

	/**
	 * Stores the given list itself rather than a copy, and does not check its length against the
	 * value.
	 */
	public void setPositiveTainting(ArrayList<Boolean> posTainting) {
		this.positiveTainting = posTainting;
	}

	public void setNegativeTainting(ArrayList<Boolean> negTainting) {
		this.negativeTainting = negTainting;
	}

	public void setPositiveTainted() {
		int i=0;
		while(i<positiveTainting.size()) {
			positiveTainting.set(i, new Boolean(true));
			i++;
		}
	}

	public void setNegativeTainted() {
		int i=0;
		while(i<negativeTainting.size()) {
			negativeTainting.set(i, new Boolean(true));
			i++;
		}
	}
	
	public void setNotPositiveTainted() {
		int i=0;
		while(i<positiveTainting.size()) {
			positiveTainting.set(i, new Boolean(false));
			i++;
		}
	}

	public void setNotNegativeTainted() {
		int i=0;
		while(i<negativeTainting.size()) {
			negativeTainting.set(i, new Boolean(false));
			i++;
		}
	}

	/**
	 * Returns true only if no character is unset, so an empty value counts as positively tainted.
	 */
	public boolean isPositiveTainted() {
		boolean isPositiveTainted = true;
		for (Iterator<Boolean> iterator = positiveTainting.iterator(); iterator.hasNext();) {
			Boolean b = iterator.next();
			if(!b.booleanValue()) {
				isPositiveTainted = false;
				break;
			}
		}
		return isPositiveTainted;
	}
	
	/**
	 * Both bounds are inclusive, so start 1 and end 3 checks entries 1, 2 and 3.
	 */
	public boolean isPositiveTaintedIndexed(int start, int end) {
		boolean isPositiveTainted = true;
		for (int i=start; i<=end; i++) {
			if(!positiveTainting.get(i).booleanValue()) {
				isPositiveTainted = false;
				break;
			}
		}
		return isPositiveTainted;
	}

	/**
	 * Returns true as soon as any character is set; an empty value gives false.
	 */
	public boolean isNegativeTainted() {
		boolean isNegativeTainted = false;
		for (Iterator<Boolean> iterator = negativeTainting.iterator(); iterator.hasNext();) {
			Boolean b = iterator.next();
			if(b.booleanValue()) {
				isNegativeTainted = true;
				break;
			}
		}
		return isNegativeTainted;
	}
	
	public boolean isNegativeTaintedIndexed(int start, int end) {
		boolean isNegativeTainted = false;
		for (int i=start; i<=end; i++) {
			if(negativeTainting.get(i).booleanValue()) {
				isNegativeTainted = true;
				break;
			}
		}
		return isNegativeTainted;
	}

	public String getStringValue() {
		return this.value;
	}

	public String getCharValue() {
		return this.value;
	}

	/**
	 * Builds a new list, unlike getPositiveTainting(), so callers can change it without affecting
	 * this element.
	 */
	public ArrayList<Boolean> getStringPositiveTaintInfo() {
		ArrayList<Boolean> stringPositiveTaintInfo = new ArrayList<Boolean>();
		for (Iterator<Boolean> iterator = positiveTainting.iterator(); iterator
				.hasNext();) {
			Boolean b = iterator.next();
			stringPositiveTaintInfo.add(new Boolean(b.booleanValue()));
		}
		return stringPositiveTaintInfo;
	}

	public ArrayList<Boolean> getStringNegativeTaintInfo() {
		ArrayList<Boolean> stringNegativeTaintInfo = new ArrayList<Boolean>();
		for (Iterator<Boolean> iterator = negativeTainting.iterator(); iterator.hasNext();) {
			Boolean b = iterator.next();
			stringNegativeTaintInfo.add(new Boolean(b.booleanValue()));
		}
		return stringNegativeTaintInfo;
	}

	/**
	 * Produces the same result as getStringPositiveTaintInfo().
	 */
	public ArrayList<Boolean> getCharPositiveTaintInfo() {
		ArrayList<Boolean> stringPositiveTaintInfo = new ArrayList<Boolean>();
		for (Iterator<Boolean> iterator = positiveTainting.iterator(); iterator
				.hasNext();) {
			Boolean b = iterator.next();
			stringPositiveTaintInfo.add(new Boolean(b.booleanValue()));
		}
		return stringPositiveTaintInfo;
	}

	public ArrayList<Boolean> getCharNegativeTaintInfo() {
		ArrayList<Boolean> stringNegativeTaintInfo = new ArrayList<Boolean>();
		for (Iterator<Boolean> iterator = negativeTainting.iterator(); iterator.hasNext();) {
			Boolean b = iterator.next();
			stringNegativeTaintInfo.add(new Boolean(b.booleanValue()));
		}
		return stringNegativeTaintInfo;
	}

	public void taintPositiveChars(ArrayList<Boolean> taintInfo) {
		// Equal lengths copy entry by entry; otherwise one false entry clears every flag and no
		// false entry sets all, e.g. [true, false] against three characters gives all false.
		if(taintInfo.size()==positiveTainting.size()) {
			for (int i=0; i<taintInfo.size(); i++) {
				positiveTainting.set(i, new Boolean(taintInfo.get(i)));
			}
		}
		else {
			if(taintInfo.contains(new Boolean(false))) {
				for (int i=0; i<positiveTainting.size(); i++) {
					positiveTainting.set(i, new Boolean(false));
				}
			}
			else {
				for(int i=0; i<positiveTainting.size(); i++) {
					positiveTainting.set(
						i, new Boolean(true)
					);
				}				
			}
		}
	}

	public void taintNegativeChars(ArrayList<Boolean> taintInfo) {
		// A length mismatch sets every flag if any entry is true, e.g. [true, false] against three
		// characters gives all true; an empty list clears them all.
		if(taintInfo.size()==negativeTainting.size()) {
			for (int i=0; i<taintInfo.size(); i++) {
				negativeTainting.set(i, new Boolean(taintInfo.get(i)));
			}
		}
		else {
			if(taintInfo.contains(new Boolean(true))) {
				for(int i=0; i<negativeTainting.size(); i++) {
					negativeTainting.set(
						i, new Boolean(true)
					);
				}
			}
			else {
				for(int i=0; i<negativeTainting.size(); i++) {
					negativeTainting.set(
						i, new Boolean(false)
					);
				}
			}
		}
	}
}
