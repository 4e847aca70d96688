/*
 * Checked exception thrown when no logged opcode matches the address and value being located.
 */
package sg.edu.nus.soc.csp.fault.locator;

public class FaultLocatorError extends Exception {
	private static final long serialVersionUID = 3640155876744597942L;
}
