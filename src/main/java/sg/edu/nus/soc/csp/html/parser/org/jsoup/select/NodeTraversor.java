/*
 * Visits every node of a subtree once, in pre-order for head and post-order for tail, passing each
 * node's distance from the root. The traversor keeps no state of its own beyond the visitor, so
 * one instance can walk several trees in turn.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.select;

import sg.edu.nus.soc.csp.html.parser.org.jsoup.nodes.Node;

/**
 * Walks a subtree depth first, calling the visitor's {@link NodeVisitor#head} when a node is first
 * seen and {@link NodeVisitor#tail} after all of its descendants. The visitor must not change the
 * tree while it is walked.
 */
public class NodeTraversor {
    private final NodeVisitor visitor;

    /**
     * Create a traversor for a visitor.
     * @param visitor the visitor called for each node
     */
    public NodeTraversor(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Walk a subtree.
     * @param root the first node visited, at depth 0
     */
    public void traverse(Node root) {
        traverse(root, 0);
    }

    private void traverse(Node node, int depth) {
        visitor.head(node, depth);
        // Children are taken in the order childNodes gives them, each one level deeper; for
        // example, the root is 0, its child is 1 and a grandchild is 2.
        for (Node child : node.childNodes()) {
            traverse(child, depth + 1);
        }
        // tail for a node runs only after head and tail have run for all of its descendants.
        visitor.tail(node, depth);
    }
}
