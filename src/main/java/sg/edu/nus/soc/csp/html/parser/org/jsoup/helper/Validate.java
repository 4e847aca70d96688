/*
 * Static argument checks that throw IllegalArgumentException on a bad value rather than returning
 * a flag.
 */
package sg.edu.nus.soc.csp.html.parser.org.jsoup.helper;

/**
 * Argument checks used by the parser's node classes.
 */
public final class Validate {

    /**
     * Holds only static checks and is never instantiated.
     */
    private Validate() {
    }

    /**
     * Checks that an object is not null.
     * @param obj the object to check
     * @throws IllegalArgumentException if the object is null
     */
    public static void notNull(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Object must not be null");
        }
    }

    /**
     * Checks that a string is neither null nor empty.
     * @param string the string to check
     * @throws IllegalArgumentException if the string is null or empty
     */
    public static void notEmpty(String string) {
        // The null test comes first, so a null string fails with the same IllegalArgumentException
        // instead of a NullPointerException from length().
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("String must not be empty");
        }
    }
}
