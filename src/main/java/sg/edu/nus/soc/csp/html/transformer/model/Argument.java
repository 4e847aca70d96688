/*
 * Pairs an argument name with an attribute name; both are set by the constructor and readable
 * through public fields or getters.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

public class Argument {

	public String argumentName;
	public String attributeName;

	public Argument(String argumentName, String attributeName) {
		this.argumentName = argumentName;
		this.attributeName = attributeName;
	}

	public String getArgumentName() {
		return argumentName;
	}

	public String getAttributeName() {
		return attributeName;
	}

}
