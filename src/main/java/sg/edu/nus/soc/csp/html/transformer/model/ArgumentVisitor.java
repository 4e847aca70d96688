/*
 * Collects the identifiers passed directly as plain names to function calls during a Rhino AST
 * walk; read getArgumentSet once the walk is done.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

public class ArgumentVisitor implements NodeVisitor {

	/**
	 * Being a set, a name passed to several calls is stored once.
	 */
	private Set<String> argumentSet = new HashSet<String>();

	/**
	 * Always returns true, so children are visited too and nested calls like f(g(x)) still add x;
	 * an argument such as a+b adds nothing.
	 */
	public boolean visit(AstNode node) {
		if (node instanceof FunctionCall) {
			FunctionCall functionNode = (FunctionCall) node;
			List<AstNode> args = functionNode.getArguments();
			for (AstNode arg : args) {
				if (arg instanceof Name) {
					Name argName = (Name) arg;
					argumentSet.add(argName.getIdentifier());
				}
			}
			return true;
		}
		return true;
	}

	public Set<String> getArgumentSet() {
		return argumentSet;
	}

}
