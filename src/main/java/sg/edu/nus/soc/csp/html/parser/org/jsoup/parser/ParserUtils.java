/*
 * Builds the per-character address lists that travel with parsed text: either a copied slice of an
 * existing list, or a run of the constant address for characters the parser writes itself. Both
 * methods return new lists, so a caller may change the result without touching the source list.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.parser;

import java.util.ArrayList;

import sg.edu.nus.soc.csp.html.transformer.HtmlTransformer;

/**
 * CSP: Helpers for the address lists that travel with the parsed text.
 */
public final class ParserUtils {
    /** The address of characters that did not come from PHP memory, e.g. the markup the serializer writes. */
    private static final String CONSTANT_ADDRESS = HtmlTransformer.constantAddress;

    private ParserUtils() {
    }

    /**
     * Copies a range of an address list.
     * @param list the address list
     * @param start the first index to copy
     * @param end the index after the last one to copy
     * @return a new list holding the entries from start to end-1
     */
    public static ArrayList<String> subList(ArrayList<String> list, int start, int end) {
        // Wrapping the subList view in a new ArrayList detaches the result from later changes to
        // the source list. A start below 0 or an end past the size throws
        // IndexOutOfBoundsException, and a start after the end throws IllegalArgumentException.
        return new ArrayList<String>(list.subList(start, end));
    }

    /**
     * Builds the addresses of markup written by the parser itself.
     * @param count the number of characters
     * @return a new list of count constant addresses
     */
    public static ArrayList<String> generateAddress(int count) {
        // A negative count makes the constructor throw IllegalArgumentException, and zero gives an
        // empty list; a count of 3 gives three copies of CONSTANT_ADDRESS.
        ArrayList<String> address = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            address.add(CONSTANT_ADDRESS);
        }
        return address;
    }
}
