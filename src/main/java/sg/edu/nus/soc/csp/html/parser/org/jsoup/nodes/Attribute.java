package sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes;

import java.util.ArrayList;
import java.util.Map;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.helper.Validate;
import sg.edu.nus.soc.csp.html.parser.org.jsoup.parser.ParserUtils;

/**
 A single key + value attribute. Keys are trimmed and normalised to lower-case. Also contains their associated tag address.
 */
public class Attribute implements Map.Entry<String, String>, Cloneable {
    private String key;
    private String value;
    
    private String keyTaint;
    private String valueTaint;
    
    private ArrayList<String> keyAddress;
    private ArrayList<String> valueAddress;
    
    /**
     * Create a new attribute from unencoded (raw) key and value.
     * @param key attribute key
     * @param value attribute value
     */
    public Attribute(String key, String value) {
        Validate.notEmpty(key);
        Validate.notNull(value);
        assert false;
        
        this.key = key.trim().toLowerCase();
        this.value = value;
    }
    
    /**
     * Create a new attribute from unencoded (raw) key and value, with their taint and address information.
     * @param key attribute key
     * @param value attribute value
     */
    public Attribute(String key, String keyTaint, ArrayList<String> keyAddress, String value, String valueTaint, ArrayList<String> valueAddress) {
        Validate.notEmpty(key);
        Validate.notNull(value);
        
        Validate.notEmpty(keyTaint);
        Validate.notNull(valueTaint);
        
        Validate.notNull(keyAddress);
        Validate.notNull(valueAddress);
        
        this.key = key.trim().toLowerCase();
        this.value = value;
        
        //Crop and reformat the taint information
        int start = key.toLowerCase().indexOf(this.key);
        int end = start+this.key.length();
        this.keyTaint = keyTaint.substring(start, end);
        this.valueTaint = valueTaint;
        
        //Crop and repackage the address information
        this.keyAddress = ParserUtils.subList(keyAddress, start, end);
        this.valueAddress = valueAddress;
        
        assert(this.key.length() == this.keyTaint.length());
        assert(this.key.length() == this.keyAddress.size());
        assert(this.value.length()==this.valueTaint.length());
        assert(this.value.length()==this.valueAddress.size());
    }
    
    /**
     Get the attribute key.
     @return the attribute key
     */
    @Override
    public String getKey() {
        return key;
    }
    
    /**
     * CSP: Retrieve the taint string of the key.
     * @return
     */
    public String getKeyTaint(){
    	return keyTaint;
    }
    
    /**
     * CSP: Retrieve the address of the key.
     * @return
     */
    public ArrayList<String> getKeyAddress(){
    	return keyAddress;
    }
    
    /**
     Set the attribute key. Gets normalised as per the constructor method.
     @param key the new key; must not be null
     */
    public void setKey(String key) {
        Validate.notEmpty(key);
        this.key = key.trim().toLowerCase();
    }
    
    /**
     Get the attribute value.
     @return the attribute value
     */
    @Override
    public String getValue() {
        return value;
    }
    
    /**
     * CSP: Retrieve the taint string of the value. 
     * @return
     */
    public String getValueTaint(){
    	return valueTaint;
    }
    
    /**
     * CSP: Retrieve the address of the value.
     * @return
     */
    public ArrayList<String> getValueAddress(){
    	return valueAddress;
    }
    
    /**
     Set the attribute value.
     @param value the new attribute value; must not be null
     */
    @Override
    public String setValue(String value) {
        Validate.notNull(value);
        String old = this.value;
        this.value = value;
        return old;
    }
    
    /**
     Get the HTML representation of this attribute; e.g. {@code href="index.html"}.
     @return HTML
     */
    public String html() {
        return key + "=\"" + value + "\"";
    }
    
    /**
     * CSP: Get the HTML representation of this attribute's taint; e.g. {@code 001100001}.
     * @return HTML
     */
    public String htmlTaint() {
        // The "11" covers the =" and the final "1" covers the closing quote, so the taint is as
        // long as html(). For example, key "id" and value "x" give id="x" and a taint of 2+2+1+1 =
        // 6 characters.
        return keyTaint + "11" + valueTaint + "1";
    }
    
    /**
     * CSP: Get the HTML representation of this attribute's address.
     * @return
     */
    public ArrayList<String> htmlAddress() {
    	ArrayList<String> accum = new ArrayList<String>();
    	accum.addAll(this.keyAddress);
    	// Padding counts 2 and 1 match the =" and the closing quote, keeping addresses
    	// index-aligned with html().
    	accum.addAll(ParserUtils.generateAddress(2));
    	accum.addAll(this.valueAddress);
    	accum.addAll(ParserUtils.generateAddress(1));
    	return accum;
    }
    
    protected void html(StringBuilder accum, Document.OutputSettings out) {
        accum.append(key).append("=\"").append(value).append("\"");
    }
    
    protected void htmlTaint(StringBuilder accum, Document.OutputSettings out) {
    	accum.append(this.keyTaint).append("11").append(this.valueTaint).append("1");
    }
    
    protected void htmlAddress(ArrayList<String> accum, Document.OutputSettings out) {
    	accum.addAll(keyAddress);
    	accum.addAll(ParserUtils.generateAddress(2));
    	accum.addAll(valueAddress);
    	accum.addAll(ParserUtils.generateAddress(1));
    }
    
    /**
     Get the string representation of this attribute, implemented as {@link #html()}.
     @return string
     */
    @Override
    public String toString() {
        return html();
    }
    
    /**
     * CSP: Get the string representation of this attribute's taint. 
     * @return
     */
    public String toTaint() {
    	return htmlTaint();
    }
    
    /**
     * CSP: Get the string representation of this attribute's address. 
     * @return
     */
    public ArrayList<String> toAddress() {
    	return htmlAddress();
    }
    
    protected boolean isDataAttribute() {
    	// "data-" alone does not count; at least one character must follow it.
    	if(this.key.startsWith("data-") && this.key.length() > "data-".length()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Checks if this attribute is equal to another.
     * @param o attribute to compare with
     * @return if both key and value are equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Attribute)) return false;
        
        Attribute attribute = (Attribute) o;
        
        if (key != null ? !key.equals(attribute.key) : attribute.key != null) return false;
        if (value != null ? !value.equals(attribute.value) : attribute.value != null) return false;
        
        return true;
    }
    
    /**
     * Calculates the hashcode of this attribute from the hashcodes of its key and value.
     * @return calculated hashcode
     */
    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
    
    @Override
    public Attribute clone() {
        try {
            // Cannot fail because this class implements Cloneable. The copy is shallow, so taint
            // strings and address lists are shared with the original.
            return (Attribute) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
